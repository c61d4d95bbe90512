package app.ui.xover;

/**
 * Receives the title bar actions raised by TitleBarFragment.
 */
public interface ActionListener {

    // action: 0 = back, 1 = device connect toggled, 2 = page volume
    public void onAction(int action, boolean state);
}
