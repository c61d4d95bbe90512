/*
 * Thin static wrapper over Android's Log, so every app message goes through one call at one level.
 */
package app.dsp.core.util;

import android.util.Log;

/**
 * The app's one logging call; everything goes to logcat at debug level.
 */
public class AppLog {

    private AppLog() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
