/*
 * Stand-in for MPAndroidChart's YAxis (the chart library is served from JitPack only, not here):
 * a vertical axis. Written from the EQ pages' calls, not from the library.
 */
package com.github.mikephil.charting.components;

/**
 * A vertical axis, left or right of the plot. Bounds taken from the data get room above and below
 * (spaceTop/spaceBottom, in percent of the data's range); set bounds are kept as they are.
 */
public class YAxis extends AxisBase {

    /** Which vertical axis a value is read against. */
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private float mSpaceTop = 10f;
    private float mSpaceBottom = 10f;

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public void setSpaceBottom(float percent) {
        mSpaceBottom = percent;
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        // The padding follows the data's span, while the library's follows the span after set
        // bounds apply and widens a flat range by 1 each way.
        float range = Math.abs(dataMax - dataMin);
        super.calculate(dataMin - range / 100f * mSpaceBottom, dataMax + range / 100f * mSpaceTop);
    }
}
