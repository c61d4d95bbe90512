/*
 * Three notifications; only onGainChanged carries values, and the other two only say that
 * something happened.
 */
package app.dialog;

/**
 * Events from the landscape EqLandDialog: a band's new gain, an effect mode change (already stored
 * in AppState) and a reset request.
 */
public interface EqController {
    void onGainChanged(int channel, int gain);
    void onEfxModeChanged();
    void onReset();
}
