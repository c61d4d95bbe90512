/*
 * Static holder for the current activity, for code that has no context of its own. There is one
 * slot, and each init call overwrites it.
 */
package app.dsp.core.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the running activity, which MainActivity registers once in onCreate. The reference is
 * weak, so a finished activity is not kept alive.
 */
public class ActivityUtil {

    /**
     * Starts as an empty reference, so get returns null until init is called.
     */
    private static WeakReference<Activity> current = new WeakReference<Activity>(null);

    private ActivityUtil() {
    }

    public static void init(Activity activity) {
        // A later init replaces the earlier reference.
        current = new WeakReference<Activity>(activity);
    }

    /**
     * Returns the activity given to init, or null when it is gone.
     */
    public static Activity get() {
        return current.get();
    }
}
