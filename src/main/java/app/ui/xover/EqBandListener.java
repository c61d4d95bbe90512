/*
 * Callbacks from a band column, each carrying the band's zero-based channel.
 */
package app.ui.xover;

public interface EqBandListener {
    void onGainChanged(int channel, int progress);
    void onQClick(int channel);
    void onFreqClick(int channel);
    void onGainClick(int channel);
}
