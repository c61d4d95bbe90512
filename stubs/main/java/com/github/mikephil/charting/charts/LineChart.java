/*
 * Stand-in for MPAndroidChart's LineChart (the chart library is served from JitPack only, not
 * here): draws its data sets as lines, filled below when asked, inside the bounds of its axes, and
 * maps a touch point to chart values from those bounds. Written from the calls of the EQ pages and
 * the EQ dialog, not from the library.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.utils.MPPointD;

import java.util.List;

/**
 * A line chart. The plot is the view less a margin and the room for the x labels; x runs across it
 * from the x axis's minimum to its maximum, y up it from the left axis's minimum to its maximum.
 * Bounds an axis was not given follow the data.
 */
public class LineChart extends View implements LineDataProvider {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private LineData data;
    private boolean touchEnabled = true;

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF content = new RectF();

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setData(LineData data) {
        this.data = data;
        calculate();
    }

    /**
     * Whether the chart takes touches: while it does, a touch gesture stays with the chart, so a
     * touch listener set on it sees every move.
     */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    // The stand-in neither drags, zooms nor highlights, so these settings have nothing to switch.

    public void setDragEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled;
    }

    /** The chart values (x, and y on the given axis) at the view point x, y. */
    public MPPointD getValuesByTouchPoint(float x, float y, YAxis.AxisDependency axis) {
        calculate();
        RectF c = contentRect();
        YAxis yAxis = axis == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
        double valueX = xAxis.mAxisMinimum + (x - c.left) / c.width() * xAxis.getRange();
        double valueY = yAxis.mAxisMinimum + (c.bottom - y) / c.height() * yAxis.getRange();
        return new MPPointD(valueX, valueY);
    }

    private void calculate() {
        float[] b = data != null ? data.getBounds() : new float[4];
        xAxis.calculate(b[0], b[1]);
        axisLeft.calculate(b[2], b[3]);
        axisRight.calculate(b[2], b[3]);
    }

    /** The plot inside the view: a margin all round plus the x labels' row. */
    private RectF contentRect() {
        float margin = 8 * density;
        float labels = xAxis.isEnabled() ? (xAxis.getTextSize() + 4) * density : 0;
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        content.set(margin, margin + (bottom ? 0 : labels),
                Math.max(margin + 1, getWidth() - margin),
                Math.max(margin + 1, getHeight() - margin - (bottom ? labels : 0)));
        return content;
    }

    private float toPixelX(float x, RectF c) {
        return c.left + (x - xAxis.mAxisMinimum) / xAxis.getRange() * c.width();
    }

    private float toPixelY(float y, RectF c) {
        return c.bottom - (y - axisLeft.mAxisMinimum) / axisLeft.getRange() * c.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        calculate();
        RectF c = new RectF(contentRect());
        drawYAxis(canvas, c, axisLeft, c.left);
        drawYAxis(canvas, c, axisRight, c.right);
        drawXAxis(canvas, c);
        if (data == null) {
            return;
        }
        for (LineDataSet set : data.getDataSets()) {
            drawDataSet(canvas, c, set);
        }
    }

    /**
     * Only the grid and axis lines of a vertical axis are drawn here, while the library also draws
     * that axis's value labels by default.
     */
    private void drawYAxis(Canvas canvas, RectF c, YAxis axis, float lineX) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        if (axis.isDrawGridLinesEnabled()) {
            paint.setColor(axis.getGridColor());
            paint.setStrokeWidth(axis.getGridLineWidth() * density);
            for (float v : axis.getLabelValues()) {
                float y = c.bottom - (v - axis.mAxisMinimum) / axis.getRange() * c.height();
                canvas.drawLine(c.left, y, c.right, y, paint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(axis.getAxisLineColor());
            paint.setStrokeWidth(axis.getAxisLineWidth() * density);
            canvas.drawLine(lineX, c.top, lineX, c.bottom, paint);
        }
    }

    private void drawXAxis(Canvas canvas, RectF c) {
        if (!xAxis.isEnabled()) {
            return;
        }
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float textSize = xAxis.getTextSize() * density;
        float textY = bottom ? c.bottom + 2 * density + textSize : c.top - 2 * density;
        for (float v : xAxis.getLabelValues()) {
            float x = toPixelX(v, c);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(xAxis.getGridColor());
                paint.setStrokeWidth(xAxis.getGridLineWidth() * density);
                canvas.drawLine(x, c.top, x, c.bottom, paint);
            }
            String label = xAxis.getFormattedLabel(v);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(textSize);
            float textX = x - paint.measureText(label) / 2;
            // Every label is held inside the view here, whereas the library shifts only the first
            // and last label.
            if (xAxis.isAvoidFirstLastClippingEnabled()) {
                textX = Math.max(0, Math.min(getWidth() - paint.measureText(label), textX));
            }
            canvas.drawText(label, textX, textY, paint);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(xAxis.getAxisLineColor());
            paint.setStrokeWidth(xAxis.getAxisLineWidth() * density);
            float y = bottom ? c.bottom : c.top;
            canvas.drawLine(c.left, y, c.right, y, paint);
        }
    }

    private void drawDataSet(Canvas canvas, RectF c, LineDataSet set) {
        List<Entry> entries = set.getEntries();
        if (entries.isEmpty()) {
            return;
        }
        path.reset();
        float prevX = 0;
        float prevY = 0;
        for (int i = 0; i < entries.size(); i++) {
            float x = toPixelX(entries.get(i).getX(), c);
            float y = toPixelY(entries.get(i).getY(), c);
            if (i == 0) {
                path.moveTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float midX = (prevX + x) / 2;
                path.cubicTo(midX, prevY, midX, y, x, y);
            } else {
                path.lineTo(x, y);
            }
            prevX = x;
            prevY = y;
        }

        canvas.save();
        canvas.clipRect(c);
        if (set.isDrawFilledEnabled()) {
            // With no formatter the fill stops at the left axis's minimum, while the library's
            // default formatter fills to zero when the axis spans zero and otherwise to the axis
            // edge nearer the data.
            float fillValue = set.getFillFormatter() != null
                    ? set.getFillFormatter().getFillLinePosition(set, this) : axisLeft.mAxisMinimum;
            float fillY = Math.max(c.top, Math.min(c.bottom, toPixelY(fillValue, c)));
            Path fill = new Path(path);
            fill.lineTo(prevX, fillY);
            fill.lineTo(toPixelX(entries.get(0).getX(), c), fillY);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) c.left, (int) c.top, (int) c.right, (int) c.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                paint.setStyle(Paint.Style.FILL);
                // The fill takes the line's colour here, where the library uses the set's separate
                // fill colour at the same default alpha of 85.
                paint.setColor(set.getColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(set.getLineWidth() * density);
        canvas.drawPath(path, paint);
        canvas.restore();

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(9 * density);
        for (Entry e : entries) {
            float x = toPixelX(e.getX(), c);
            float y = toPixelY(e.getY(), c);
            if (set.isDrawCirclesEnabled()) {
                // A solid 4 dp dot in the line's colour, where the library's default circle has an
                // 8 dp radius and a 4 dp hole.
                canvas.drawCircle(x, y, 4 * density, paint);
            }
            if (set.isDrawValuesEnabled()) {
                String text = e.getY() == (int) e.getY()
                        ? String.valueOf((int) e.getY()) : String.valueOf(e.getY());
                canvas.drawText(text, x - paint.measureText(text) / 2, y - 6 * density, paint);
            }
        }
    }
}
