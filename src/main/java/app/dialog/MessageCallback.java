/*
 * One callback can tell several dialogs apart by the index each dialog was given.
 */
package app.dialog;

/**
 * Answer from a MessageDialogFragment: the index the dialog was given and whether yes was pressed.
 */
public interface MessageCallback {
    void onResult(int selectedIndex, boolean yes);
}
