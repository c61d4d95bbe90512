/*
 * Callback through which a page hands back-navigation to its host activity.
 */
package app.ui.xover;

/**
 * Lets a page ask the activity to go back, as the back key does.
 */
public interface NavigationListener {
    void onBack();
}
