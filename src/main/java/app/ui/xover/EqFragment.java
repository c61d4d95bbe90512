/*
 * Runs the equalizer page: a row of effect radios, a back button and a child EQSetupFragment that
 * holds the bands. Edits reported by the setup fragment through eqListener, or by the style dialog
 * through styleDialogListener, are written into the shared AppState player state. They are then
 * sent over BluetoothController as CommandBuilder commands, with the channel translated through
 * ChannelMap in some modes. After a state change, refreshEq or refreshViews redraws the setup
 * fragment and the radios. The setup fragment is found or created in onCreateView, so setService,
 * setChannel, setSelectedBand, refreshEq and stopService must come after the view exists.
 */
package app.ui.xover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.caltetor.nosio_application.service.BTService;
import com.zcm.zcm_application.R;

import app.dialog.EqController;
import app.dialog.EqLandDialog;
import app.dsp.core.config.EqPresets;
import app.dsp.core.protocol.AppState;
import app.dsp.core.protocol.BluetoothController;
import app.dsp.core.protocol.ChannelMap;
import app.dsp.core.protocol.CommandBuilder;
import app.dsp.core.util.AppLog;

public class EqFragment extends Fragment {
    /**
     * The order sets the effect index: the radio at position i stands for efxMode i, giving nine
     * modes, 0 to 8.
     */
    private static final int[] efxRadioIds = {
            R.id.rd_efx_1, R.id.rd_efx_2, R.id.rd_efx_3,
            R.id.rd_efx_4, R.id.rd_efx_5, R.id.rd_efx_6,
            R.id.rd_efx_7, R.id.rd_efx_8, R.id.rd_efx_9
    };

    private RadioButton[] efxRadios;
    private TextView efxLabel;
    private Button backButton;

    private int channel = 0;
    /**
     * The band that frequency, Q and typed gain edits apply to. It is set by onChannelSelected or
     * setSelectedBand and starts at 0.
     */
    private int selectedBand;

    private NavigationListener navigationListener;
    private EQSetupFragment setupFragment;
    private EqLandDialog styleDialog;

