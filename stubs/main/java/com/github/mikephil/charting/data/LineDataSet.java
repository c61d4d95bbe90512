/*
 * Stand-in for MPAndroidChart's LineDataSet (the chart library is served from JitPack only, not
 * here): the points of one line and how it is drawn. Written from the EQ pages' calls, not from
 * the library.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * The points of one line, in x order, and how the chart draws them: colour, width, circles on the
 * points, value texts, the area filled below the line and straight or curved segments.
 */
public class LineDataSet implements ILineDataSet {

    /** How two neighbouring points are joined. */
    public enum Mode {
        /** straight segments */
        LINEAR,
        /** curves that leave and reach each point level */
        HORIZONTAL_BEZIER
    }

    private final List<Entry> entries;
    private int color = Color.rgb(140, 234, 255);
    /**
     * Starts at 1 dp and takes any value, while the library starts at 2.5 dp, caps it at 10 dp and
     * stores pixels.
     */
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean drawValues = true;
    private boolean drawFilled;
    private Drawable fillDrawable;
    private Mode mode = Mode.LINEAR;
    private IFillFormatter fillFormatter;

    public LineDataSet(List<Entry> entries, String label) {
        // The stand-in draws no legend, so the label is not kept.
        this.entries = entries;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /** Width in dp. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    /** What fills the area below the line; without one the line's colour, faint, fills it. */
    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    /** Where the fill ends below the line; without one it ends at the left axis's minimum. */
    public void setFillFormatter(IFillFormatter formatter) {
        fillFormatter = formatter;
    }

    /**
     * May return null here, while the library's getter gives its default fill formatter when none
     * is set.
     */
    public IFillFormatter getFillFormatter() {
        return fillFormatter;
    }
}
