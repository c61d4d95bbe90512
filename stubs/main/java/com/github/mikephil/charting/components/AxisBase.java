/*
 * Stand-in for MPAndroidChart's AxisBase (the chart library is served from JitPack only, not
 * here): an axis's bounds, lines and labels. Written from the EQ pages' calls, not from the library.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * An axis: its bounds (set, or taken from the data), its axis and grid lines, and how many labels
 * it shows and how they read.
 */
public abstract class AxisBase extends ComponentBase {
    /** The bounds in chart values; set ones are kept, others follow the data. */
    public float mAxisMinimum = 0f;
    public float mAxisMaximum = 0f;
    protected boolean mCustomAxisMin;
    protected boolean mCustomAxisMax;

    protected boolean mDrawAxisLine = true;
    protected boolean mDrawGridLines = true;
    protected float mAxisLineWidth = 1f;
    protected float mGridLineWidth = 1f;
    protected int mAxisLineColor = Color.GRAY;
    protected int mGridColor = Color.GRAY;
    /**
     * Applied always here, while in the library granularity counts only once setGranularity turns
     * it on, so a default axis there may step below 1.
     */
    protected float mGranularity = 1f;
    protected int mLabelCount = 6;
    protected ValueFormatter mValueFormatter;

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    /** Takes the bounds the axis was not given from the data's range. */
    public void calculate(float dataMin, float dataMax) {
        if (!mCustomAxisMin) {
            mAxisMinimum = dataMin;
        }
        if (!mCustomAxisMax) {
            mAxisMaximum = dataMax;
        }
    }

    /** The bounds' span, never 0 so values can be placed. */
    public float getRange() {
        float range = mAxisMaximum - mAxisMinimum;
        return range != 0f ? range : 1f;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    /** Width in dp. */
    public void setAxisLineWidth(float width) {
        mAxisLineWidth = width;
    }

    /** Width in dp. */
    public void setGridLineWidth(float width) {
        mGridLineWidth = width;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    /** The smallest step between two labels. */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    /** How many labels (and grid lines) the axis shows at most; force is not kept here. */
    public void setLabelCount(int count, boolean force) {
        // The count is taken as given, while the library holds it within 2..25.
        mLabelCount = count;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /** The label values: from the minimum in equal steps of at least the granularity. */
    public float[] getLabelValues() {
        float step = Math.max(mGranularity, getRange() / Math.max(1, mLabelCount - 1));
        int count = (int) Math.floor((mAxisMaximum - mAxisMinimum) / step + 1e-3) + 1;
        float[] values = new float[Math.max(1, count)];
        for (int i = 0; i < values.length; i++) {
            values[i] = mAxisMinimum + i * step;
        }
        return values;
    }

    /** A label's text, from the value formatter when one is set. */
    public String getFormattedLabel(float value) {
        if (mValueFormatter != null) {
            return mValueFormatter.getFormattedValue(value, this);
        }
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    /**
     * Returns dp, which the chart multiplies by density, while the library converts widths to
     * pixels when they are set, so its getter gives pixels.
     */
    public float getAxisLineWidth() {
        return mAxisLineWidth;
    }

    public float getGridLineWidth() {
        return mGridLineWidth;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    public int getGridColor() {
        return mGridColor;
    }
}
