/*
 * Drives a bounded counter from a press-and-hold gesture. start steps once at once and schedules a
 * self-reposting runnable on a main-thread Handler, which keeps stepping until stop removes it.
 * value, direction, min and max are shared by every step. Until setMin and setMax are called, both
 * bounds are 0 and every step clamps to 0.
 */
package app.control;

import android.os.Handler;
import android.os.Looper;

/**
 * Hold-to-repeat stepping for a sub/add button pair. start steps the value by one at once, then
 * again after a pause and on every tick until stop, always within min..max. Each new value goes to
 * the listener; a step that stays on a bound reports nothing.
 */
public class DelayAdjuster {
    /** start argument: step down (0 steps up). */
    private static final int DOWN = 1;

    /** Pause before the first repeat, then the time between repeats, in milliseconds. */
    private static final long FIRST_DELAY = 400;
    private static final long REPEAT_DELAY = 100;

    /**
     * Bound to the main looper, so every repeated step and its listener call run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DelayAdjustListener listener;
    private int min;
    private int max;
    private int value;
    private int direction;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            step();
            // Reposting itself keeps the chain alive; only removeCallbacks in start or stop ends
            // it.
            handler.postDelayed(this, REPEAT_DELAY);
        }
    };

    public void setListener(DelayAdjustListener listener) {
        this.listener = listener;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    /** The value the next step starts from. */
    public void setValue(int value) {
        this.value = value;
    }

    /** Starts stepping: 0 adds one per step, 1 takes one away. */
    public void start(int direction) {
        // Any running chain is cleared first, so a second start without stop never runs two chains
        // at double speed.
        handler.removeCallbacks(repeat);
        this.direction = direction;
        step();
        handler.postDelayed(repeat, FIRST_DELAY);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }

    private void step() {
        // Any direction other than DOWN steps up.
        int next = value + (direction == DOWN ? -1 : 1);
        // Clamps into min..max. From value 10 with max 10, stepping up gives 11, which clamps back
        // to 10, so nothing is reported.
        next = Math.max(min, Math.min(max, next));
        if (next != value) {
            value = next;
            if (listener != null) {
                listener.onValueChanged(value);
            }
        }
    }
}
