/*
 * Each method receives the new value in its own mode's unit, and a dialog calls only the method
 * for its mode.
 */
package app.dialog;

/**
 * Value changes from a GeneralSettingDialog, one method per dialog mode: 0 gain, 1 distance in
 * microseconds, 2 delay in 0.1 ms steps.
 */
public interface DelayController {
    void onGainChanged(int gain);
    void onDistanceChanged(int distance);
    void onDelayChange(int delay);
}
