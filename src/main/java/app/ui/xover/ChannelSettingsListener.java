package app.ui.xover;

/**
 * Events from a ChannelFragment, each with its zero-based channel. checked is the phase
 * toggle's checked state after the click.
 */
public interface ChannelSettingsListener {
    void onDelayClick(int channel);
    void onPhaseToggled(int channel, boolean checked);
    void onGainClick(int channel);
    void onRouterClick(int channel);
}