    /**
     * One listener serves both the effect radios and the back button. A radio's position in
     * efxRadioIds becomes efxMode, and the same index picks its text from R.array.eq_efx, so the
     * two orders must match.
     */
    private View.OnClickListener efxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // There is no break after a match, but the radios are distinct views, so at most one
            // of them matches.
            for (int i = 0; i < efxRadios.length; i++) {
                if (v == efxRadios[i]) {
                    AppState.getInstance().efxMode = i;
                    BluetoothController.sendEfxMode();
                    refreshEq();
                }
            }
            if (v == backButton) {
                navigationListener.onBack();
            }
        }
    };

    /**
     * Receives edits from the setup fragment. Gain from the slider carries its own channel, while
     * frequency, Q and typed gain use selectedBand.
     */
    EqListener eqListener = new EqListener() {
        @Override
        public void onBack() {
            navigationListener.onBack();
        }

        @Override
        public void onGainChanged(int channel, int gain) {
            AppLog.log("EQFragment", "onEQLandChange ch: " + channel + "  gain: " + gain);
            int currentMode = AppState.getPlayerState().getMode();

            // these modes store the gain with a +10 offset
            switch (currentMode) {
                case 2:
                case 19:
                case 160:
                case 164:
                case 165:
                case 166:
                case 168:

                    AppState.getPlayerState().bandGains[channel] = gain + 10;
                    break;
                default:
                    AppState.getPlayerState().bandGains[channel] = gain;
                    break;
            }

            currentMode = AppState.getPlayerState().getMode();

            // Picks the device channel. Modes 161, 163, 167 and 169 send band i as
            // ChannelMap.channelMap[i], mode 168 sends channelMapAlt[i], and any other mode sends
            // i itself. For example, in mode 168 a slider gain of 5 is stored as 15 and sent to
            // channelMapAlt[channel].
            switch (currentMode) {
                case 161:
                case 163:
                case 167:
                case 169:

                    BluetoothController.getInstance().send(
                            CommandBuilder.buildGainCommand(ChannelMap.channelMap[channel], AppState.getPlayerState().bandGains[channel])
                    );
                    break;

                case 168:

                    BluetoothController.getInstance().send(
                            CommandBuilder.buildGainCommand(ChannelMap.channelMapAlt[channel], AppState.getPlayerState().bandGains[channel])
                    );
                    break;

                default:
                    BluetoothController.getInstance().send(
                            CommandBuilder.buildGainCommand(channel, AppState.getPlayerState().bandGains[channel])
                    );
                    break;
            }

            // Redraws that band's gain from the value just stored.
            setupFragment.updateBandGain(channel, true);
        }

        // Like Q, the frequency code applies to selectedBand and is sent without channel-map
        // translation.
        @Override
        public void onBandFreqSet(int freqCode) {
            // The code is stored before it is sent, so a later refreshViews shows the new
            // frequency. With 40 bands, a later refreshEq replaces it with the current mode's
            // table value.
            AppState.getPlayerState().bandFreqIndex[selectedBand] = freqCode;
            BluetoothController.getInstance().send(
                    CommandBuilder.buildFreqCommand(selectedBand, AppState.getPlayerState().bandFreqIndex[selectedBand])
            );
        }

        @Override
        public void onQChanged(int progress) {
            // Stored and sent as the raw progress value, with no offset or conversion here.
            AppState.getPlayerState().qValues[selectedBand] = progress;
            BluetoothController.getInstance().send(
                    CommandBuilder.buildQCommand(selectedBand, AppState.getPlayerState().qValues[selectedBand])
            );
        }

        @Override
        public void onChannelSelected(int channel) {
            selectedBand = channel;
        }

        @Override
        public void onEfxSelected(int efxIndex) {
            // Same steps as tapping an effect radio: store the mode, send it, redraw.
            AppState.getInstance().efxMode = efxIndex;
            BluetoothController.sendEfxMode();
            refreshEq();
        }

        @Override
        public void onBandGainSet(int value) {
            // Stored as given, without the +10 offset that onGainChanged applies in some modes.
            // The channel mapping below is the same as in onGainChanged.
            AppState.getPlayerState().bandGains[selectedBand] = value;
            int currentMode = AppState.getPlayerState().getMode();

            switch (currentMode) {
                case 161:
                case 163:
                case 167:
                case 169:

                    BluetoothController.getInstance().send(
                            CommandBuilder.buildGainCommand(ChannelMap.channelMap[selectedBand], AppState.getPlayerState().bandGains[selectedBand])
                    );
                    break;

                case 168:

                    BluetoothController.getInstance().send(
                            CommandBuilder.buildGainCommand(ChannelMap.channelMapAlt[selectedBand], AppState.getPlayerState().bandGains[selectedBand])
                    );
                    break;

                default:

                    BluetoothController.getInstance().send(
                            CommandBuilder.buildGainCommand(selectedBand, AppState.getPlayerState().bandGains[selectedBand])
                    );
                    break;
            }
        }

        @Override
        public void openStyleDialog() {
            showStyleDialog();
        }

        @Override
        public void resetAll() {
            resetEq();
        }
    };

    /**
     * Receives edits from the style dialog. Unlike eqListener, its gain callback adds 10 in every
     * mode, not only in the listed ones.
     */
    private EqController styleDialogListener = new EqController() {

        @Override
        public void onGainChanged(int channel, int gain) {
            AppLog.log("EQFragment", "onEQLandChange ch: " + channel + "  gain: " + gain);
            AppState.getPlayerState().bandGains[channel] = gain + 10;
            int currentMode = AppState.getPlayerState().getMode();

            switch (currentMode) {
                case 161:
                case 163:
                case 167:
                case 169:
                    BluetoothController.getInstance().send(
                            CommandBuilder.buildGainCommand(ChannelMap.channelMap[channel], AppState.getPlayerState().bandGains[channel])
                    );
                    break;

                case 168:
                    BluetoothController.getInstance().send(
                            CommandBuilder.buildGainCommand(ChannelMap.channelMapAlt[channel], AppState.getPlayerState().bandGains[channel])
                    );
                    break;

                default:
                    BluetoothController.getInstance().send(
                            CommandBuilder.buildGainCommand(channel, AppState.getPlayerState().bandGains[channel])
                    );
                    break;
            }

            setupFragment.updateBandGain(channel, true);
        }

        @Override
        public void onReset() {
            // Reloads the dialog only while it is visible; a dialog that is not visible is left as
            // it is.
            resetEq();
            if (styleDialog.isVisible()) {
                styleDialog.reloadValues();
            }
        }

        @Override
        public void onEfxModeChanged() {
            // Sends whatever efxMode is already stored in AppState; this callback does not set the
            // mode itself.
            BluetoothController.sendEfxMode();
            refreshEq();
        }
    };

    public EqFragment() {
    }

    /**
     * Needs the view to exist, because setupFragment is assigned in initViews. After the service
     * is bound, band 0 is selected.
     */
    public void setService(BTService service) {
        setupFragment.onServiceBound(service);
        setChannel(0);
    }

    public void setNavigationListener(NavigationListener listener) {
        navigationListener = listener;
    }

    public void setChannel(int channel) {
        this.channel = channel;
        setupFragment.onBandChanged(channel);
    }


    /**
     * Frequency tables are swapped only when EqPresets.bandCount is 40. With any other count,
     * bandFreqIndex keeps its values and only the views are redrawn. Each mode group reads its own
     * EqPresets table, and any mode not listed gets freqIndexes40.
     */
    public void refreshEq() {
        // Each frequency table is read at index i, so every table needs at least bandCount
        // entries.
        for (int i = 0; i < EqPresets.bandCount; i++) {

            if (EqPresets.bandCount == 40) {
                // pick the frequency table for the current mode
                switch (AppState.getPlayerState().getMode()) {
                    case 2:
                    case 19:
                        AppState.getPlayerState().bandFreqIndex[i] = EqPresets.freqIndexes30[i];
                        break;

                    case 4:
                    case 12:
                    case 162:
                        AppState.getPlayerState().bandFreqIndex[i] = EqPresets.freqIndexes32[i];
                        break;

                    case 160:
                    case 164:
                    case 165:
                    case 166:
                        AppState.getPlayerState().bandFreqIndex[i] = EqPresets.freqIndexes28A[i];
                        break;

                    case 161:
                    case 163:
                    case 167:
                    case 169:
                        AppState.getPlayerState().bandFreqIndex[i] = EqPresets.freqIndexes28B[i];
                        break;

                    case 168:
                        AppState.getPlayerState().bandFreqIndex[i] = EqPresets.freqIndexes14[i];
                        break;

                    default:
                        AppState.getPlayerState().bandFreqIndex[i] = EqPresets.freqIndexes40[i];
                        break;
                }
            }

        }
        // The views are redrawn after the loop, whether or not any tables were swapped.
        setupFragment.refreshAll();
        updateEfxViews();
    }

    /**
     * Redraws from the current state without touching bandFreqIndex.
     */
    public void refreshViews() {
        updateEfxViews();
        setupFragment.refreshAll();
    }

    public void setSelectedBand(int band) {
        selectedBand = band;
        setupFragment.scrollToBand(band);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eq, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        efxRadios = new RadioButton[efxRadioIds.length];
        for (int i = 0; i < efxRadios.length; i++) {
            efxRadios[i] = (RadioButton) view.findViewById(efxRadioIds[i]);
            // Each radio takes its text from the string array at the same index, so the array
            // needs at least nine entries.
            efxRadios[i].setText(getResources().getStringArray(R.array.eq_efx)[i]);
            efxRadios[i].setOnClickListener(efxClickListener);
        }

        backButton = (Button) view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(efxClickListener);

        efxLabel = (TextView) view.findViewById(R.id.tv_chart_eq_efx);

        // The setup fragment that the child manager still holds, when only the view is recreated,
        // is reused; else a new one is added. Either way it gets the action listener before the
        // transaction runs.
        setupFragment = (EQSetupFragment) getChildFragmentManager().findFragmentById(R.id.layout_eq_setup);
        if (setupFragment == null) {
            setupFragment = new EQSetupFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.layout_eq_setup, setupFragment);
            transaction.commit();
        }
        setupFragment.setActionListener(eqListener);
    }

    /**
     * Exactly one radio ends up checked: the one at efxMode. Index 0 hides the label, and any
     * other index shows that entry's name.
     */
    private void updateEfxViews() {
        for (int i = 0; i < efxRadios.length; i++) {
            if (i == AppState.getInstance().efxMode) {
                efxRadios[i].setChecked(true);
            } else {
                efxRadios[i].setChecked(false);
            }
        }

        if (AppState.getInstance().efxMode == 0) {
            efxLabel.setVisibility(View.GONE);
        } else {
            efxLabel.setText(getResources().getStringArray(R.array.eq_efx)[AppState.getInstance().efxMode]);
            efxLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Dropped together with the view, so setNavigationListener must be called again when the
        // view is recreated.
        navigationListener = null;
        super.onDestroyView();
    }

    private void resetEq() {
        for (int i = 0; i < EqPresets.bandCount; i++) {
            // Every band is set to gain 18 and Q 5. The reset command is sent once, after the loop
            // ends.
            AppState.getPlayerState().bandGains[i] = 18;
            AppState.getPlayerState().qValues[i] = 5;
            refreshEq();
        }
        BluetoothController.getInstance().send(CommandBuilder.buildResetCommand());
    }

    private void showStyleDialog() {
        // Created once and then reused, so it keeps the listener set here.
        if (styleDialog == null) {
            styleDialog = new EqLandDialog();
            styleDialog.setListener(styleDialogListener);
        }

        // Shown only when it is not already added, so repeated taps do not add the same dialog
        // twice.
        if (!styleDialog.isAdded()) {
            styleDialog.show(getParentFragmentManager(), "dialog_style");
        }
    }

    public void stopService() {
        // Needs setupFragment, so it works only after onCreateView.
        setupFragment.initChart();
    }
}
