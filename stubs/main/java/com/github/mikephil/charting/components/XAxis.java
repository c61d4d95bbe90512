/*
 * Stand-in for MPAndroidChart's XAxis (the chart library is served from JitPack only, not here):
 * the horizontal axis. Written from the EQ pages' calls, not from the library.
 */
package com.github.mikephil.charting.components;

/**
 * The horizontal axis; its labels stand below or above the plot.
 */
public class XAxis extends AxisBase {

    /**
     * Only two of the library's positions, which also has BOTH_SIDED, TOP_INSIDE and
     * BOTTOM_INSIDE.
     */
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private boolean mAvoidFirstLastClipping;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    /** Keeps the first and last labels inside the chart instead of centring them on their value. */
    public void setAvoidFirstLastClipping(boolean enabled) {
        mAvoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return mAvoidFirstLastClipping;
    }
}
