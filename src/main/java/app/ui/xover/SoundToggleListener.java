/*
 * Callback that a player fragment invokes when its sound button is tapped.
 */
package app.ui.xover;

public interface SoundToggleListener {
    void onSoundToggle();
}
