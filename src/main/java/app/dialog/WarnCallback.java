/*
 * Same shape as MessageCallback; the index tells the caller which warning is being answered.
 */
package app.dialog;

/**
 * Answer from a WarnDialogFragment: the index the dialog was given and whether yes was pressed.
 */
public interface WarnCallback {
    void onResult(int selectedIndex, boolean yes);
}
