/*
 * Stand-in for MPAndroidChart's ValueFormatter (the chart library is served from JitPack only, not
 * here): turns axis values into label text. Written from the EQ pages' calls, not from the library.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Turns an axis value into the label shown for it.
 */
public abstract class ValueFormatter {
    /**
     * Abstract here, while the library gives it a body and axes call getAxisLabel.
     */
    public abstract String getFormattedValue(float value, AxisBase axis);
}
