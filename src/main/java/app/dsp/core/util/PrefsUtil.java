/*
 * Wraps SharedPreferences so a caller can read or write one setting with a single call and an
 * Object value. Both methods open the named file in private mode on every call. The Java type of
 * the default or the value picks the typed accessor, and any other type is stored and read as its
 * string form.
 */
package app.dsp.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in a named SharedPreferences file. The type of the default (or
 * of the value written) picks the getter or setter: String, Integer, Boolean, Float or Long.
 */
public class PrefsUtil {

    private PrefsUtil() {
    }

    /**
     * Returns the stored value, or defaultValue when nothing is stored under key.
     */
    public static Object get(Context context, String file, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        // A key must be read with the same type it was written with; SharedPreferences throws
        // ClassCastException on a mismatch.
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        }
        // A Double or any other type falls through to the string accessor and comes back as a
        // String, not as the original type.
        return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public static void put(Context context, String file, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply updates the in-memory copy at once and writes to disk in the background, so a get
        // that follows already sees the value.
        editor.apply();
    }
}
