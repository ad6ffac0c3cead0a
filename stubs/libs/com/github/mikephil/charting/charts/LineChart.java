// Replacement for MPAndroidChart (not served by any registry), written for this build: only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** Draws each data set as a line with circles and value labels over an x axis. */
public class LineChart extends Chart<LineData> {
    /**
     * Neither y axis is drawn here and the right one is never read; only the left one's set
     * minimum and maximum shape the range, whereas MPAndroidChart draws both axes with labels and
     * grid lines.
     */
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    /**
     * Grid background drawing is on by default in this stub; MPAndroidChart's default is off.
     */
    private boolean drawGridBackground = true;
    private float left, top, right, bottom, minX, maxX, minY, maxY;

    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

    private float px(float x) { return maxX == minX ? (left + right) / 2f : left + (x - minX) / (maxX - minX) * (right - left); }
    private float py(float y) { return bottom - (maxY == minY ? 0f : (y - minY) / (maxY - minY) * (bottom - top) * phaseY); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn, where MPAndroidChart shows its no-data text.
        if (data == null) return;
        // The y range here always reaches zero and has no extra room above or below, unlike
        // MPAndroidChart's automatic range, which pads the data range and does not force zero.
        float dataMinX = Float.MAX_VALUE, dataMaxX = -Float.MAX_VALUE, dataMaxY = 0f, dataMinY = 0f;
        for (ILineDataSet set : data.getDataSets())
            for (Entry e : set.getEntries()) {
                dataMinX = Math.min(dataMinX, e.getX()); dataMaxX = Math.max(dataMaxX, e.getX());
                dataMaxY = Math.max(dataMaxY, e.getY()); dataMinY = Math.min(dataMinY, e.getY());
            }
        if (dataMinX > dataMaxX) { dataMinX = 0f; dataMaxX = 0f; }
        minX = xAxis.min(dataMinX); maxX = xAxis.max(dataMaxX);
        minY = axisLeft.min(dataMinY); maxY = axisLeft.max(dataMaxY == dataMinY ? dataMinY + 1f : dataMaxY);
        float legendHeight = drawLegend(canvas);
        float labelHeight = dp(xAxis.getTextSize()) * 1.6f, pad = dp(16);
        left = getPaddingLeft() + pad; right = getWidth() - getPaddingRight() - pad;
        top = getPaddingTop() + pad + (xAxis.getPosition() == XAxis.XAxisPosition.TOP ? labelHeight : 0f);
        bottom = getHeight() - getPaddingBottom() - legendHeight - dp(4) - (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? labelHeight : 0f);
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFF0F0F0);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        drawXAxis(canvas, labelHeight);
        for (ILineDataSet set : data.getDataSets()) drawSet(canvas, (LineDataSet) set);
        drawMarker(canvas);
    }

    private void drawXAxis(Canvas canvas, float labelHeight) {
        if (!xAxis.isEnabled()) return;
        int count = xAxis.getLabelCount();
        paint.setTextSize(dp(xAxis.getTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i++) {
            // Labels sit at evenly spaced values from one end of the range to the other, not at
            // rounded intervals as MPAndroidChart picks them.
            float value = minX + (maxX - minX) * i / (count - 1);
            float x = px(value);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(0xFFCCCCCC); paint.setStrokeWidth(dp(0.5f));
                canvas.drawLine(x, top, x, bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                paint.setColor(xAxis.getTextColor());
                float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom + labelHeight * 0.8f : top - labelHeight * 0.3f;
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(value), x, y, paint);
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawSet(Canvas canvas, LineDataSet set) {
        List<Entry> entries = set.getEntries();
        int shown = (int) Math.ceil(entries.size() * phaseX);
        Path path = new Path();
        for (int i = 0; i < shown; i++) {
            float x = px(entries.get(i).getX()), y = py(entries.get(i).getY());
            if (i == 0) path.moveTo(x, y);
            else if (set.mode == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float prevX = px(entries.get(i - 1).getX()), prevY = py(entries.get(i - 1).getY()), mid = (prevX + x) / 2f;
                path.cubicTo(mid, prevY, mid, y, x, y);
            } else path.lineTo(x, y);
        }
        paint.setStyle(Paint.Style.STROKE); paint.setColor(set.getColor()); paint.setStrokeWidth(dp(set.lineWidth));
        canvas.drawPath(path, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < shown; i++) {
            Entry e = entries.get(i);
            float x = px(e.getX()), y = py(e.getY());
            paint.setStyle(Paint.Style.FILL); paint.setColor(set.circleColor);
            canvas.drawCircle(x, y, dp(set.circleRadius), paint);
            if (set.drawCircleHole) { paint.setColor(0xFFFFFFFF); canvas.drawCircle(x, y, dp(set.circleRadius) / 2f, paint); }
            if (data.isDrawValues()) {
                paint.setColor(set.valueTextColor); paint.setTextSize(dp(set.valueTextSize));
                canvas.drawText(set.valueFormatter.getFormattedValue(e.getY()), x, y - dp(set.circleRadius) - dp(3), paint);
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    protected Entry entryAt(float x, float y) {
        Entry best = null;
        float bestDistance = dp(24);
        for (ILineDataSet set : data.getDataSets())
            for (Entry e : set.getEntries()) {
                float d = (float) Math.hypot(px(e.getX()) - x, py(e.getY()) - y);
                if (d < bestDistance) { bestDistance = d; best = e; selectedX = px(e.getX()); selectedY = py(e.getY()); }
            }
        return best;
    }
}
