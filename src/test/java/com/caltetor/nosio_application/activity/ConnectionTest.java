/*
 * Five connection scenarios, each on a fresh AppHarness started with a device type and, for most,
 * an address saved beforehand. Each one steers the head unit (announcing, range, refusing, frames
 * it sends) and checks the outcome through the latest toast, the loading and search dialogs, the
 * main grid's visibility and the link state at both ends. tearDown stops whichever harness was
 * started, even after a failed assertion.
 */
package com.caltetor.nosio_application.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltetor.nosio_application.AppHarness;
import com.caltetor.nosio_application.stub.HeadUnitStub;
import com.zcm.zcm_application.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.dialog.DeviceSearchDialog;
import app.dialog.LoadingDialogFragment;
import app.dsp.core.protocol.ChannelMap.CommandType;
import app.dsp.core.protocol.ChannelMap.MessageType2;
import app.dsp.core.protocol.CommandBuilder;
import app.dsp.core.util.PrefsUtil;
import app.ui.xover.MainFragment;
import app.ui.xover.VolumeFragment;

/**
 * The connection jobs, each run from the start with the stand-in head unit: connect
 * through the title-bar toggle and the search dialog, reconnect to the saved address, the
 * DISPLAY timeout, the three ways a link is closed, and a refused connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ConnectionTest {

    /**
     * Default limit in ms for h.waitUntil; the DISPLAY timeout waits 15000 instead, since 50 ticks
     * of 200 ms already take 10 s.
     */
    private static final long WAIT = 5000;

    private AppHarness h;

    @After
    public void tearDown() {
        if (h != null) {
            h.stop();
        }
    }

    private boolean gridHas(int entryLayoutId) {
        // Only the grid's direct children are compared by id, so an entry nested deeper is not
        // found.
        ViewGroup grid = (ViewGroup) h.activity.findViewById(R.id.layout_main_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getId() == entryLayoutId) {
                return true;
            }
        }
        return false;
    }

    private boolean toasted(int stringId) {
        // Only the latest toast counts, so a matching toast followed by any other one reads as
        // false.
        return h.string(stringId).equals(h.latestToast());
    }

    /** Saved address, toggle, scan finds the head unit, DISPLAY: connected. */
    private void connectSaved() {
        // Asserts rather than returns, so a failed connect stops the scenario here.
        h.clickConnectToggle();
        assertTrue(h.waitUntil(() -> toasted(R.string.dev_connect_ok), WAIT));
    }

    @Test
    public void connectThroughToggleAndSearchDialog() {
        h = AppHarness.start(165, false);
        // With announcing off, the head unit does not send DISPLAY on its own, which holds the app
        // in the loading state until announce() below.
        h.headUnit.setAnnounce(false);

        h.clickConnectToggle();
        // This harness was started with false as its second argument, and answering the enable
        // request with true is what lets the search dialog appear.
        h.answerBluetoothEnable(true);
        assertTrue(h.waitUntil(() -> h.isShowing(DeviceSearchDialog.class), WAIT));
        assertTrue(h.chooseDevice(h.headUnit.getAddress()));

        // The link is open and the loading dialog shows the progress while DISPLAY is awaited.
        assertTrue(h.waitUntil(() -> h.headUnit.isLinked() && h.isLoadingShown(), WAIT));
        View loading = h.findFragment(LoadingDialogFragment.class).getView();
        TextView progress = (TextView) loading.findViewById(R.id.tv_progress);
        assertTrue(h.waitUntil(() -> "100%".equals(progress.getText().toString()), WAIT));
        // The chosen address is already saved in the app_data prefs under bt_address before
        // DISPLAY arrives; the later scenarios preset this value with saveAddress.
        assertEquals(h.headUnit.getAddress(), PrefsUtil.get(h.app, "app_data", "bt_address", ""));

        h.headUnit.announce();
        assertTrue(h.waitUntil(() -> toasted(R.string.dev_connect_ok), WAIT));
        assertFalse(h.isLoadingShown());
        assertFalse(h.isShowing(DeviceSearchDialog.class));
        assertEquals(View.VISIBLE, h.activity.findViewById(R.id.layout_main_grid).getVisibility());
        // Device type 165: the OPT/COX/HIGH entries, no radio and no settings.
        assertTrue(gridHas(R.id.layout_main_entry_opt));
        assertTrue(gridHas(R.id.layout_main_entry_high));
        assertFalse(gridHas(R.id.layout_main_entry_radio));
        assertFalse(gridHas(R.id.layout_main_entry_setting));
        // A non-empty received list shows the app sent at least one frame once connected.
        assertFalse(h.headUnit.getReceived().isEmpty());
    }

    @Test
    public void reconnectToSavedAddressElseSearchDialog() {
        // Saved before start, so the app finds the address as soon as it launches.
        AppHarness.saveAddress(HeadUnitStub.DEFAULT_ADDRESS);
        h = AppHarness.start(2, true);

        connectSaved();
        assertTrue(h.headUnit.isLinked());
        assertFalse(h.isShowing(DeviceSearchDialog.class));

        // Off again; now the scan ends without the saved device.
        h.clickConnectToggle();
        assertTrue(h.waitUntil(() -> !h.headUnit.isLinked(), WAIT));
        // Out of range, the next scan misses the saved address, so the app falls back to the
        // search dialog with the no_match_device toast.
        h.headUnit.setInRange(false);
        h.clickConnectToggle();
        assertTrue(h.waitUntil(() -> h.isShowing(DeviceSearchDialog.class), WAIT));
        // No wait is needed here: the toast is already the latest by the time the dialog shows.
        assertTrue(toasted(R.string.no_match_device));
        assertFalse(h.isLoadingShown());
        assertFalse(h.headUnit.isLinked());
    }

    @Test
    public void noDisplayWithinFiftyTicksTimesOut() {
        AppHarness.saveAddress(HeadUnitStub.DEFAULT_ADDRESS);
        h = AppHarness.start(2, true);
        // Announcing off: the link opens but no DISPLAY follows, so only the timer can end the
        // wait.
        h.headUnit.setAnnounce(false);

        h.clickConnectToggle();
        assertTrue(h.waitUntil(() -> h.headUnit.isLinked(), WAIT));
        // 50 ticks of the 200 ms timer.
        assertTrue(h.waitUntil(() -> toasted(R.string.dev_connect_fail), 15000));
        // The timeout closes the link at both ends; the main page stays shown, with its grid
        // invisible.
        assertTrue(h.waitUntil(() -> !h.headUnit.isLinked() && !h.service.isConnected(), WAIT));
        assertFalse(h.isLoadingShown());
        assertFalse(h.findFragment(MainFragment.class).isHidden());
        assertEquals(View.INVISIBLE, h.activity.findViewById(R.id.layout_main_grid).getVisibility());
    }

    @Test
    public void disconnectByToggleAccOffAndIdle() {
        AppHarness.saveAddress(HeadUnitStub.DEFAULT_ADDRESS);
        h = AppHarness.start(2, true);

        // The toggle.
        connectSaved();
        h.clickConnectToggle();
        // Checked at once, with no wait, so the toast is raised within the toggle's click.
        assertTrue(toasted(R.string.dev_disconnected));
        assertTrue(h.waitUntil(() -> !h.headUnit.isLinked() && !h.service.isConnected(), WAIT));
        assertEquals(View.INVISIBLE, h.activity.findViewById(R.id.layout_main_grid).getVisibility());

        // The head unit's ACC off.
        connectSaved();
        // The head unit sends the ACC order frame itself, and the app treats it as a disconnect.
        h.headUnit.send(CommandBuilder.frame(CommandType.ORDER, MessageType2.MSG_APP_ACC_1.getCode()));
        assertTrue(h.waitUntil(() -> toasted(R.string.dev_disconnected), WAIT));
        assertTrue(h.waitUntil(() -> !h.headUnit.isLinked() && !h.service.isConnected(), WAIT));

        // IDLE, with the app in the background: the main page at once, the disconnect a second
        // later.
        connectSaved();
        h.activity.findViewById(R.id.btn_page_vol).performClick();
        h.idle();
        assertFalse(h.findFragment(VolumeFragment.class).isHidden());
        // Pause, saveInstanceState and stop put the activity in the background before the IDLE
        // frame arrives.
        h.controller.pause().saveInstanceState(new Bundle()).stop();
        h.headUnit.send(CommandBuilder.frame(CommandType.ORDER, MessageType2.MSG_SYS_IDLE.getCode()));
        assertTrue(h.waitUntil(() -> !h.findFragment(MainFragment.class).isHidden(), WAIT));
        assertTrue(h.findFragment(VolumeFragment.class).isHidden());
        assertTrue(h.headUnit.isLinked());
        // The link is still up until the clock moves 1000 ms, and only then does the disconnect
        // follow.
        h.advance(Duration.ofMillis(1000));
        assertTrue(h.waitUntil(() -> toasted(R.string.dev_disconnected), WAIT));
        assertTrue(h.waitUntil(() -> !h.headUnit.isLinked() && !h.service.isConnected(), WAIT));
        // Returns the activity to the resumed state before tearDown calls h.stop().
        h.controller.restart().resume();
    }

    @Test
    public void refusedConnectionFails() {
        AppHarness.saveAddress(HeadUnitStub.DEFAULT_ADDRESS);
        h = AppHarness.start(2, true);
        // With refusing on, the connect attempt fails: no loading dialog, no link at either end,
        // and the main fragment still present.
        h.headUnit.setRefuse(true);

        h.clickConnectToggle();
        assertTrue(h.waitUntil(() -> toasted(R.string.dev_connect_fail), WAIT));
        assertFalse(h.isLoadingShown());
        assertFalse(h.service.isConnected());
        assertFalse(h.headUnit.isLinked());
        assertNotNull(h.findFragment(MainFragment.class));
    }
}
