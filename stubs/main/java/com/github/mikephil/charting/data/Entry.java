/*
 * Stand-in for MPAndroidChart's Entry (the chart library is served from JitPack only, not here):
 * one point of a data set. Written from the EQ pages' calls, not from the library.
 */
package com.github.mikephil.charting.data;

/**
 * One point of a data set, in chart values.
 */
public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
