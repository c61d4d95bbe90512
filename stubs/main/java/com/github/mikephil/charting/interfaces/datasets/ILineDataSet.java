/*
 * Stand-in for MPAndroidChart's ILineDataSet (the chart library is served from JitPack only, not
 * here). Written from the EQ pages' calls, not from the library.
 */
package com.github.mikephil.charting.interfaces.datasets;

/**
 * A line's data set as an IFillFormatter is handed it; the EQ pages read nothing from it.
 */
public interface ILineDataSet {
}
