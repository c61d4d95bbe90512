/*
 * Mutable data holder filled field by field through setters. It has no getters.
 */
package app.model;

/**
 * One EQ band as the EQ pages list it: its index, its frequency label and its level.
 */
public class EqPoint {
    private int index;
    private String label;
    private int value;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
