/*
 * Interface that lets the radio page hand navigation to its host.
 */
package app.dsp.core.ui;

/**
 * Events from the radio page that the activity handles: opening the radio settings page.
 */
public interface RadioActionListener {
    void onRadioSettings();
}
