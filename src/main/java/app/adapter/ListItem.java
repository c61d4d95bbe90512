/*
 * An immutable row value: id and text are fixed at construction, and ListAdapter reads only the
 * text.
 */
package app.adapter;

/**
 * One row of a ListAdapter: the caller's id and the text shown.
 */
public class ListItem {
    private final int id;
    private final String name;

    public ListItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
