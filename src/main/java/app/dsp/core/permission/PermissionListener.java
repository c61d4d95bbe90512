/*
 * Receives the outcome of every checkPermissions call, granted or not.
 */
package app.dsp.core.permission;

/**
 * Told by PermissionHelper whether every permission the Bluetooth search needs is granted.
 */
public interface PermissionListener {
    void onPermissionResult(boolean granted);
}
