/*
 * Turns the generic sound-toggle callback into an audio-page request. An implementer supplies only
 * onAudioPage and gets onSoundToggle through the default method.
 */
package app.dsp.core.ui;

import app.ui.xover.SoundToggleListener;

/**
 * A player's sound button listener that opens the audio page. The sound button reports
 * onSoundToggle, which leads here.
 */
public interface AudioPageListener extends SoundToggleListener {
    void onAudioPage();

    @Override
    default void onSoundToggle() {
        onAudioPage();
    }
}
