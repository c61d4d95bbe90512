/*
 * Covers the controls by touch on device type 1, checking both the frames the head unit receives
 * and the AppState values its echo writes. Before each scenario, connect waits until every pending
 * change flag in the shared AppState singleton is down, then empties the head unit's received
 * list. After that, sent() reads back only the ORDER frames caused by the touches. drag and click
 * synthesize input. sent and payload turn frames and expectations into plain integer lists, so
 * assertions compare lists directly. Flagged settings are counted to show the 200 ms timer sends
 * each change exactly once and lowers its flag.
 */
package com.caltetor.nosio_application.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caltetor.nosio_application.AppHarness;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.MPPointD;
import com.zcm.zcm_application.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.dsp.core.protocol.AppState;
import app.dsp.core.protocol.ChannelMap.MessageType2;
import app.dsp.core.protocol.CommandBuilder;
import app.ui.xover.AudioSettingFragment;
import app.ui.xover.EQSetupFragment;
import app.ui.xover.EfxFragment;
import app.ui.xover.EqFragment;
import app.ui.xover.GeneralFragment;
import app.ui.xover.VolumeFragment;

/**
 * The controls, run by touch from the start, with the stand-in head unit
 * connected and echoing: the knobs, the EQ chart, the step rows and the delay pad, and the 200 ms
 * timer that sends what the pages only flag. Device type 1 shows every page used here with the
 * plain EQ band numbering (no channel map, no gain offset).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ControlsTest {

    private AppHarness h;

    @After
    public void tearDown() {
        if (h != null) {
            h.stop();
        }
    }

    private void connect() {
        h = AppHarness.connected(1);
        // No flag left over from before.
        AppState s = AppState.getInstance();
        // Without this wait, a flag raised while connecting could go out after clearReceived and
        // be counted as a frame caused by a touch.
        assertTrue(h.pumpUntil(() -> !s.needVolumeSync && !s.firstBandChanged && !s.secondBandChanged
                && !s.thirdBandChanged && !s.subVolumeChanged && !AppState.getPlayerState().balanceChanged
                && !AppState.getPlayerState().fadeChanged));
        h.headUnit.clearReceived();
    }

    /** The payloads (code first) of the ORDER frames of this code the head unit received. */
    private List<List<Integer>> sent(MessageType2 code) {
        List<List<Integer>> out = new ArrayList<List<Integer>>();
        for (byte[] f : h.headUnit.getReceived()) {
            // & 0xFF reads the byte as unsigned 0..255, so codes above 127 still match getCode().
            if ((f[4] & 0xFF) == code.getCode()) {
                List<Integer> p = new ArrayList<Integer>();
                // Keeps bytes from index 4 up to the one before last, code first; for a 7-byte
                // frame whose byte 5 is 6, the list is [code, 6], the same shape payload() builds.
                for (int i = 4; i < f.length - 1; i++) {
                    p.add(f[i] & 0xFF);
                }
                out.add(p);
            }
        }
        return out;
    }

    private static List<Integer> payload(MessageType2 code, int... params) {
        // Same shape as sent() returns, the code followed by the params in order, so List.equals
        // compares the two directly.
        List<Integer> p = new ArrayList<Integer>();
        p.add(code.getCode());
        for (int v : params) {
            p.add(v);
        }
        return p;
    }

    /** A finger down at the first point, moved through the rest, up at the last (fractions). */
    private void drag(View v, float[]... points) {
        // Every event shares down time t and comes 10 ms after the one before; one point gives
        // only ACTION_DOWN, and two give down and up with no move.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Fractions are scaled by the view's current size, so the view must already be laid
            // out with a width above zero, which each scenario checks first.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action,
                    v.getWidth() * points[i][0], v.getHeight() * points[i][1], 0));
        }
    }

    private static float[] at(float fx, float fy) {
        return new float[]{fx, fy};
    }

    private void click(int id) {
        h.activity.findViewById(id).performClick();
        // The clock moves 20 ms after each click so work the click posts can run before the next
        // step.
        h.advance(Duration.ofMillis(20));
    }

    /** The added child fragment of the class under parent. */
    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        // Only the parent's child fragment manager is searched, first match wins; a missing page
        // throws an AssertionError naming the class.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void knobDragsAreSentOnceByTheTimerAndEchoed() {
        connect();
        click(R.id.btn_page_vol);
        View page = h.findFragment(VolumeFragment.class).getView();
        View volume = page.findViewById(R.id.layout_vol_1).findViewById(R.id.knob);
        assertTrue(volume.isShown() && volume.getWidth() > 0);

        // Top of the knob, then round to its left: 45 of 270 degrees of 0..40 is 6.
        drag(volume, at(0.5f, 0f), at(0f, 0.5f));
        // The label changes from the drag alone, while no frame has gone out yet.
        assertEquals("6", text(page, R.id.tv_vol_1));
        assertTrue(AppState.getInstance().needVolumeSync);
        // Blank the label: only the refresh on the head unit's echo writes it again.
        ((TextView) page.findViewById(R.id.tv_vol_1)).setText("");
        assertTrue(h.pumpUntil(() -> "6".equals(text(page, R.id.tv_vol_1))));
        // mainVolume is read after the echo has refreshed the label, so it reflects the head
        // unit's reply.
        assertEquals(6, AppState.getInstance().mainVolume);

        // A bass drag (top, then right: 225 of 270 degrees of 0..14 is 11, shown as 11 - 7) goes
        // out on a later tick; by then the volume went out once and its flag is down.
        View bass = page.findViewById(R.id.layout_vol_eq_1).findViewById(R.id.knob);
        drag(bass, at(0.5f, 0f), at(1f, 0.5f));
        assertEquals("4dB", text(page, R.id.tv_vol_eq_1));
        assertTrue(h.pumpUntil(() -> sent(MessageType2.MSG_SETTING_BASS).contains(payload(MessageType2.MSG_SETTING_BASS, 11))));
        // The volume frame counted once, though several ticks ran while the bass frame was
        // awaited, shows the flag is cleared once sent.
        assertEquals(1, sent(MessageType2.MSG_SETTING_VOL).size());
        assertEquals(payload(MessageType2.MSG_SETTING_VOL, 6), sent(MessageType2.MSG_SETTING_VOL).get(0));
        assertFalse(AppState.getInstance().needVolumeSync);
        assertFalse(AppState.getInstance().firstBandChanged);
        // The equalizer keeps the raw step 11, not the 4 shown on the label.
        assertEquals(11, AppState.getInstance().getEqualizer().getFirstBand());
    }

    @Test
    public void eqChartTouchSetsTheBandAndLevelUnderTheFinger() {
        connect();
        // The head unit asks for the app's version, as after connecting; the app answers and sets
        // the chart up for this device type (its bands and gain range).
        h.headUnit.send(CommandBuilder.build(MessageType2.MSG_APP_VER));
        // Waiting for the version answer first means the chart is set up for this device type
        // before the page opens.
        assertTrue(h.pumpUntil(() -> !sent(MessageType2.MSG_APP_VERSION).isEmpty()));
        click(R.id.layout_page_eq);
        EqFragment eq = h.findFragment(EqFragment.class);
        assertFalse(eq.isHidden());
        // The user preset: the chart is shown only for it.
        eq.getView().findViewById(R.id.rd_efx_1).performClick();
        EQSetupFragment setup = child(eq, EQSetupFragment.class);
        LineChart chart = (LineChart) setup.getView().findViewById(R.id.eqChartView_LineChart);
        // efxMode 0 is the user preset chosen by rd_efx_1, and a non-zero width is needed before
        // touch points map to values.
        assertTrue(h.pumpUntil(() -> AppState.getInstance().efxMode == 0 && chart.isShown() && chart.getWidth() > 0));

        float x = chart.getWidth() * 0.3f;
        float y = chart.getHeight() * 0.25f;
        // getValuesByTouchPoint converts the pixel at 30% width and 25% height to chart values on
        // the left axis; rounded, x gives the band index and y the level.
        MPPointD under = chart.getValuesByTouchPoint(x, y, YAxis.AxisDependency.LEFT);
        int band = (int) Math.round(under.x);
        int level = (int) Math.round(under.y);
        // band > 0 keeps the touch off the first point, and a level above 18 shows as a positive
        // dB value on the band label.
        assertTrue(band > 0 && level > 18);
        // Down and up at the same point with no move is a tap.
        drag(chart, at(0.3f, 0.25f), at(0.3f, 0.25f));

        // Gain frame [band, level, kind 0]; the echo selects that band on the page.
        assertTrue(h.pumpUntil(() -> sent(MessageType2.MSG_APP_EQ_USER_40)
                .contains(payload(MessageType2.MSG_APP_EQ_USER_40, band, level, 0))));
        // The band index also picks the child fragment by position, so the band fragments must sit
        // in band order in setup's fragment list.
        View bandView = setup.getChildFragmentManager().getFragments().get(band).getView();
        assertTrue(h.pumpUntil(() -> bandView.findViewById(R.id.layout_track_peq).isSelected()));
        assertEquals(level, AppState.getPlayerState().bandGains[band]);
        // The label shows the level minus 18, so a level of 24 reads "6dB".
        assertEquals((level - 18) + "dB", text(bandView, R.id.tv_ch_gain));
    }

    @Test
    public void stepRowsSendTheirCommandAndShowTheEcho() {
        connect();
        click(R.id.layout_page_efx);
        View efx = child(h.findFragment(AudioSettingFragment.class), EfxFragment.class).getView();
        ViewGroup row3d = (ViewGroup) efx.findViewById(R.id.sbll_efx_3d);
        ViewGroup bass = (ViewGroup) efx.findViewById(R.id.sbll_vol_eq_1);
        assertTrue(row3d.isShown() && bass.isShown());

        // 3D on: sent at once as DSP [26, 1], and the echo lands in AppState.
        row3d.getChildAt(3).performClick();
        assertTrue(h.pumpUntil(() -> sent(MessageType2.MSG_APP_DSP).contains(payload(MessageType2.MSG_APP_DSP, 26, 1))));
        assertTrue(h.pumpUntil(() -> AppState.getInstance().effect3d == 1));
        assertEquals(h.activity.getResources().getStringArray(R.array.on_off)[1],
                ((TextView) row3d.getChildAt(2)).getText().toString());

        // Bass one step: only flagged here, sent once by the timer; its echo refreshes the volume
        // page too, which shows it.
        int before = AppState.getInstance().getEqualizer().getFirstBand();
        // Steps up unless already at 14, the top of the tone range, then down instead: 14 gives 13
        // through child 1.
        int want = before < 14 ? before + 1 : before - 1;
        bass.getChildAt(want > before ? 3 : 1).performClick();
        // The row label comes from the tone array at the new index and shows before any frame is
        // sent.
        assertEquals(h.activity.getResources().getStringArray(R.array.tone)[want],
                ((TextView) bass.getChildAt(2)).getText().toString());
        View volumePage = h.findFragment(VolumeFragment.class).getView();
        // The volume page shows the step minus 7 in dB, so a step of 8 reads "1dB".
        assertTrue(h.pumpUntil(() -> ((want - 7) + "dB").equals(text(volumePage, R.id.tv_vol_eq_1))));
        // Exactly one bass frame, sent by the timer from the flag, with the raw step as its
        // parameter.
        assertEquals(1, sent(MessageType2.MSG_SETTING_BASS).size());
        assertEquals(payload(MessageType2.MSG_SETTING_BASS, want), sent(MessageType2.MSG_SETTING_BASS).get(0));
        assertFalse(AppState.getInstance().firstBandChanged);
    }

    @Test
    public void delayPadDragMovesBalanceAndFade() {
        connect();
        click(R.id.layout_page_general);
        GeneralFragment general = child(h.findFragment(AudioSettingFragment.class), GeneralFragment.class);
        assertFalse(general.isHidden());
        // The pad is the second delay mode.
        general.getView().findViewById(R.id.tv_delay_mode_2).performClick();
        View pad = general.getView().findViewById(R.id.delay_view);
        assertTrue(h.pumpUntil(() -> pad.isShown() && pad.getWidth() > 0));

        // From the front right corner over the middle to the rear left one: balance and fade 0.
        drag(pad, at(1f, 0f), at(0.5f, 0.5f), at(0f, 1f));
        assertTrue(h.pumpUntil(() -> sent(MessageType2.MSG_SETTING_BAL).size() == 1
                && sent(MessageType2.MSG_SETTING_FAD).size() == 1));
        // Both values end at 0 at the rear left corner, and the timer sent each exactly once.
        assertEquals(payload(MessageType2.MSG_SETTING_BAL, 0), sent(MessageType2.MSG_SETTING_BAL).get(0));
        assertEquals(payload(MessageType2.MSG_SETTING_FAD, 0), sent(MessageType2.MSG_SETTING_FAD).get(0));
        assertFalse(AppState.getPlayerState().balanceChanged);
        assertFalse(AppState.getPlayerState().fadeChanged);
        assertEquals(0, AppState.getPlayerState().balance);
        assertEquals(0, AppState.getPlayerState().fade);
        View balance = general.getView().findViewById(R.id.layout_delay_balance);
        assertEquals(0, ((SeekBar) balance.findViewById(R.id.seekbar_balance)).getProgress());
        // The label shows the progress minus 7, so progress 0 reads ": -7".
        assertEquals(h.string(R.string.delay_balance) + ": -7", text(balance, R.id.tv_balance_label));
        View fade = general.getView().findViewById(R.id.layout_delay_fader);
        assertEquals(h.string(R.string.delay_fade) + ": -7", text(fade, R.id.tv_balance_label));
    }
}
