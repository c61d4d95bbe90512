/*
 * A two-way contract: the listener fills the list on request and later receives tapped positions.
 */
package app.dialog;

/**
 * Events from a ListViewDialog. populateItems is called when the dialog starts with an empty list,
 * so the listener can add its items.
 */
public interface ListCallback {
    void populateItems();
    void onItemSelected(int position);
}
