/*
 * Stand-in for the usura knob library's AngleListener (pro.usura.usuraknob, not served here):
 * written from KnobFragment's use, not from the library.
 */
package pro.usura.usuraknob;

/**
 * Hears the angle a KnobView is turned to.
 */
public interface AngleListener {
    void onAngleChanged(float angle);
}
