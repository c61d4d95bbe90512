/*
 * Shows the radio tuner state and turns taps into either shared-state changes or immediate seek
 * commands. Band and preset taps only edit the shared PlayerState and raise a sync flag for
 * another component to act on. Seek taps go straight to BluetoothController. The display is read
 * fresh from PlayerState on each refresh: once while the views are bound, and afterwards whenever
 * the owner calls it.
 */
package app.ui.xover;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zcm.zcm_application.R;

import app.dsp.core.protocol.AppState;
import app.dsp.core.protocol.BluetoothController;
import app.dsp.core.protocol.ChannelMap;
import app.dsp.core.protocol.CommandBuilder;
import app.dsp.core.ui.RadioActionListener;

/**
 * Radio tuner page: band, frequency and the six presets from AppState's player state. A band or
 * preset tap is stored in AppState and flagged for MainActivity's timer, which sends it; seek taps
 * send their command at once. The screen changes only when refresh() is called, after the head
 * unit has confirmed.
 */
public class RadioFragment extends Fragment {
    /** Bands 0 to 2 are FM, tuned in 10 kHz steps; bands 3 and 4 are AM, tuned in kHz. */
    private static final String[] BAND_NAMES = {"FM1", "FM2", "FM3", "AM1", "AM2"};
    /**
     * Must equal the number of FM entries at the front of BAND_NAMES, since refresh chooses the
     * format by comparing the band against it.
     */
    private static final int FM_BAND_COUNT = 3;

    /**
     * The order fixes preset numbering: button i selects channel i, counted from 0.
     */
    private static final int[] presetIds = {
            R.id.btn_radio_p1, R.id.btn_radio_p2, R.id.btn_radio_p3,
            R.id.btn_radio_p4, R.id.btn_radio_p5, R.id.btn_radio_p6};

    /**
     * Package-private and fetched once when the fragment is constructed.
     */
    BluetoothController radioController = BluetoothController.getInstance();

    private TextView bandText;
    private TextView freqText;
    private TextView unitText;
    private Button bandButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton settingButton;
    private Button[] presetButtons;
    /**
     * The preset text colour taken from the layout, so that presets which are no longer selected
     * can return to it.
     */
    private int presetTextColor;

    private RadioActionListener listener;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The state object is shared, so changes made here are seen by refresh and by whoever
            // handles the sync flags.
            AppState.PlayerState state = AppState.getPlayerState();
            if (v == bandButton) {
                // Cycles through the five bands, so AM2 (4) wraps to FM1 (0). The label waits for
                // refresh.
                state.band = (state.band + 1) % BAND_NAMES.length;
                // Only a flag is set; no frame is built here.
                AppState.getInstance().needBandSync = true;
            } else if (v == prevButton) {
                // Seeks skip the flag mechanism and go out at once; AppState is not touched here.
                sendCommand(CommandBuilder.build(ChannelMap.MessageType2.MSG_RADIO_SEEK_DOWN, null));
            } else if (v == nextButton) {
                sendCommand(CommandBuilder.build(ChannelMap.MessageType2.MSG_RADIO_SEEK_UP, null));
            } else if (v == settingButton) {
                // Relies on setListener having been called.
                listener.onRadioSettings();
            } else {
                // No break: all six buttons are compared, and at most one can equal v.
                for (int i = 0; i < presetButtons.length; i++) {
                    if (v == presetButtons[i]) {
                        // Stores the 0-based preset index, so P3 stores 2.
                        state.channel = i;
                        AppState.getInstance().needChannelSync = true;
                    }
                }
            }
        }
    };

    public RadioFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radio, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        bandText = (TextView) view.findViewById(R.id.tv_radio_band);
        freqText = (TextView) view.findViewById(R.id.tv_radio_freq);
        unitText = (TextView) view.findViewById(R.id.tv_radio_unit);
        bandButton = (Button) view.findViewById(R.id.btn_radio_band);
        bandButton.setOnClickListener(clickListener);
        prevButton = (ImageButton) view.findViewById(R.id.ib_radio_prev);
        prevButton.setOnClickListener(clickListener);
        nextButton = (ImageButton) view.findViewById(R.id.ib_radio_next);
        nextButton.setOnClickListener(clickListener);
        settingButton = (ImageButton) view.findViewById(R.id.btn_radio_setting);
        settingButton.setOnClickListener(clickListener);
        presetButtons = new Button[presetIds.length];
        for (int i = 0; i < presetIds.length; i++) {
            presetButtons[i] = (Button) view.findViewById(presetIds[i]);
            presetButtons[i].setOnClickListener(clickListener);
        }
        // Read before refresh, which may turn one preset yellow.
        presetTextColor = presetButtons[0].getCurrentTextColor();
        // Fills the new views at once from the current state.
        refresh();
    }

    /**
     * Shows band, frequency and preset from AppState. Needs the views, so it must not run before
     * onCreateView. A band outside BAND_NAMES shows as FM1.
     */
    public void refresh() {
        AppState.PlayerState state = AppState.getPlayerState();
        // An out-of-range band also gets the MHz format, since band 0 is FM.
        int band = (state.band >= 0 && state.band < BAND_NAMES.length) ? state.band : 0;
        bandText.setText(BAND_NAMES[band]);
        if (band < FM_BAND_COUNT) {
            // For example, 8750 shows as 87.50 MHz.
            freqText.setText(String.format("%d.%02d", state.frequency / 100, state.frequency % 100));
            unitText.setText("MHz");
        } else {
            // The AM frequency is shown as the raw number, for example 1008.
            freqText.setText(String.valueOf(state.frequency));
            unitText.setText("kHz");
        }
        for (int i = 0; i < presetButtons.length; i++) {
            // A channel outside 0 to 5, such as -1, leaves every preset unselected and in the
            // normal colour.
            boolean current = i == state.channel;
            presetButtons[i].setSelected(current);
            presetButtons[i].setTextColor(current ? Color.YELLOW : presetTextColor);
        }
    }

    public void setListener(RadioActionListener l) {
        listener = l;
    }

    /**
     * Passes the frame through unchanged; a missing link is left to the controller.
     */
    public void sendCommand(byte[] command) {
        radioController.send(command);
    }
}
