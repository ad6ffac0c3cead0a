// Replacement for MPAndroidChart (not served by any registry), written for this build: only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

/** Draws a web of spokes (one per entry index) and each data set as a polygon over it. */
public class RadarChart extends Chart<RadarData> {
    private final YAxis yAxis = new YAxis();
    private float webLineWidth = 2.5f, webLineWidthInner = 1.5f, cx, cy, radius, minY, maxY;
    private int webColor = 0xFF7A7A7A, webColorInner = 0xFF7A7A7A, webAlpha = 150;

    public RadarChart(Context context) { super(context); }
    public RadarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public YAxis getYAxis() { return yAxis; }
    /**
     * Ignored here: the web never turns, whereas MPAndroidChart lets a drag rotate it when
     * rotation is enabled.
     */
    public void setRotationEnabled(boolean enabled) { }
    public void setWebLineWidth(float width) { webLineWidth = width; }
    public void setWebLineWidthInner(float width) { webLineWidthInner = width; }
    public void setWebColor(int color) { webColor = color; }
    public void setWebColorInner(int color) { webColorInner = color; }
    public void setWebAlpha(int alpha) { webAlpha = alpha; }

    private int spokes() {
        int n = 0;
        for (IRadarDataSet set : data.getDataSets()) n = Math.max(n, set.getEntries().size());
        return n;
    }

    private float angle(int i, int n) { return (float) (-Math.PI / 2 + 2 * Math.PI * i / n); }

    private float distance(float value) {
        return maxY == minY ? 0f : Math.max(0f, Math.min(1f, (value - minY) / (maxY - minY))) * radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn, where MPAndroidChart shows its no-data text.
        if (data == null) return;
        int n = spokes();
        if (n < 3) return;
        float legendHeight = drawLegend(canvas);
        float labelSpace = dp(xAxis.getTextSize()) * 5f;
        cx = getWidth() / 2f;
        cy = (getPaddingTop() + getHeight() - getPaddingBottom() - legendHeight) / 2f;
        radius = Math.max(0f, Math.min(getWidth() / 2f, (getHeight() - legendHeight) / 2f) - labelSpace / 2f);
        minY = yAxis.min(0f);
        maxY = yAxis.max(Math.max(data.getYMax(), minY + 1f));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(webColor); paint.setAlpha(webAlpha); paint.setStrokeWidth(dp(webLineWidth) / 2f);
        for (int i = 0; i < n; i++)
            canvas.drawLine(cx, cy, cx + radius * (float) Math.cos(angle(i, n)), cy + radius * (float) Math.sin(angle(i, n)), paint);
        int levels = yAxis.getLabelCount() - 1;
        paint.setColor(webColorInner); paint.setAlpha(webAlpha); paint.setStrokeWidth(dp(webLineWidthInner) / 2f);
        for (int level = 1; level <= levels; level++) {
            float r = radius * level / levels;
            Path web = new Path();
            for (int i = 0; i < n; i++) {
                float x = cx + r * (float) Math.cos(angle(i, n)), y = cy + r * (float) Math.sin(angle(i, n));
                if (i == 0) web.moveTo(x, y); else web.lineTo(x, y);
            }
            web.close();
            canvas.drawPath(web, paint);
        }
        paint.setAlpha(255);
        for (IRadarDataSet s : data.getDataSets()) {
            RadarDataSet set = (RadarDataSet) s;
            Path path = new Path();
            for (int i = 0; i < set.getEntries().size(); i++) {
                float r = distance(set.getEntries().get(i).getY()) * phaseY;
                float x = cx + r * (float) Math.cos(angle(i, n)), y = cy + r * (float) Math.sin(angle(i, n));
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
            if (set.drawFilled) {
                paint.setStyle(Paint.Style.FILL); paint.setColor(set.fillColor); paint.setAlpha(set.fillAlpha);
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.STROKE); paint.setColor(set.getColor()); paint.setStrokeWidth(dp(set.lineWidth));
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            paint.setColor(xAxis.getTextColor()); paint.setTextSize(dp(xAxis.getTextSize()));
            for (int i = 0; i < n; i++) {
                float r = radius + dp(xAxis.getTextSize());
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(i),
                        cx + r * (float) Math.cos(angle(i, n)), cy + r * (float) Math.sin(angle(i, n)) + dp(xAxis.getTextSize()) / 3f, paint);
            }
        }
        if (yAxis.isEnabled() && yAxis.isDrawLabelsEnabled()) {
            paint.setColor(yAxis.getTextColor()); paint.setTextSize(dp(yAxis.getTextSize()));
            for (int level = 0; level <= levels; level++)
                canvas.drawText(yAxis.getValueFormatter().getFormattedValue(minY + (maxY - minY) * level / levels),
                        cx + dp(8), cy - radius * level / levels, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
        if (selected != null) {
            paint.setColor(0xFF000000);
            canvas.drawCircle(selectedX, selectedY, dp(4), paint);
        }
        drawMarker(canvas);
    }

    @Override
    protected Entry entryAt(float x, float y) {
        Entry best = null;
        float bestDistance = dp(32);
        int n = spokes();
        for (IRadarDataSet set : data.getDataSets())
            for (int i = 0; i < set.getEntries().size(); i++) {
                Entry e = set.getEntries().get(i);
                float r = distance(e.getY());
                float ex = cx + r * (float) Math.cos(angle(i, n)), ey = cy + r * (float) Math.sin(angle(i, n));
                float d = (float) Math.hypot(ex - x, ey - y);
                if (d < bestDistance) { bestDistance = d; best = e; selectedX = ex; selectedY = ey; }
            }
        return best;
    }
}
