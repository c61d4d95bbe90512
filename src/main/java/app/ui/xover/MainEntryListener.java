/*
 * Callbacks a host implements to receive grid entry and page-tab selections.
 */
package app.ui.xover;

public interface MainEntryListener {
    void onEntrySelected(int entry);

    void onPageSelected(int tab);
}
