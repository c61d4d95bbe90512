/*
 * Stand-in for MPAndroidChart's IFillFormatter (the chart library is served from JitPack only, not
 * here). Written from the EQ pages' calls, not from the library.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Says down to which y value the area below a line is filled (the plot's edge at most).
 */
public interface IFillFormatter {
    float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider);
}
