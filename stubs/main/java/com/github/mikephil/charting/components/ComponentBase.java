/*
 * Stand-in for MPAndroidChart's ComponentBase (the chart library is served from JitPack only, not
 * here): what the chart's parts share. Written from the EQ pages' calls, not from the library.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * What every part of a chart has: whether it is drawn, its text size (dp) and its text colour.
 */
public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected float mTextSize = 10f;
    protected int mTextColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /** Text size in dp, held within 6..24 so labels stay legible. */
    public void setTextSize(float size) {
        mTextSize = Math.max(6f, Math.min(24f, size));
    }

    /**
     * Returns dp here, while the library converts the size to pixels in setTextSize.
     */
    public float getTextSize() {
        return mTextSize;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
