// Replacement for MPAndroidChart (not served by any registry), written for this build: only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import java.util.List;

/**
 * Holds the entries, label and style in public fields; unlike MPAndroidChart's DataSet, it
 * computes no minimum or maximum over its entries.
 */
public abstract class DataSet<T extends Entry> implements IDataSet {
    public final List<T> entries;
    public final String label;
    public int color = 0xFF8CEAFF, valueTextColor = 0xFF000000;
    public float valueTextSize = 9f, lineWidth = 1f;
    public ValueFormatter valueFormatter = new ValueFormatter() {};

    public DataSet(List<T> entries, String label) { this.entries = entries; this.label = label; }
    public List<T> getEntries() { return entries; }
    public String getLabel() { return label; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public void setValueTextColor(int color) { valueTextColor = color; }
    public void setValueTextSize(float size) { valueTextSize = size; }
    public void setValueFormatter(ValueFormatter f) { valueFormatter = f; }
    public void setLineWidth(float width) { lineWidth = width; }
}
