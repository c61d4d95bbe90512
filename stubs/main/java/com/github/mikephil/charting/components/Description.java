/*
 * Stand-in for MPAndroidChart's Description (the chart library is served from JitPack only, not
 * here). Written from the EQ pages' calls, not from the library.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's description text. The stand-in chart draws none, so only the enabled flag exists.
 */
public class Description extends ComponentBase {
}
