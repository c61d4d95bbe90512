/*
 * Stand-in for MPAndroidChart's LineDataProvider (the chart library is served from JitPack only,
 * not here). Written from the EQ pages' calls, not from the library.
 */
package com.github.mikephil.charting.interfaces.dataprovider;

/**
 * The chart that asks an IFillFormatter where to fill; the EQ pages read nothing from it.
 */
public interface LineDataProvider {
}
