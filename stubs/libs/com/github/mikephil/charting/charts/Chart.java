// Replacement for MPAndroidChart (not served by any registry), written for this build: only the members the app calls.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/** Base of the charts: data, legend, x axis, marker, selection and the appear animation. */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected T data;
    /**
     * The description is kept for its setters only: nothing in these charts draws it, while
     * MPAndroidChart draws an enabled description's text in a corner.
     */
    protected final Description description = new Description();
    protected final Legend legend = new Legend();
    protected final XAxis xAxis = new XAxis();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected boolean touchEnabled = true;
    protected MarkerView marker;
    protected OnChartValueSelectedListener selectionListener;
    protected Entry selected;
    protected float selectedX, selectedY, phaseX = 1f, phaseY = 1f;

    public Chart(Context context) { super(context); }
    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public T getData() { return data; }
    public void setData(T data) { this.data = data; selected = null; invalidate(); }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setMarker(MarkerView marker) { this.marker = marker; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { selectionListener = l; }

    public void animateXY(int durationX, int durationY, Easing.EasingFunction easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(durationX, durationY));
        animator.addUpdateListener(a -> {
            float t = a.getAnimatedFraction();
            phaseX = easing.getInterpolation(Math.min(1f, t * Math.max(durationX, durationY) / Math.max(1, durationX)));
            phaseY = easing.getInterpolation(Math.min(1f, t * Math.max(durationX, durationY) / Math.max(1, durationY)));
            invalidate();
        });
        animator.start();
    }

    protected float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    /** The entry drawn nearest to (x, y) within reach of a finger, or null; sets selectedX/Y. */
    protected abstract Entry entryAt(float x, float y);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift is handled, so there is no dragging or zooming as MPAndroidChart
        // offers, and tapping the selected entry again keeps it selected, where the library clears
        // the selection.
        if (!touchEnabled || data == null) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Entry e = entryAt(event.getX(), event.getY());
            selected = e;
            if (selectionListener != null) {
                if (e == null) selectionListener.onNothingSelected();
                else selectionListener.onValueSelected(e, new Highlight(e.getX(), e.getY(), dataSetIndexOf(e)));
            }
            if (e != null && marker != null) marker.refreshContent(e, new Highlight(e.getX(), e.getY(), dataSetIndexOf(e)));
            invalidate();
        }
        return true;
    }

    private int dataSetIndexOf(Entry e) {
        for (int i = 0; i < data.getDataSets().size(); i++)
            if (data.getDataSets().get(i).getEntries().contains(e)) return i;
        return -1;
    }

    /** Draws the legend at the bottom (or top) and returns the height it takes. */
    protected float drawLegend(Canvas canvas) {
        if (!legend.isEnabled() || data == null) return 0f;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(legend.getTextSize()));
        float box = dp(legend.getTextSize()) * 0.8f, gap = dp(legend.getXEntrySpace()), width = 0f;
        for (IDataSet set : data.getDataSets()) width += box + dp(4) + paint.measureText(set.getLabel() == null ? "" : set.getLabel()) + gap;
        width -= gap;
        float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT ? getPaddingLeft()
                : legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT ? getWidth() - getPaddingRight() - width
                : (getWidth() - width) / 2f;
        float height = dp(legend.getTextSize()) * 1.6f;
        float base = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP ? getPaddingTop() + height * 0.7f
                : getHeight() - getPaddingBottom() - height * 0.3f;
        for (IDataSet set : data.getDataSets()) {
            String label = set.getLabel() == null ? "" : set.getLabel();
            paint.setColor(set.getColor());
            canvas.drawRect(x, base - box, x + box, base, paint);
            x += box + dp(4);
            paint.setColor(legend.getTextColor());
            canvas.drawText(label, x, base, paint);
            x += paint.measureText(label) + gap;
        }
        return height;
    }

    protected void drawMarker(Canvas canvas) {
        if (marker != null && selected != null) marker.draw(canvas, selectedX, selectedY);
    }
}
