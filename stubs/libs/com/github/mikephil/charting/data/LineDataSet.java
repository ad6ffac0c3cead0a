// Replacement for MPAndroidChart (not served by any registry), written for this build: only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { LINEAR, HORIZONTAL_BEZIER }

    public int circleColor = 0xFF8CEAFF;
    public float circleRadius = 3f;
    public boolean drawCircleHole = true;
    public Mode mode = Mode.LINEAR;

    public LineDataSet(List<Entry> entries, String label) { super(entries, label); lineWidth = 2f; }
    public void setCircleColor(int color) { circleColor = color; }
    public void setCircleRadius(float radius) { circleRadius = radius; }
    public void setDrawCircleHole(boolean enabled) { drawCircleHole = enabled; }
    public void setMode(Mode mode) { this.mode = mode; }
}
