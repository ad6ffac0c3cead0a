// Replacement for MPAndroidChart (not served by any registry), written for this build: only the members the app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    protected ValueFormatter valueFormatter = new ValueFormatter() {
        @Override
        public String getFormattedValue(float value) { return String.valueOf((int) value); }
    };
    protected boolean drawGridLines = true, drawLabels = true, customMin, customMax, forceLabels;
    protected float axisMinimum, axisMaximum;
    protected int labelCount = 6;

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public boolean isDrawLabelsEnabled() { return drawLabels; }
    public void setValueFormatter(ValueFormatter f) { valueFormatter = f; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }
    public void setAxisMinimum(float min) { customMin = true; axisMinimum = min; }
    public void setAxisMaximum(float max) { customMax = true; axisMaximum = max; }
    /**
     * The force flag is stored but nothing reads it; MPAndroidChart clamps counts to 2 through 25,
     * while here only the lower bound holds.
     */
    public void setLabelCount(int count, boolean force) { labelCount = Math.max(2, count); forceLabels = force; }
    public int getLabelCount() { return labelCount; }

    /** The axis range: the values set, else the data's own range. */
    public float min(float dataMin) { return customMin ? axisMinimum : dataMin; }
    public float max(float dataMax) { return customMax ? axisMaximum : dataMax; }
}
