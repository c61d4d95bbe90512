/*
 * Builds the app's whole stack inside Robolectric for a test and then drives it as a user would.
 * The private constructor works in a fixed order: it grants permissions, sets the adapter state,
 * installs the HeadUnitStub, creates BTService and registers its binder, and only then sets up
 * MainActivity. Every helper shares the one main looper: idle, advance, waitUntil and pumpUntil
 * are the only ways posted work runs, and each tap or answer ends with idle so its effects are
 * visible on return. stop tears things down in reverse order.
 */
package com.caltetor.nosio_application;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.caltetor.nosio_application.activity.MainActivity;
import com.caltetor.nosio_application.service.BTService;
import com.caltetor.nosio_application.stub.HeadUnitStub;
import com.zcm.zcm_application.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.dialog.DeviceSearchDialog;
import app.dialog.LoadingDialogFragment;
import app.dsp.core.util.PrefsUtil;

/**
 * Starts the app the way Android would, with the stand-in head unit paired, for tests and the
 * launcher: grants the Bluetooth and location permissions, pairs the HeadUnitStub, creates
 * BTService and gives its binder to the activity's bindService, then starts MainActivity. The
 * other helpers do what the user or the system would: tap the connect toggle, answer the
 * "turn Bluetooth on" request, pick a device in the search dialog, and run the main looper.
 */
public class AppHarness {

    public final Application app;
    public final BluetoothAdapter adapter;
    public final HeadUnitStub headUnit;
    /**
     * Kept so that stop can destroy the service after the activity has gone.
     */
    public final ServiceController<BTService> serviceController;
    public final BTService service;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    /**
     * @param deviceType  the device type the head unit announces
     * @param bluetoothOn whether the phone's Bluetooth is on at start
     */
    public static AppHarness start(int deviceType, boolean bluetoothOn) {
        return new AppHarness(deviceType, bluetoothOn);
    }

    private AppHarness(int deviceType, boolean bluetoothOn) {
        app = RuntimeEnvironment.getApplication();
        // Granted before the activity exists, so permission checks made while it is set up see
        // them as held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Set before MainActivity is built, so the activity reads the requested state from its
        // very first callback.
        shadowOf(adapter).setEnabled(bluetoothOn);
        // install() returns the stub itself, which is kept so stop can release it.
        headUnit = new HeadUnitStub(app, deviceType).install();

        serviceController = Robolectric.buildService(BTService.class).create();
        service = serviceController.get();
        // buildService only creates the service, so onBind is called directly to get the binder
        // that bindService will hand out.
        IBinder binder = service.onBind(new Intent(app, BTService.class));
        // Registering this before buildActivity means any bindService for BTService receives this
        // same service instance, so tests can inspect the service the activity talks to.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTService.class), binder);

        // setup() runs the activity through create, start and resume, and idle then drains
        // whatever those callbacks posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Starts with a head unit of the given type paired and saved, and connects through the
     * title-bar toggle. From then on frames come only as the clock moves (pumpUntil), so an endless
     * animation (the players' spinning disk) can't keep one run of the looper going for ever.
     */
    public static AppHarness connected(int deviceType) {
        // Saved before start, so the address is already in the preferences when the toggle is
        // tapped.
        saveAddress(HeadUnitStub.DEFAULT_ADDRESS);
        AppHarness h = start(deviceType, true);
        h.clickConnectToggle();
        // Success is detected only by the latest toast matching dev_connect_ok, within 5000 ms of
        // wall-clock time.
        if (!h.waitUntil(() -> h.string(R.string.dev_connect_ok).equals(h.latestToast()), 5000)) {
            throw new AssertionError("not connected");
        }
        ShadowChoreographer.setPaused(true);
        return h;
    }

    /**
     * Moves the clock a frame (20 ms) at a time until the condition holds; the service's and the
     * head unit's threads post meanwhile. Returns false after 5 s.
     */
    public boolean pumpUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time. A condition that needs 300 ms of
        // posted delays takes 15 passes of 20 ms, which is about 75 ms of real sleeping. A
        // condition that already holds returns true without moving the clock.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            advance(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Saves the address the next connect toggle scans for, as an earlier run of the app would. */
    public static void saveAddress(String address) {
        // Static, so it can run before start creates any harness. It writes the "bt_address" key
        // of the "app_data" preferences.
        PrefsUtil.put(RuntimeEnvironment.getApplication(), "app_data", "bt_address", address);
    }

    /** Runs everything due on the main looper. */
    public void idle() {
        // Runs only tasks due at the looper's current time; work posted with a delay waits for
        // advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, running what falls due (postDelayed work). */
    public void advance(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /**
     * Runs the main looper until the condition holds; the service's and the head unit's threads
     * post to it meanwhile. Returns false on timeout.
     */
    public boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Drains first and checks second, so results posted by the other threads since the
            // last pass are seen on this pass.
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Checked after the condition, so a condition met on the last pass still counts as
            // success.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before giving up, so the caller can still see it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Taps the connect toggle in the title bar. */
    public void clickConnectToggle() {
        // performClick runs the click listener synchronously, and idle then runs what the listener
        // posted.
        activity.findViewById(R.id.btn_dev_connect).performClick();
        idle();
    }

    /**
     * Answers the system's "turn Bluetooth on" request: on (Bluetooth is switched on) or refused.
     */
    public void answerBluetoothEnable(boolean on) {
        ShadowActivity shadow = shadowOf(activity);
        // A precondition is that the app has already asked for an activity result; if it has not,
        // request is null and the next line throws.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (on) {
            // The adapter is enabled before the result is delivered, so the activity's result
            // handling already sees Bluetooth on.
            shadowOf(adapter).setEnabled(true);
        }
        shadow.receiveResult(request.intent, on ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        idle();
    }

    /**
     * Taps the row of the given address in the shown search dialog. Returns false when the dialog
     * or the row is missing.
     */
    public boolean chooseDevice(String address) {
        DeviceSearchDialog dialog = findFragment(DeviceSearchDialog.class);
        if (dialog == null || dialog.getView() == null) {
            return false;
        }
        ListView list = (ListView) dialog.getView().findViewById(R.id.lv_search_devices);
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches on the item's string form containing the address, and the first matching row
            // wins.
            if (String.valueOf(items.getItem(i)).contains(address)) {
                // Passes no row view, only the position and the adapter's id.
                list.performItemClick(null, i, items.getItemId(i));
                idle();
                return true;
            }
        }
        return false;
    }

    /** The first added fragment of the class (dialogs included), or null. */
    public <T extends Fragment> T findFragment(Class<T> type) {
        // Looks only at the activity's own fragment manager, not at child fragments. The isAdded
        // check skips fragments that were already removed.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
        }
        return null;
    }

    public boolean isShowing(Class<? extends DialogFragment> type) {
        DialogFragment d = findFragment(type);
        // True only while the fragment is added and its dialog exists and is on screen.
        return d != null && d.getDialog() != null && d.getDialog().isShowing();
    }

    public boolean isLoadingShown() {
        return isShowing(LoadingDialogFragment.class);
    }

    public String latestToast() {
        // This is the text of the most recent toast shown in the run, which may come from an
        // earlier step.
        return ShadowToast.getTextOfLatestToast();
    }

    public String string(int id) {
        return activity.getString(id);
    }

    /** Closes the activity, the service and the head unit. */
    public void stop() {
        // The activity is destroyed before the service, and the head unit is released last, after
        // both.
        controller.pause().stop().destroy();
        serviceController.destroy();
        headUnit.release();
        // Drains the work posted during teardown, so nothing is left queued for the next test.
        idle();
    }
}
