/*
 * Robolectric end-to-end tests of the app's pages, each built on a fresh AppHarness connected as a
 * given device type. Taps and touches make the app send frames, which h.headUnit records; sent and
 * waitSent search those records by payload prefix, and fromHeadUnit pushes frames the other way.
 * pump moves the harness clock by 20 ms, and pumpUntil, whose result every test asserts, waits on
 * a condition. That gives timer-driven sends and echoes time to land. find walks every fragment
 * manager level, so pages, child pages and dialogs are all reached the same way.
 */
package app.ui.xover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltetor.nosio_application.AppHarness;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.zcm.zcm_application.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.dialog.EqLandDialog;
import app.dialog.GeneralSettingDialog;
import app.dialog.LoadingDialogFragment;
import app.dialog.ListViewDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.WarnDialogFragment;
import app.dsp.core.protocol.AppState;
import app.dsp.core.protocol.ChannelMap;
import app.dsp.core.protocol.ChannelMap.CommandType;
import app.dsp.core.protocol.ChannelMap.MessageType;
import app.dsp.core.protocol.ChannelMap.MessageType2;
import app.dsp.core.protocol.CommandBuilder;

/**
 * The page jobs, each run from the start with the stand-in head unit connected: taps
 * go out as frames, and the head unit's echo (or a frame of its own) comes back onto the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PagesTest {

    /**
     * Null until connect runs. A test that stops the harness itself sets it back to null, so
     * tearDown skips a second stop.
     */
    private AppHarness h;

    @After
    public void tearDown() {
        if (h != null) {
            h.stop();
        }
    }

    /**
     * What the head unit received while connecting is cleared, so sent and waitSent only match
     * frames caused by the test's own steps.
     */
    private void connect(int deviceType) {
        h = AppHarness.connected(deviceType);
        h.headUnit.clearReceived();
    }

    /** Moves the clock one frame on and runs what falls due. */
    private void pump() {
        h.advance(Duration.ofMillis(20));
    }

    /** The index-th added fragment of the class, child fragments and dialogs included. */
    private <T extends Fragment> T find(Class<T> type, int index) {
        // Copies the activity's fragments, then appends each added fragment's children to the end
        // as the loop reaches it. size() is read again on each pass, so the walk goes level by
        // level through every depth. index counts only added matches in that order:
        // find(ChannelFragment.class, 1) is the second one met. It returns null when there are
        // fewer matches, and callers such as view then throw.
        List<Fragment> all = new ArrayList<Fragment>(h.activity.getSupportFragmentManager().getFragments());
        int n = 0;
        for (int i = 0; i < all.size(); i++) {
            Fragment f = all.get(i);
            // n++ runs only for added instances of the type, because && stops at the first false.
            if (type.isInstance(f) && f.isAdded() && n++ == index) {
                return type.cast(f);
            }
            if (f.isAdded()) {
                all.addAll(f.getChildFragmentManager().getFragments());
            }
        }
        return null;
    }

    private <T extends Fragment> T find(Class<T> type) {
        return find(type, 0);
    }

    /**
     * Throws if the page isn't added or has no view yet.
     */
    private View view(Class<? extends Fragment> page, int id) {
        return find(page).getView().findViewById(id);
    }

    /** Taps a row of the shown list dialog. */
    private void clickListRow(int position) {
        RecyclerView list = find(ListViewDialog.class).getView().findViewById(R.id.recyclerview);
        // The list is measured and laid out by hand so its rows get view holders. A row below the
        // 2000-pixel height would have none, and the tap would then throw.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        pump();
    }

    /** True once the head unit has received a user EQ value of the kind (0 gain, 1 Q, 2 freq). */
    private boolean waitSentEq(int kind) {
        // Frame byte [3] is the payload length and bytes from [4] are the payload: code, band,
        // value, kind (as buildGainCommand shows in ProtocolTest). So [7] is the kind, and a gain
        // of 20 on band 5 is matched by kind 0.
        return h.pumpUntil(() -> {
            for (byte[] f : h.headUnit.getReceived()) {
                if ((f[4] & 0xFF) == MessageType2.MSG_APP_EQ_USER_40.getCode() && f[3] == 4 && f[7] == kind) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Dialogs shown from child fragments included. */
    private boolean showing(Class<? extends DialogFragment> type) {
        // This is also false when the fragment exists but its dialog was never created or is not
        // showing.
        DialogFragment d = find(type);
        return d != null && d.getDialog() != null && d.getDialog().isShowing();
    }

    /** The code of the EQ preset with index i in R.array.eq_efx. */
    private static int preset(int i) {
        // Index 0 is MSG_SETTING_EQ_OFF's code and each next index adds one, as ProtocolTest
        // checks.
        return ChannelMap.EQ_PRESETS[i].getCode();
    }

    private void click(Class<? extends Fragment> page, int id) {
        view(page, id).performClick();
        pump();
    }

    private String text(Class<? extends Fragment> page, int id) {
        return ((TextView) view(page, id)).getText().toString();
    }

    private boolean shown(Class<? extends Fragment> page) {
        return !find(page).isHidden();
    }

    /** The add (or sub) step button of a StepBtnLinerLayout row. */
    private void step(Class<? extends Fragment> page, int rowId, boolean add) {
        ((ViewGroup) view(page, rowId)).getChildAt(add ? 3 : 1).performClick();
        pump();
    }

    /** A touch at x, y (fractions of the view's size), as a finger down and up. */
    private void touch(View v, float fx, float fy) {
        // Fractions map to pixels by the view's current size, so (0.5, 0) is the top middle and a
        // view of zero size takes every touch at its top-left corner. A down and an up 10 ms apart
        // at one point make a tap with no move between them.
        float x = v.getWidth() * fx;
        float y = v.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        pump();
    }

    private void fromHeadUnit(MessageType2 type, int... params) {
        // CommandBuilder.build frames the code with the params as its payload; the harness's head
        // unit then delivers that frame to the app.
        h.headUnit.send(CommandBuilder.build(type, params));
    }

    private void textFromHeadUnit(MessageType2 type, String s) {
        // Java bytes are signed, so each is masked to 0..255 before it goes into the int params; a
        // UTF-8 byte 0xC3 would otherwise become -61 instead of 195.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        int[] p = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            p[i] = b[i] & 0xFF;
        }
        fromHeadUnit(type, p);
    }

    /** True once the head unit has received a frame whose payload starts with these values. */
    private boolean sent(int... payload) {
        // Matches on a payload prefix. Byte [3], read unsigned, must be at least the prefix
        // length, then the payload bytes from [4] must equal the prefix in order. An empty prefix
        // matches any frame, and payload bytes past the prefix are ignored, so waitSent(code)
        // accepts that code with any parameters.
        for (byte[] f : h.headUnit.getReceived()) {
            boolean same = (f[3] & 0xFF) >= payload.length;
            for (int i = 0; same && i < payload.length; i++) {
                same = (f[4 + i] & 0xFF) == payload[i];
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    private boolean waitSent(int... payload) {
        // Unlike sent, this keeps pumping, so queued or timer-driven sends have time to go out.
        return h.pumpUntil(() -> sent(payload));
    }

    private void back() {
        // Calls the activity's onKeyDown directly with a back key down, so only that handler sees
        // the key and no key up follows.
        h.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pump();
    }

    @Test
    public void mainPageEntriesTabsAndLocation() {
        connect(2);
        View usb = view(MainFragment.class, R.id.iv_main_entry_usb);
        assertTrue(usb.isEnabled());
        assertEquals(View.VISIBLE, view(MainFragment.class, R.id.layout_main_entry_swi).getVisibility());
        // The head unit reports USB absent: the entry is disabled and a tap does nothing.
        h.headUnit.send(CommandBuilder.frame(CommandType.DISPLAY, 2, 0, 2, 2, 3, 1, 3, 40));
        // The entry changes only once the frame has been delivered, which pumpUntil waits for.
        assertTrue(h.pumpUntil(() -> !usb.isEnabled()));
        // A tap on the disabled entry must leave the main page shown, with no player page opened.
        usb.performClick();
        pump();
        assertTrue(shown(MainFragment.class));

        // A page tab opens the audio page on that tab.
        click(MainFragment.class, R.id.layout_page_xover);
        assertTrue(shown(AudioSettingFragment.class));
        assertTrue(view(AudioSettingFragment.class, R.id.layout_tab_xover).isSelected());
        back();

        // Entry 8 opens the location in a map app.
        LocationManager lm = (LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix is planted in the shadowed LocationManager, with the provider enabled, so the
        // nav entry has a last known location to hand to the map.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.1);
        here.setLongitude(11.5);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        click(MainFragment.class, R.id.iv_main_entry_nav);
        // Robolectric records started activities instead of running them; only the URI scheme of
        // the map intent is checked.
        Intent map = shadowOf(h.activity).getNextStartedActivity();
        assertEquals("geo", map.getData().getScheme());
    }

    @Test
    public void sourceSelectionFromGridAndHeadUnit() {
        connect(2);
        click(MainFragment.class, R.id.iv_main_entry_bt);
        // The tap sends a frame whose payload starts with MSG_SYS_BT's code; any parameters are
        // not checked.
        assertTrue(waitSent(MessageType2.MSG_SYS_BT.getCode()));
        assertTrue(shown(BluetoothPlayerFragment.class));
        assertTrue(h.pumpUntil(() -> h.string(R.string.main_entry_bt).equals(
                text(TitleBarFragment.class, R.id.tv_curr_mode))));
        assertTrue(view(MainFragment.class, R.id.layout_main_entry_bt).isSelected());

        // The head unit switches to the optical input on its own.
        fromHeadUnit(MessageType2.MSG_SYS_OPT);
        // MSG_SYS_OPT carries no parameters. The app moves to the mode icon page by itself, and
        // the aux entry is expected to be highlighted for the optical input.
        assertTrue(h.pumpUntil(() -> shown(ModeIconFragment.class)));
        assertEquals(h.string(R.string.main_entry_opt), text(ModeIconFragment.class, R.id.tv_icon_name));
        assertEquals(h.string(R.string.main_entry_opt), text(TitleBarFragment.class, R.id.tv_curr_mode));
        assertTrue(view(MainFragment.class, R.id.layout_main_entry_aux).isSelected());
    }

    @Test
    public void backNavigationAndExitConfirmation() {
        connect(2);
        click(MainFragment.class, R.id.iv_main_entry_radio);
        click(RadioFragment.class, R.id.btn_radio_setting);
        assertTrue(shown(RadioSettingsFragment.class));
        // Back walks the page stack. Radio settings return to radio, the volume page returns to
        // the page it was opened from, radio returns to main, and back on main asks before
        // leaving.
        back();
        assertTrue(shown(RadioFragment.class));
        h.activity.findViewById(R.id.btn_page_vol).performClick();
        pump();
        assertTrue(shown(VolumeFragment.class));
        back();
        assertTrue(shown(RadioFragment.class));
        back();
        assertTrue(shown(MainFragment.class));

        back();
        assertTrue(showing(MessageDialogFragment.class));
        View dialog = find(MessageDialogFragment.class).getView();
        dialog.findViewById(R.id.btn_msg_yes).performClick();
        pump();
        // Yes on the confirmation finishes the activity.
        assertTrue(h.activity.isFinishing());
    }

    @Test
    public void volumePageKnobsReachHeadUnit() {
        connect(2);
        h.activity.findViewById(R.id.btn_page_vol).performClick();
        pump();
        // A touch turns each knob: main volume to the top, bass to the right.
        touch(view(VolumeFragment.class, R.id.layout_vol_1).findViewById(R.id.knob), 0.5f, 0f);
        touch(view(VolumeFragment.class, R.id.layout_vol_eq_1).findViewById(R.id.knob), 1f, 0.5f);
        // Both values are read back from AppState after the touches, then each must appear in a
        // sent frame and on its label.
        int volume = AppState.getInstance().mainVolume;
        int bass = AppState.getInstance().getEqualizer().getFirstBand();
        assertTrue(volume > 0);
        assertTrue(waitSent(MessageType2.MSG_SETTING_VOL.getCode(), volume));
        assertTrue(waitSent(MessageType2.MSG_SETTING_BASS.getCode(), bass));
        assertEquals(String.valueOf(volume), text(VolumeFragment.class, R.id.tv_vol_1));
        // Bass shows 7 below its stored value, so a bass of 14 reads 7dB.
        assertEquals((bass - 7) + "dB", text(VolumeFragment.class, R.id.tv_vol_eq_1));
        // Device type 2 shows the sub volume around 8 as 0.
        assertEquals("0", text(VolumeFragment.class, R.id.tv_vol_2));

        // The head unit's own volume shows.
        fromHeadUnit(MessageType2.MSG_SETTING_VOL, 33);
        assertTrue(h.pumpUntil(() -> "33".equals(text(VolumeFragment.class, R.id.tv_vol_1))));

        // The knob's view is rebuilt (as from the back stack): a turn still reaches the page.
        KnobFragment knob = find(KnobFragment.class);
        // Detach and attach destroy and rebuild the knob's view while the fragment lives on. The
        // touch then goes to the new view, so a lower volume proves the new knob is still wired to
        // the page.
        knob.getParentFragmentManager().beginTransaction().detach(knob).commitNow();
        knob.getParentFragmentManager().beginTransaction().attach(knob).commitNow();
        pump();
        // (0, 0.5) is the knob's left middle, which must turn the volume below 33.
        touch(knob.getView().findViewById(R.id.knob), 0f, 0.5f);
        assertTrue(AppState.getInstance().mainVolume < 33);
    }

    @Test
    public void usbAndBluetoothPlayers() {
        connect(2);
        click(MainFragment.class, R.id.iv_main_entry_usb);
        assertTrue(h.pumpUntil(() -> shown(UsbPlayerFragment.class)));
        textFromHeadUnit(MessageType2.MSG_MUSIC_ID3_FILE_NAME_JL, "Track 1");
        // The time frame is 0 then 65, read as 65 seconds and shown as 01:05.
        fromHeadUnit(MessageType2.MSG_MUSIC_CURR_TIME, 0, 65);
        assertTrue(h.pumpUntil(() -> "Track 1".equals(text(UsbPlayerFragment.class, R.id.tv_song))));
        assertTrue(h.pumpUntil(() -> "01:05".equals(text(UsbPlayerFragment.class, R.id.tv_curr_time))));
        click(UsbPlayerFragment.class, R.id.btn_play);
        assertTrue(waitSent(MessageType2.MSG_MUSIC_PP.getCode()));
        assertTrue(h.pumpUntil(() -> AppState.getPlayerState().isPlaying()));
        click(UsbPlayerFragment.class, R.id.btn_repeat);
        assertTrue(waitSent(MessageType2.MSG_MUSIC_RPT.getCode(), 1));
        // A long press on next sends MSG_MUSIC_ADD_DIR rather than a next-file command.
        view(UsbPlayerFragment.class, R.id.btn_next).performLongClick();
        assertTrue(waitSent(MessageType2.MSG_MUSIC_ADD_DIR.getCode()));
        click(UsbPlayerFragment.class, R.id.btn_sound);
        assertTrue(shown(AudioSettingFragment.class));

        // The head unit switching to BT moves the app to the Bluetooth player without any tap.
        fromHeadUnit(MessageType2.MSG_SYS_BT);
        assertTrue(h.pumpUntil(() -> shown(BluetoothPlayerFragment.class)));
        textFromHeadUnit(MessageType2.MSG_MUSIC_ID3_TITLE, "Song B");
        assertTrue(h.pumpUntil(() -> "Song B".equals(text(BluetoothPlayerFragment.class, R.id.tv_song))));
        click(BluetoothPlayerFragment.class, R.id.btn_next);
        // In BT mode, next goes out as MSG_BT_NEXT_FILE, not as a MSG_MUSIC_ code.
        assertTrue(waitSent(MessageType2.MSG_BT_NEXT_FILE.getCode()));
        click(BluetoothPlayerFragment.class, R.id.btn_sound);
        assertTrue(shown(AudioSettingFragment.class));
    }

    @Test
    public void radioPageBandPresetSeekAndSettings() {
        connect(2);
        click(MainFragment.class, R.id.iv_main_entry_radio);
        assertTrue(shown(RadioFragment.class));

        // Band and preset go out through the timer and come back as the head unit's state.
        click(RadioFragment.class, R.id.btn_radio_band);
        // The first band tap moves to FM2, which is sent as band value 1.
        assertTrue(h.pumpUntil(() -> "FM2".equals(text(RadioFragment.class, R.id.tv_radio_band))));
        click(RadioFragment.class, R.id.btn_radio_p3);
        assertTrue(h.pumpUntil(() -> view(RadioFragment.class, R.id.btn_radio_p3).isSelected()));
        // These use sent, not waitSent, because the selected preset above is the head unit's echo,
        // so both frames must already have gone out.
        assertTrue(sent(MessageType2.MSG_RADIO_BAND.getCode(), 1));
        assertTrue(sent(MessageType2.MSG_RADIO_M3.getCode()));

        // Seek goes out at once; the head unit then reports the frequency it found.
        click(RadioFragment.class, R.id.ib_radio_next);
        assertTrue(waitSent(MessageType2.MSG_RADIO_SEEK_UP.getCode()));
        // The frequency goes as two bytes, high first: 8750 is 34 and 46, and it is shown with two
        // decimals as 87.50.
        fromHeadUnit(MessageType2.MSG_RADIO_FREQ, 8750 >> 8, 8750 & 0xFF);
        assertTrue(h.pumpUntil(() -> "87.50".equals(text(RadioFragment.class, R.id.tv_radio_freq))));

        // Radio settings: a switch and the PTY list reach the head unit and come back.
        click(RadioFragment.class, R.id.btn_radio_setting);
        assertTrue(shown(RadioSettingsFragment.class));
        // The TA row's add button turns TA on: setting code, TA_ON_OFF, then 1.
        step(RadioSettingsFragment.class, R.id.sbll_ta, true);
        assertTrue(waitSent(MessageType2.MSG_APP_SETTING.getCode(), MessageType.MSG_TA_ON_OFF.getCode(), 1));
        // A tap on the row itself, not on its buttons, reaches onLayoutAction and opens the PTY
        // list dialog.
        view(RadioSettingsFragment.class, R.id.sbll_pty).performClick();
        pump();
        clickListRow(2);
        assertTrue(waitSent(MessageType2.MSG_APP_SETTING.getCode(), MessageType.MSG_PTY_ITEM.getCode(), 2));
        // The head unit's own PTY choice of 4 must land in AppState, whatever was sent before.
        fromHeadUnit(MessageType2.MSG_APP_SETTING, MessageType.MSG_PTY_ITEM.getCode(), 4);
        assertTrue(h.pumpUntil(() -> AppState.getInstance().pty == 4));
    }

    @Test
    public void dabPageGridCommandsTextsAndScan() {
        connect(2);
        fromHeadUnit(MessageType2.MSG_SYS_DAB);
        assertTrue(h.pumpUntil(() -> shown(DabFragment.class)));
        GridView grid = (GridView) view(DabFragment.class, R.id.gv_dab_channel);
        // Grid position 4, clicked with no view, goes out as the selected id 4.
        grid.performItemClick(null, 4, 0);
        assertTrue(waitSent(MessageType2.MSG_DAB_SEL_ID.getCode(), 4));
        click(DabFragment.class, R.id.btn_scan);
        assertTrue(waitSent(MessageType2.MSG_DAB_SCAN.getCode()));

        textFromHeadUnit(MessageType2.MSG_DAB_NAME, "Radio One");
        // Tuned, SNR 12, 174.928 MHz, service 1 of 3.
        fromHeadUnit(MessageType2.MSG_DAB_CURR_ID, 1, 12, 0x02, 0xAB, 0x50, 0, 3);
        // The three frequency bytes are read high first: 0x02AB50 is 174928, shown as 174.928 MHz.
        assertTrue(h.pumpUntil(() -> "174.928 MHz".equals(text(DabFragment.class, R.id.stv_channel))));
        assertEquals("Radio One", text(DabFragment.class, R.id.stv_name));
        assertEquals("1/3", text(DabFragment.class, R.id.tv_band_index));
        // An SNR of 12 is expected to pick the strongest signal icon.
        assertEquals(R.drawable.dab_snr_powerful, shadowOf(((ImageView)
                view(DabFragment.class, R.id.iv_dab_snr)).getDrawable()).getCreatedFromResId());

        // A scan progress of 40 opens a progress dialog, and 100 closes it.
        fromHeadUnit(MessageType2.MSG_DAB_SCAN, 40);
        assertTrue(h.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        fromHeadUnit(MessageType2.MSG_DAB_SCAN, 100);
        assertTrue(h.pumpUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
    }

    @Test
    public void rgbSwcAndSettingsPages() {
        connect(2);
        click(MainFragment.class, R.id.iv_main_entry_rgb);
        assertTrue(shown(RgbFragment.class));
        click(RgbFragment.class, R.id.btn_green);
        // Green goes out as LED value 2.
        assertTrue(waitSent(MessageType2.MSG_SETTING_ONE_LED.getCode(), 2));
        // Value 3 from the head unit is expected to select layout_color_4.
        fromHeadUnit(MessageType2.MSG_SETTING_ONE_LED, 3);
        assertTrue(h.pumpUntil(() -> view(RgbFragment.class, R.id.layout_color_4).isSelected()));
        back();

        click(MainFragment.class, R.id.iv_main_entry_swi);
        assertTrue(shown(SwcFragment.class));
        // SWI mode locks the download and delete labels as well as their icons.
        String info = text(SwcFragment.class, R.id.tv_swi_info);
        // The locked labels get a real down and up instead of performClick, and the info text must
        // not change.
        touch(view(SwcFragment.class, R.id.tv_swi_confirm), 0.5f, 0.5f);
        touch(view(SwcFragment.class, R.id.tv_swi_del), 0.5f, 0.5f);
        assertEquals(info, text(SwcFragment.class, R.id.tv_swi_info));
        click(SwcFragment.class, R.id.tv_swc);
        // The tap on the SWC label must end with swcMode at 1 in AppState.
        assertTrue(h.pumpUntil(() -> AppState.getInstance().swcMode == 1));
        click(SwcFragment.class, R.id.iv_swi_power);
        // Power starts a read: the info text then begins with "Read " and the third key layout is
        // selected.
        assertTrue(h.pumpUntil(() -> text(SwcFragment.class, R.id.tv_swi_info).startsWith("Read ")));
        assertTrue(view(SwcFragment.class, R.id.layout_swc_3).isSelected());
        click(SwcFragment.class, R.id.iv_swi_confirm);
        assertTrue(h.pumpUntil(() -> "Download successful!".equals(text(SwcFragment.class, R.id.tv_swi_info))));
        click(SwcFragment.class, R.id.iv_swi_del);
        assertTrue(h.pumpUntil(() -> "Delete successful!".equals(text(SwcFragment.class, R.id.tv_swi_info))));
        back();

        click(MainFragment.class, R.id.iv_main_entry_setting);
        assertTrue(shown(SettingsFragment.class));
        // For device type 2 the demo mode row shows and the tablet factory reset row is hidden.
        assertEquals(View.VISIBLE, view(SettingsFragment.class, R.id.layout_sbll_demo_mode).getVisibility());
        assertEquals(View.GONE, view(SettingsFragment.class, R.id.layout_tablet_factory_reset).getVisibility());
        step(SettingsFragment.class, R.id.sbll_language, true);
        assertTrue(waitSent(MessageType2.MSG_APP_SETTING.getCode(), MessageType.MSG_LANGUAGE.getCode(), 1));
        step(SettingsFragment.class, R.id.sbll_clock_settings, true);
        // The clock row's add button opens a time picker rather than sending a frame.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof TimePickerDialog);
    }

    @Test
    public void audioDelayTabDialogsAndPhase() {
        connect(161);
        click(MainFragment.class, R.id.iv_main_entry_audio);
        assertTrue(shown(AudioSettingFragment.class));
        // Device type 161 gets GeneralFragment on the audio page, while type 2 gets
        // GeneralFragment2, as the next test shows.
        assertFalse(find(GeneralFragment.class).isHidden());

        // Channel 1's delay: one step of the dialog's add button goes out and comes back.
        View ch1 = find(ChannelFragment.class).getView();
        ch1.findViewById(R.id.tv_delay_ms).performClick();
        pump();
        // One step of the add button for channel 1 sends payload 12, 0, 1 and, once echoed, sets
        // delays[0] to 1, so channel 1 is index 0.
        touch(find(GeneralSettingDialog.class).getView().findViewById(R.id.btn_add), 0.5f, 0.5f);
        assertTrue(waitSent(MessageType2.MSG_APP_DSP.getCode(), 12, 0, 1));
        assertTrue(h.pumpUntil(() -> AppState.getPlayerState().delays[0] == 1));
        // 0.1 ms of sound travel, shown in the default unit.
        assertEquals("3CM", ((TextView) ch1.findViewById(R.id.tv_delay_ms)).getText().toString());
        // Mode 1 starts from the value handed in.
        GeneralSettingDialog dialog = find(GeneralSettingDialog.class);
        // The text is redrawn from the new mode and value only after refreshView; a value of 48 is
        // expected to read 1.000MS.
        dialog.setMode(1);
        dialog.setDistanceValue(48);
        dialog.refreshView();
        TextView ms = dialog.getView().findViewById(R.id.tv_delay_ms);
        assertEquals("1.000MS", ms.getText().toString());

        // The same dialog edits the gain.
        ch1.findViewById(R.id.tv_gain).performClick();
        pump();
        touch(find(GeneralSettingDialog.class).getView().findViewById(R.id.btn_add), 0.5f, 0.5f);
        // Gain edits go out as MSG_DEFAULT frames; only the code is checked.
        assertTrue(waitSent(MessageType2.MSG_DEFAULT.getCode()));

        // The phase toggle selects the channel.
        find(GeneralSettingDialog.class).dismiss();
        pump();
        View ch2 = find(ChannelFragment.class, 1).getView();
        ch2.findViewById(R.id.btn_phase).performClick();
        pump();
        // find(ChannelFragment.class, 1) is the second channel; its phase button is expected to
        // select that channel's layout.
        assertTrue(ch2.findViewById(R.id.layout_general_ch).isSelected());

        // The position list.
        click(GeneralFragment.class, R.id.btn_delay_position);
        clickListRow(2);
        // Row 2 of the position list goes out as payload 11, 2.
        assertTrue(waitSent(MessageType2.MSG_APP_DSP.getCode(), 11, 2));
    }

    @Test
    public void audioXoverNetworkWarningEffectsAndEqTab() {
        connect(2);
        click(MainFragment.class, R.id.iv_main_entry_audio);
        // Device type 2 shows GeneralFragment2 on the audio page.
        assertFalse(find(GeneralFragment2.class).isHidden());
        View ch2 = find(ChannelFragment.class, 1).getView();
        ch2.findViewById(R.id.btn_phase).performClick();
        pump();
        assertTrue(ch2.findViewById(R.id.layout_general_ch).isSelected());

        // Crossover: the network changes only after the warning is confirmed.
        click(AudioSettingFragment.class, R.id.tv_tab_xover);
        assertFalse(find(XoverFragment2.class).isHidden());
        click(XoverFragment2.class, R.id.tv_network_2way);
        assertTrue(showing(WarnDialogFragment.class));
        find(WarnDialogFragment.class).getView().findViewById(R.id.btn_warn_yes).performClick();
        pump();
        // After yes, the network goes out as 0, 1, and the 2-way choice is selected once the head
        // unit echoes it.
        assertTrue(waitSent(MessageType2.MSG_APP_XOVER.getCode(), 0, 1));
        assertTrue(h.pumpUntil(() -> view(XoverFragment2.class, R.id.tv_network_2way).isSelected()));

        // Effects: a preset goes out and comes back.
        click(AudioSettingFragment.class, R.id.tv_tab_audio);
        // The fourth effect icon is preset index 3, and efxMode follows it.
        click(EfxFragment.class, R.id.iv_efx_4);
        assertTrue(waitSent(preset(3)));
        assertTrue(h.pumpUntil(() -> AppState.getInstance().efxMode == 3));

        click(AudioSettingFragment.class, R.id.tv_tab_eq);
        assertTrue(shown(EqFragment.class));
    }

    @Test
    public void eqPagePresetsPeqChartResetAndLandscapeDialog() {
        connect(2);
        click(MainFragment.class, R.id.iv_main_entry_audio);
        click(AudioSettingFragment.class, R.id.tv_tab_eq);
        assertTrue(shown(EqFragment.class));

        // rd_efx_3 is preset index 2; rd_efx_1 is index 0 and brings efxMode back to 0.
        click(EqFragment.class, R.id.rd_efx_3);
        assertTrue(waitSent(preset(2)));
        click(EqFragment.class, R.id.rd_efx_1);
        assertTrue(h.pumpUntil(() -> AppState.getInstance().efxMode == 0));

        // Band 1's frequency, then its Q, through the PEQ add button.
        View band1 = find(EqBandFragment.class).getView();
        // A tap on the band's frequency chooses what the PEQ add button steps. The frame's kind
        // byte tells which value went out: 2 for frequency, 1 for Q.
        band1.findViewById(R.id.tv_ch_freq).performClick();
        pump();
        touch(find(EQSetupFragment.class).getView().findViewById(R.id.btn_peq_add), 0.5f, 0.5f);
        assertTrue(waitSentEq(2));
        band1.findViewById(R.id.tv_ch_q).performClick();
        pump();
        touch(find(EQSetupFragment.class).getView().findViewById(R.id.btn_peq_add), 0.5f, 0.5f);
        assertTrue(waitSentEq(1));

        // The chart: a touch sets a band's gain.
        touch(find(EQSetupFragment.class).getView().findViewById(R.id.eqChartView_LineChart), 0.05f, 0.1f);
        // The touch near the chart's top left goes out as a gain, kind 0.
        assertTrue(waitSentEq(0));

        // The head unit selects band 6 and reports its gain.
        fromHeadUnit(MessageType2.MSG_APP_EQ_USER_40, 5, 20, 0);
        // find(EqBandFragment.class, 5) is that sixth band, and value 20 is expected to read 2dB.
        assertTrue(h.pumpUntil(() -> "2dB".equals(((TextView) find(EqBandFragment.class, 5).getView()
                .findViewById(R.id.tv_ch_gain)).getText().toString())));

        // Reset is expected to bring band index 5 back to 18.
        click(EQSetupFragment.class, R.id.btn_eq_reset);
        assertTrue(h.pumpUntil(() -> AppState.getPlayerState().bandGains[5] == 18));

        click(EQSetupFragment.class, R.id.btn_eq_land);
        assertTrue(showing(EqLandDialog.class));
        // The landscape dialog's mode button sends preset index 1.
        find(EqLandDialog.class).getView().findViewById(R.id.btn_efx_mode).performClick();
        pump();
        assertTrue(waitSent(preset(1)));
    }

    /** The EQ user gain frames the head unit has received. */
    private int sentEqGains() {
        // Uses the same match as waitSentEq(0) but counts, so a test can tell one send from many.
        int n = 0;
        for (byte[] f : h.headUnit.getReceived()) {
            if ((f[4] & 0xFF) == MessageType2.MSG_APP_EQ_USER_40.getCode() && f[3] == 4 && f[7] == 0) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void eqBandDragRebuiltViewLandscapeLevelsAndLeavingForASource() {
        connect(2);
        click(MainFragment.class, R.id.iv_main_entry_audio);
        click(AudioSettingFragment.class, R.id.tv_tab_eq);
        // Opening the EQ tab requests landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, h.activity.getRequestedOrientation());

        // A drag of band 2's slider goes out once, not once per band; the preset marks the end.
        touch(find(EqBandFragment.class, 1).getView().findViewById(R.id.seekbar_eq_setting), 0.5f, 0.2f);
        // The preset tap serves as a marker: once its frame has been received, the gain frames are
        // counted, and exactly one is allowed.
        click(EqFragment.class, R.id.rd_efx_3);
        assertTrue(waitSent(preset(2)));
        assertEquals(1, sentEqGains());
        click(EqFragment.class, R.id.rd_efx_1);
        assertTrue(h.pumpUntil(() -> AppState.getInstance().efxMode == 0));

        // The page's view is rebuilt (as from the back stack): one setup with its 40 bands, which
        // still sends.
        EqFragment eq = find(EqFragment.class);
        // Detach and attach rebuild EqFragment's view. Afterwards it must hold a single setup
        // child, and that setup 40 band children, with no second set added by the rebuild.
        h.activity.getSupportFragmentManager().beginTransaction().detach(eq).commitNow();
        h.activity.getSupportFragmentManager().beginTransaction().attach(eq).commitNow();
        pump();
        assertEquals(1, eq.getChildFragmentManager().getFragments().size());
        EQSetupFragment setup = find(EQSetupFragment.class);
        assertEquals(40, setup.getChildFragmentManager().getFragments().size());
        // Cleared so that waitSentEq sees only the touch below.
        h.headUnit.clearReceived();
        touch(setup.getView().findViewById(R.id.eqChartView_LineChart), 0.05f, 0.1f);
        assertTrue(waitSentEq(0));

        // The landscape dialog loads band 1 at the top level; a touch at the middle level is a
        // change and goes out.
        fromHeadUnit(MessageType2.MSG_APP_EQ_USER_40, 0, 26, 0);
        // Waiting for bandGains[0] makes sure the dialog opens on the value the head unit
        // reported.
        assertTrue(h.pumpUntil(() -> AppState.getPlayerState().bandGains[0] == 26));
        click(EQSetupFragment.class, R.id.btn_eq_land);
        LineChart chart = find(EqLandDialog.class).getView().findViewById(R.id.eqChartView_LineChart);
        // The chart is laid out by hand at 800 by 400, so getValuesByTouchPoint and touch both
        // work on those sizes.
        chart.layout(0, 0, 800, 400);
        int y = 0;
        // Scans down one pixel at a time for the first y whose chart value rounds to 8; this
        // relies on some pixel of the chart giving 8.
        while (Math.round(chart.getValuesByTouchPoint(0, y, YAxis.AxisDependency.LEFT).y) != 8) {
            y++;
        }
        h.headUnit.clearReceived();
        // y / 400f turns that pixel back into the fraction touch expects, since the chart is 400
        // high.
        touch(chart, 0f, y / 400f);
        assertTrue(waitSentEq(0));
        find(EqLandDialog.class).dismiss();
        pump();

        // The head unit switches to DAB: the page is portrait again with the title layout.
        fromHeadUnit(MessageType2.MSG_SYS_DAB);
        assertTrue(h.pumpUntil(() -> shown(DabFragment.class)));
        // Leaving for a source sets the requested orientation back to portrait and shows the title
        // bar again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, h.activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, view(TitleBarFragment.class, R.id.layout_self).getVisibility());
    }

    @Test
    public void modelChangeKeepsEqBandsAndXoverSlopesToTheModel() {
        connect(168);
        // A band frame redraws the EQ page for 168: 14 bands.
        fromHeadUnit(MessageType2.MSG_APP_EQ_USER_40, 0, 18, 0);
        // The band's parent view is what gets hidden, so visibility is read there; index 14 is the
        // fifteenth band, one past the 14 shown.
        View band15 = (View) find(EqBandFragment.class, 14).getView().getParent();
        assertTrue(h.pumpUntil(() -> band15.getVisibility() == View.GONE));
        // Crossover on 168: a sub LPF frequency leaves the slope hidden.
        click(MainFragment.class, R.id.iv_main_entry_audio);
        click(AudioSettingFragment.class, R.id.tv_tab_xover);
        // Checked before the head unit's echo redraws the page.
        ((ViewGroup) view(XoverFragment.class, R.id.sbll_xover_sub_lpf_freq)).getChildAt(3).performClick();
        assertEquals(View.GONE, view(XoverFragment.class, R.id.sbll_xover_sub_lpf_slope).getVisibility());

        // The head unit turns out to be type 164: a tweeter frequency leaves the slope hidden.
        h.headUnit.send(CommandBuilder.buildDisplay(164));
        // buildDisplay with 164 changes the device type in AppState, as ProtocolTest also checks.
        assertTrue(h.pumpUntil(() -> AppState.getInstance().getDeviceType() == 164));
        click(AudioSettingFragment.class, R.id.tv_tab_xover);
        ((ViewGroup) view(XoverFragment.class, R.id.sbll_xover_tweeter_freq)).getChildAt(3).performClick();
        assertEquals(View.GONE, view(XoverFragment.class, R.id.sbll_xover_tweeter_hpf_slope).getVisibility());

        // Then type 4: 32 bands shown again, and no Q.
        h.headUnit.send(CommandBuilder.buildDisplay(4));
        assertTrue(h.pumpUntil(() -> AppState.getInstance().getDeviceType() == 4));
        fromHeadUnit(MessageType2.MSG_APP_EQ_USER_40, 0, 18, 0);
        // With type 4 the fifteenth band shows again.
        assertTrue(h.pumpUntil(() -> band15.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, view(EQSetupFragment.class, R.id.tv_label_q).getVisibility());
    }

    @Test
    public void closingStopsThePlayerDiskAndTheEntryShake() {
        connect(2);
        fromHeadUnit(MessageType2.MSG_SYS_BT);
        // MSG_RCSP_BT_CONNECT with 2 is expected to start both the disk spin and the entry icon
        // shake.
        fromHeadUnit(MessageType2.MSG_RCSP_BT_CONNECT, 2);
        View disk = view(BluetoothPlayerFragment.class, R.id.iv_disk);
        View icon = view(MainFragment.class, R.id.iv_main_entry_bt);
        assertTrue(h.pumpUntil(() -> disk.getRotation() != 0 && icon.getRotation() != 0));

        // h is cleared before stop so tearDown doesn't stop the harness twice; closed keeps it for
        // moving the clock.
        AppHarness closed = h;
        h = null;
        closed.stop();
        // A shake cycle still running ends within its 800 ms, back at 0.
        closed.advance(Duration.ofMillis(1000));
        // After those 1000 ms, the disk must hold its angle and the icon stay at 0 for eight more
        // 70 ms steps, 560 ms in all.
        float angle = disk.getRotation();
        for (int i = 0; i < 8; i++) {
            closed.advance(Duration.ofMillis(70));
            assertEquals(angle, disk.getRotation(), 0f);
            assertEquals(0f, icon.getRotation(), 0f);
        }
    }

    @Test
    public void pagesAndDialogsRecreatedBySystemKeepTheirSettings() {
        // A bare FragmentActivity host, with no harness or head unit, checks that fragments built
        // with constructor arguments keep them through recreate.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new ChannelFragment(3), "channel")
                .add(android.R.id.content, new KnobFragment(2, 14), "knob")
                .add(android.R.id.content, new EqBandFragment(5), "band")
                .add(new LoadingDialogFragment(host.get()), "loading")
                .commitNow();
        // recreate destroys and rebuilds the activity. The fragment manager then makes new
        // fragment instances itself, so the values checked below must come back from saved state,
        // not from the constructor calls above.
        host.recreate();
        FragmentManager fm = host.get().getSupportFragmentManager();
        TextView label = fm.findFragmentByTag("channel").getView().findViewById(R.id.tv_general_ch_label);
        // ChannelFragment(3) must label itself with entry 3 of track_title.
        assertEquals(host.get().getResources().getStringArray(R.array.track_title)[3], label.getText().toString());
        View knob = fm.findFragmentByTag("knob").getView().findViewById(R.id.knob);
        float density = host.get().getResources().getDisplayMetrics().density;
        // The knob's container must be 90 dp wide, rounded to pixels.
        assertEquals(Math.round(90 * density), ((View) knob.getParent()).getLayoutParams().width);
        TextView number = fm.findFragmentByTag("band").getView().findViewById(R.id.tv_ch_num);
        // EqBandFragment(5) shows its number as 6, one above the index.
        assertEquals("6", number.getText().toString());
        // The loading dialog must have a view again after recreation.
        assertNotNull(fm.findFragmentByTag("loading").getView());
    }
}
