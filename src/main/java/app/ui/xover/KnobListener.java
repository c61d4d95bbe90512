/*
 * Receives the integer value a knob reaches when the user turns it.
 */
package app.ui.xover;

public interface KnobListener {
    void onKnobValueChanged(int value);
}
