/*
 * Single-method callback; DelayAdjuster calls it only when a step actually moves the value.
 */
package app.control;

/**
 * Hears each new value a DelayAdjuster steps to.
 */
public interface DelayAdjustListener {
    void onValueChanged(int value);
}
