/*
 * Keeps the last toast so each new message can cancel it first, instead of the messages queueing
 * one after another.
 */
package app.dsp.core.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts. A new message replaces the one still on screen.
 */
public class ToastHelper {

    private final Context context;
    private Toast toast;

    public ToastHelper(Context context) {
        this.context = context;
    }

    public void show(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
