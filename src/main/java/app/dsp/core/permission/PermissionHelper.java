/*
 * Builds the list of needed permissions for the running Android version, keeps the ones not yet
 * granted, and asks the activity for those in one request. The listener hears the state found at
 * call time, not the user's later answer, which reaches only the activity's result callback under
 * REQUEST_CODE. After release, checks still run, but nothing is requested or reported.
 */
package app.dsp.core.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the permissions a Bluetooth device search needs: location (discovery reports no devices
 * without it before Android 12) and, from Android 12 on, Bluetooth scan and connect. Missing ones
 * are requested from the activity with request code 2560, whose result the activity receives.
 */
public class PermissionHelper {

    /**
     * The activity matches this code in its permission result to tell this request apart from
     * others.
     */
    public static final int REQUEST_CODE = 2560;

    private Activity activity;
    private PermissionListener listener;

    public PermissionHelper(Activity activity, PermissionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Returns true when every needed permission is granted. Otherwise the missing ones are
     * requested and false is returned. The listener hears the same answer.
     */
    public boolean checkPermissions(Context context) {
        List<String> missing = new ArrayList<String>();
        for (String permission : neededPermissions()) {
            // Permissions are checked one by one so that only the missing ones are requested; an
            // empty list means all are granted.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        boolean granted = missing.isEmpty();
        if (!granted && activity != null) {
            // Skipped once release has cleared the activity.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
        if (listener != null) {
            listener.onPermissionResult(granted);
        }
        return granted;
    }

    /**
     * Drops the activity and listener; called when the activity is destroyed.
     */
    public void release() {
        activity = null;
        listener = null;
    }

    private static List<String> neededPermissions() {
        List<String> list = new ArrayList<String>();
        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Scan and connect are runtime permissions only from API 31 (S); below that, location
        // alone is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            list.add(Manifest.permission.BLUETOOTH_SCAN);
            list.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        return list;
    }
}
