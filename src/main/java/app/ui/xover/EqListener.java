/*
 * Actions the equalizer setup view reports to its host page, from band edits and effect picks to
 * back, the style dialog and reset.
 */
package app.ui.xover;

public interface EqListener {
    void onGainChanged(int channel, int progress);
    void onBandFreqSet(int freqCode);
    void onQChanged(int progress);
    void onChannelSelected(int channel);
    void onEfxSelected(int efxIndex);
    void onBack();
    void onBandGainSet(int value);
    void openStyleDialog();
    void resetAll();
}
