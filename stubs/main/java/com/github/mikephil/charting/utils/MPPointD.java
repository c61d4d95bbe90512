/*
 * Stand-in for MPAndroidChart's MPPointD (the chart library is served from JitPack only, not
 * here): a point in chart values. Written from the EQ pages' calls, not from the library.
 */
package com.github.mikephil.charting.utils;

/**
 * A point in chart values.
 */
public class MPPointD {
    public double x;
    public double y;

    public MPPointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
