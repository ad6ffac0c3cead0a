// Replacement for MPAndroidChart (not served by any registry), written for this build: only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import java.util.List;

public class ChartData<T extends IDataSet> {
    protected final List<T> dataSets;
    public boolean drawValues = true;
    public float valueTextSize = -1f;

    public ChartData(List<T> dataSets) { this.dataSets = dataSets; }
    public List<T> getDataSets() { return dataSets; }
    /**
     * Only this field is set here, unlike the library's ChartData, which passes the value on to
     * every data set.
     */
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public void setValueTextSize(float size) { valueTextSize = size; }
    public boolean isDrawValues() { return drawValues; }

    /**
     * Starts from 0, so data that is all negative gives 0, unlike the library's ChartData.
     */
    public float getYMax() {
        float max = 0f;
        for (T set : dataSets) for (Entry e : set.getEntries()) max = Math.max(max, e.getY());
        return max;
    }

    public int valueTextColor;
    public void setValueTextColor(int color) { valueTextColor = color; }
}
