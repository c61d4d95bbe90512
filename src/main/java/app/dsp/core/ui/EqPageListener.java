/*
 * Interface from the audio settings page to the component that switches the visible page.
 */
package app.dsp.core.ui;

/**
 * Tab events from the audio settings page: a tab was opened (1 delay, 3 crossover, 4 effects), or
 * the EQ tab, which opens the EQ page.
 */
public interface EqPageListener {
    void onTabSelected(int tab);
    void onEqTabSelected();
}
