/*
 * Shows and edits per-channel delay, gain, listening position, delay unit, car size and
 * balance/fade for up to eight output channels. Shared values live in AppState.getPlayerState(),
 * and each change is sent over BluetoothController as a command built by CommandBuilder. Views are
 * looked up once in initViews, called from onCreateView; refreshAll then rebuilds every view from
 * the shared state, so it must run after the view exists and after setBtService, because it reads
 * router and linked-channel values from the service. User input arrives through anonymous listener
 * fields for channel cards, buttons and tabs, seek bars, stepper rows and the DelayView surface,
 * and most of them write AppState, send a command and redraw the affected views. A lazily created
 * setting dialog edits delay or gain for currentTrack, a list dialog picks position, unit or size
 * according to dialogMode, and a message dialog confirms a delay reset.
 */
package app.ui.xover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.GeneralSettingDialog;
import app.dialog.DelayController;
import app.dialog.ListViewDialog;
import app.dialog.ListCallback;
import app.dialog.MessageDialogFragment;
import app.dialog.MessageCallback;
import app.dsp.core.protocol.AppState;
import app.dsp.core.protocol.BluetoothController;
import app.dsp.core.protocol.CommandBuilder;
import app.dsp.core.config.EqPresets;
import app.dsp.core.config.ProtocolIds;
import app.dsp.core.util.FrequencyUtils;
import app.dsp.core.util.AppLog;

import com.caltetor.nosio_application.service.BTService;
import com.caltetor.nosio_application.service.ConnectionUtils;
import com.caltetor.nosio_application.view.DelayView;
import com.caltetor.nosio_application.view.DelayViewListener;
import com.caltetor.nosio_application.view.StepBtnLinerLayout;
import com.zcm.zcm_application.R;

import java.math.BigDecimal;

public class GeneralFragment extends Fragment {
    /**
     * Container ids for the eight child ChannelFragments, in channel order; index i here must
     * match channelFragments[i] and the channel number passed to new ChannelFragment(i).
     */
    private static final int[] channelLayoutIds = {
            R.id.layout_ch_1, R.id.layout_ch_2, R.id.layout_ch_3, R.id.layout_ch_4,
            R.id.layout_ch_5, R.id.layout_ch_6, R.id.layout_ch_7, R.id.layout_ch_8
    };
    /**
     * Row layouts for the eight tracks, indexed like channelLayoutIds; initViews hides the rows at
     * and beyond EqPresets.channelCount, and selectDelayMode toggles index 4 separately.
     */
    private static final int[] trackLayoutIds = {
            R.id.layout_track_1, R.id.layout_track_2, R.id.layout_track_3, R.id.layout_track_4,
            R.id.layout_track_5, R.id.layout_track_6, R.id.layout_track_7, R.id.layout_track_8
    };
    /**
     * Order matters: the position of a tab in this array is the delayUnit value stored in AppState
     * and sent with unitCommand, so reordering changes which unit each tab selects.
     */
    private static final int[] unitTextIds = {R.id.tv_delay_unit_mm, R.id.tv_delay_unit_ms, R.id.tv_delay_unit_inch};
    /**
     * Tab labels for the two delay modes; index 0 and 1 are the values modeIndex can take.
     */
    private static final int[] modeTextIds = {R.id.tv_delay_mode_1, R.id.tv_delay_mode_2};
    private static final int[] modeLayoutIds = {R.id.layout_delay_mode_1, R.id.layout_delay_mode_2};
    /**
     * Indexed by AppState size, with the same indices as the R.array.delay_size entries shown on
     * sizeButton, so size must stay within 0..2.
     */
    private static final int[] carPicIds = {R.drawable.pic_car_small, R.drawable.pic_car_medium, R.drawable.pic_car_large};
    /**
     * Index 0 is the balance control and index 1 the fader control; every balance* array below
     * uses the same two indices.
     */
    private static final int[] balanceLayoutIds = {R.id.layout_delay_balance, R.id.layout_delay_fader};

    /**
     * Null until setBtService is called; the gain dialog, updateChannelRouter, onGainChanged and
     * the linked-channel lookup all dereference it.
     */
    private BTService btService;
    private ListViewDialog listDialog;
    private GeneralSettingDialog settingDialog;
    private MessageDialogFragment messageDialog;
    /**
     * Text above each seek bar showing the centred value, filled by the range switch in
     * updateBalanceViews, seekBarListener and onRateChanged.
     */
    private TextView[] balanceLabels;
    private LinearLayout modeTabLayout;
    private LinearLayout[] modeLayouts;
    private LinearLayout[] channelLayouts;
    private LinearLayout[] trackLayouts;
    private TextView[] unitTextViews;
    private TextView[] modeTextViews;
    private LinearLayout topLayout;
    private LinearLayout sblLayout;
    private LinearLayout defaultLayout;
    private Button positionButton;
    private Button unitButton;
    private Button sizeButton;
    private Button resetButton;
    private Button flaResetButton;
    private LinearLayout[] balanceLayouts;
    private SeekBar[] balanceSeekBars;
    private TextView[] balanceValues;
    /**
     * End labels of each balance row, set to the negative and positive half of the range in
     * refreshAll, for example -15 and +15 when the range is 30.
     */
    private TextView[] balanceLeftLabels;
    private TextView[] balanceRightLabels;
    private ChannelFragment[] channelFragments;
    private ImageView carImage;
    private DelayView delayView;
    private LinearLayout delayViewLayout;
    private StepBtnLinerLayout positionLayout;
    /**
     * Stepper rows for channels 1 to 5; valueChangeListener maps them to delay indices 0 to 4 by
     * view id.
     */
    private StepBtnLinerLayout ch1Layout;
    private StepBtnLinerLayout ch2Layout;
    private StepBtnLinerLayout ch3Layout;
    private StepBtnLinerLayout ch4Layout;
    private StepBtnLinerLayout ch5Layout;

    /**
     * Index into channelFragments, delays, R.array.track_title and ProtocolIds.gainIds.
     */
    private int currentTrack = 0;
    /**
     * Selected delay mode, 0 or 1; it starts at 0 from the field default, and updateModeLayouts
     * selects the tab and layout whose index equals it.
     */
    private int modeIndex;
    /**
     * Tells listListener what the list dialog is for: 0 for position, 1 for delay unit, 2 for car
     * size; showListDialog sets it before the dialog is shown.
     */
    private int dialogMode;

    /**
     * Sends a single reset command; it is reached only from messageListener after the user
     * confirms the message dialog opened with index 0.
     */
    private void resetDelays() {
        BluetoothController.getInstance().send(CommandBuilder.resetDelaysCommand());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must be called before refreshAll, before any gain click and before channel selection while
     * connected, since those paths read values from the service.
     */
    public void setBtService(BTService btService) {
        this.btService = btService;
    }

    /**
     * Runs once per created view from onCreateView; listener fields are instance initializers, so
     * they already exist when they are registered here even though they are declared further down.
     */
    private void initViews(View rootView) {
        trackLayouts = new LinearLayout[8];
        channelLayouts = new LinearLayout[8];
        channelFragments = new ChannelFragment[8];
        // Looks up all eight rows and builds all eight child fragments even when fewer channels
        // are in use, so the fixed-size arrays can be indexed safely by any channel number below
        // eight.
        for (int i = 0; i < 8; i++) {
            trackLayouts[i] = rootView.findViewById(trackLayoutIds[i]);
            channelLayouts[i] = rootView.findViewById(channelLayoutIds[i]);
            channelFragments[i] = new ChannelFragment(i);
            channelFragments[i].setChannelListener(channelListener);
        }
        // The child fragment manager is used so the channel cards belong to this fragment's
        // lifecycle; commit schedules the adds, and they are not run immediately.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < 8; i++) {
            transaction.add(channelLayoutIds[i], channelFragments[i]);
        }
        transaction.commit();
        // Tracks beyond EqPresets.channelCount are GONE (8). channelCount must not exceed 8,
        // because updateChannelStates and refreshAll index the 8-element arrays up to
        // channelCount.
        for (int i = EqPresets.channelCount; i < 8; i++) {
            trackLayouts[i].setVisibility(View.GONE);
        }

        this.resetButton = (Button) rootView.findViewById(R.id.btn_delay_reset);
        this.resetButton.setOnClickListener(clickListener);
        flaResetButton = rootView.findViewById(R.id.btn_fla_reset);
        flaResetButton.setOnClickListener(clickListener);

        // Each unit tab shares clickListener, which finds the tab by identity and writes its index
        // as the new unit.
        unitTextViews = new TextView[3];
        for (int i = 0; i < 3; i++) {
            unitTextViews[i] = rootView.findViewById(unitTextIds[i]);
            unitTextViews[i].setOnClickListener(clickListener);
        }
        // Marks the stored unit's tab as selected at creation, before any refreshAll.
        selectUnitTab(AppState.getPlayerState().delayUnit);
        modeTabLayout = rootView.findViewById(R.id.layout_delay_mode_tab);
        modeTextViews = new TextView[2];
        modeLayouts = new LinearLayout[2];
        for (int i = 0; i < 2; i++) {
            modeTextViews[i] = rootView.findViewById(modeTextIds[i]);
            modeTextViews[i].setOnClickListener(clickListener);
            modeLayouts[i] = rootView.findViewById(modeLayoutIds[i]);
        }
        topLayout = rootView.findViewById(R.id.layout_delay_top);
        sblLayout = rootView.findViewById(R.id.layout_delay_sbll);
        defaultLayout = rootView.findViewById(R.id.layout_delay_default);
        this.positionButton = (Button) rootView.findViewById(R.id.btn_delay_position);
        this.positionButton.setOnClickListener(clickListener);
        this.unitButton = (Button) rootView.findViewById(R.id.btn_delay_unit);
        this.unitButton.setOnClickListener(clickListener);
        this.sizeButton = (Button) rootView.findViewById(R.id.btn_delay_size);
        this.sizeButton.setOnClickListener(clickListener);
        // Both balance rows use the same inner ids, so each view is looked up inside its own row
        // layout to pick the right copy.
        balanceLayouts = new LinearLayout[2];
        balanceLabels = new TextView[2];
        balanceSeekBars = new SeekBar[2];
        balanceValues = new TextView[2];
        balanceLeftLabels = new TextView[2];
        balanceRightLabels = new TextView[2];
        for (int i = 0; i < 2; i++) {
            balanceLayouts[i] = (LinearLayout) rootView.findViewById(balanceLayoutIds[i]);
            balanceLabels[i] = balanceLayouts[i].findViewById(R.id.tv_balance_label);
            balanceSeekBars[i] = balanceLayouts[i].findViewById(R.id.seekbar_balance);
            balanceSeekBars[i].setOnSeekBarChangeListener(seekBarListener);
            balanceValues[i] = balanceLayouts[i].findViewById(R.id.tv_balance_value);
            balanceLeftLabels[i] = balanceLayouts[i].findViewById(R.id.tv_delay_balance_label_l);
            balanceRightLabels[i] = balanceLayouts[i].findViewById(R.id.tv_delay_balance_label_r);
        }
        carImage = (ImageView) rootView.findViewById(R.id.iv_carpic);
        // The listener is attached before any rate is set, so onViewCreated in delayViewListener
        // can push the current balance and fade once the view is ready.
        delayView = (DelayView) rootView.findViewById(R.id.delay_view);
        delayView.setDelayViewListener(this.delayViewListener);

        delayView.setWidthReal(1.5f);
        delayView.setHeightReal(1.7f);

        delayViewLayout = (LinearLayout) rootView.findViewById(R.id.layout_delay_view);

        positionLayout = rootView.findViewById(R.id.sbll_delay_position);
        ch1Layout = rootView.findViewById(R.id.sbll_delay_ch1);
        ch2Layout = rootView.findViewById(R.id.sbll_delay_ch2);
        ch3Layout = rootView.findViewById(R.id.sbll_delay_ch3);
        ch4Layout = rootView.findViewById(R.id.sbll_delay_ch4);
        ch5Layout = rootView.findViewById(R.id.sbll_delay_ch5);
        // One shared listener serves all six stepper rows and tells them apart by view id.
        positionLayout.setOnValueChangeListener(valueChangeListener);
        ch1Layout.setOnValueChangeListener(valueChangeListener);
        ch2Layout.setOnValueChangeListener(valueChangeListener);
        ch3Layout.setOnValueChangeListener(valueChangeListener);
        ch4Layout.setOnValueChangeListener(valueChangeListener);
        ch5Layout.setOnValueChangeListener(valueChangeListener);

        // Applies the initial modeIndex to the tabs, the top and stepper layouts and the car image
        // versus DelayView choice.
        updateModeLayouts();
    }

    /**
     * This assumes settingDialog exists, so call showDelayDialogIfNeeded first. One dialog serves:
     * mode 2 edits delay and mode 0 edits gain, both for currentTrack.
     */
    private void showDelayDialog() {
        settingDialog.setMode(2);
        settingDialog.setTitles(getResources().getString(R.string.delay_title), getResources().getStringArray(R.array.track_title)[currentTrack]);
        settingDialog.setDelayValue(AppState.getPlayerState().delays[currentTrack]);
    }

    /**
     * Creates the setting dialog at most once and keeps it for reuse; the isAdded check stops a
     * second show while it is already on screen, which would otherwise add the same fragment
     * twice.
     */
    private void showDelayDialogIfNeeded() {
        if (settingDialog == null) {
            settingDialog = new GeneralSettingDialog();
            settingDialog.setCallback(delayController);
        }
        if (!settingDialog.isAdded()) {
            settingDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    /**
     * Reads the current gain from the service's value table rather than AppState. Levels above 40
     * are shifted down by 40, so a level of 45 is shown as 5 while 40 and below are shown
     * unchanged.
     */
    private void showGainDialog() {
        settingDialog.setMode(0);
        settingDialog.setTitles(getResources().getString(R.string.gain_title), getResources().getStringArray(R.array.track_title)[currentTrack]);
        int val = FrequencyUtils.toLevel(btService.getValue(ProtocolIds.gainIds[currentTrack]));
        if (val > 40) {
            val -= 40;
        }
        settingDialog.setGainValue(val);
    }

    /**
     * dialogMode is stored first because listListener reads it to decide which items to add and
     * what a selection changes.
     */
    private void showListDialog(int mode) {
        dialogMode = mode;
        if (listDialog == null) {
            listDialog = new ListViewDialog();
            listDialog.setListener(listListener);
        }
        if (!listDialog.isAdded()) {
            listDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    /**
     * Clearing the field makes the next showListDialog build a new dialog and attach listListener
     * again.
     */
    private void dismissListDialog() {
        if (listDialog != null) {
            listDialog.dismiss();
            listDialog = null;
        }
    }

    private void dismissMessageDialog() {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    /**
     * The dialog is not cancelable, so it is closed through messageListener, which dismisses it.
     * Index and message are applied after show on every call, so a reused dialog also gets the new
     * text; messageListener treats index 0 with OK as a delay reset.
     */
    private void showMessageDialog(int selected, String message) {
        if (messageDialog == null) {
            messageDialog = new MessageDialogFragment();
            messageDialog.setListener(messageListener);
            messageDialog.setCancelable(false);
        }
        if (!messageDialog.isAdded()) {
            messageDialog.show(getFragmentManager(), "message_dialog");
        }
        messageDialog.setSelectedIndex(selected);
        messageDialog.setMessage(message);
    }

    /**
     * Besides storing the mode, sets the visibility of track row 4: mode 0 hides it but keeps its
     * space when the player mode is 161 or 163 and shows it otherwise, while mode 1 removes it
     * from the layout with GONE.
     */
    public void selectDelayMode(int mode) {
        this.modeIndex = mode;
        if (modeIndex == 0) {
            int eqMode = AppState.getPlayerState().getMode();
            if (eqMode == 161 || eqMode == 163) {
                trackLayouts[4].setVisibility(View.INVISIBLE);
            } else {
                trackLayouts[4].setVisibility(View.VISIBLE);
            }
        } else {
            trackLayouts[4].setVisibility(View.GONE);
        }
        updateModeLayouts();
    }

    /**
     * Selects exactly the tab whose index equals unit; an out-of-range unit leaves all three tabs
     * unselected.
     */
    private void selectUnitTab(int unit) {
        for (int i = 0; i < 3; i++) {
            if (i == unit) {
                this.unitTextViews[i].setSelected(true);
            } else {
                this.unitTextViews[i].setSelected(false);
            }
        }
    }

    /**
     * Used by the stepper rows. A manual channel delay first forces the position back to 0,
     * sending the position command and updating the position stepper, and only then stores and
     * sends the new delay. For example, with position 2 and a new value of 30 on channel 1, two
     * commands go out: position 0, then a delay of 30 for channel 1.
     */
    private void setChannelDelay(int channel, int value) {
        if (AppState.getPlayerState().position != 0) {
            AppState.getPlayerState().position = 0;
            BluetoothController.getInstance().send(CommandBuilder.positionCommand(AppState.getPlayerState().position));
            positionLayout.setValue(AppState.getPlayerState().position);
        }
        AppState.getPlayerState().delays[channel] = value;
        BluetoothController.getInstance().send(CommandBuilder.channelDelayCommand(channel, AppState.getPlayerState().delays[channel]));
    }

    /**
     * Mode 0 shows the car picture and the first five channel cards; any other mode shows the
     * DelayView instead. INVISIBLE keeps the hidden views' space, so the layout does not shift
     * when switching.
     */
    private void updateViewMode(int modeIndex) {
        if (modeIndex == 0) {
            carImage.setVisibility(View.VISIBLE);
            delayViewLayout.setVisibility(View.INVISIBLE);
            for (int i = 0; i < 5; i++) {
                channelLayouts[i].setVisibility(View.VISIBLE);
            }
            return;
        }
        carImage.setVisibility(View.INVISIBLE);
        delayViewLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < 5; i++) {
            channelLayouts[i].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pushes stored balance and fade into the seek bars, then labels them relative to the centre
     * of the current range. With range 14 and balance 10 the label reads 3; with range 62 and fade
     * 31 it reads 0. Ranges other than 14, 30 and 62 leave the labels as they were.
     */
    private void updateBalanceViews() {
        updateDelayView();
        balanceSeekBars[0].setProgress(AppState.getPlayerState().balance);
        balanceSeekBars[1].setProgress(AppState.getPlayerState().fade);
        switch (AppState.getPlayerState().range){
            case 14:
                balanceLabels[0].setText(String.format("%s: %d", getResources().getString(R.string.delay_balance), AppState.getPlayerState().balance - 7) );
                balanceLabels[1].setText(String.format("%s: %d", getResources().getString(R.string.delay_fade), AppState.getPlayerState().fade - 7) );
                break;
            case 30:
                balanceLabels[0].setText(String.format("%s: %d", getResources().getString(R.string.delay_balance), AppState.getPlayerState().balance - 15) );
                balanceLabels[1].setText(String.format("%s: %d", getResources().getString(R.string.delay_fade), AppState.getPlayerState().fade - 15) );
                break;
            case 62:
                balanceLabels[0].setText(String.format("%s: %d", getResources().getString(R.string.delay_balance), AppState.getPlayerState().balance - 31) );
                balanceLabels[1].setText(String.format("%s: %d", getResources().getString(R.string.delay_fade), AppState.getPlayerState().fade - 31) );
                break;
        }
    }

    /**
     * Both the picture and the button text are indexed by the stored size, so both arrays need an
     * entry for every size value.
     */
    private void updateSizeView() {
        carImage.setImageResource(carPicIds[AppState.getPlayerState().size]);
        sizeButton.setText(getResources().getStringArray(R.array.delay_size)[AppState.getPlayerState().size]);
    }

    /**
     * Selects the tab and shows the layout matching modeIndex and hides the other. The stepper
     * layout replaces the top and default layouts only in mode 0 when the player mode is 168.
     */
    private void updateModeLayouts() {
        int i = 0;
        while (true) {
            if (i >= 2) {
                break;
            } else if (i == modeIndex) {
                this.modeTextViews[i].setSelected(true);
                modeLayouts[i].setVisibility(View.VISIBLE);
                i++;
            } else {
                this.modeTextViews[i].setSelected(false);
                modeLayouts[i].setVisibility(View.INVISIBLE);
                i++;
            }
        }
        if (modeIndex == 0 && AppState.getPlayerState().getMode() == 168) {
            topLayout.setVisibility(View.GONE);
            sblLayout.setVisibility(View.VISIBLE);
            defaultLayout.setVisibility(View.INVISIBLE);
        } else {
            topLayout.setVisibility(View.VISIBLE);
            sblLayout.setVisibility(View.INVISIBLE);
            defaultLayout.setVisibility(View.VISIBLE);
        }
        updateViewMode(modeIndex);
    }

    private void updatePositionText() {
        // The stored position indexes R.array.delay_position directly, so it must be a valid index
        // into that array.
        this.positionButton.setText(getResources().getStringArray(R.array.delay_position)[AppState.getPlayerState().position]);
        switch (AppState.getPlayerState().position) {
            case 0:
                break;
            default:
                break;
        }
    }

    private void updateUnitText() {
        this.unitButton.setText(getResources().getStringArray(R.array.delay_unit)[AppState.getPlayerState().delayUnit]);
    }

    /**
     * Turns stored balance and fade into 0..1 rates for the DelayView. Fade is measured from the
     * opposite end (range minus fade), so a larger fade moves the point the other way on the Y
     * axis.
     */
    private void updateDelayView() {
        float rateX = (float) (AppState.getPlayerState().balance / AppState.getPlayerState().rangeReal);
        float rateY = (float) ((AppState.getPlayerState().range-AppState.getPlayerState().fade) / AppState.getPlayerState().rangeReal);
        AppLog.log("GeneralFragment", "updateDelayViewInRate rateX: " + rateX + " rateY: " + rateY);
        delayView.setRate(rateX, rateY);
    }

    /**
     * Passes the stored delay together with the current unit index to the channel card.
     */
    private void updateChannelView(int index) {
        this.channelFragments[index].setDelay(AppState.getPlayerState().delays[index], AppState.getPlayerState().delayUnit);
    }

    /**
     * Clears the highlight on every active channel, then highlights currentTrack. While connected,
     * the service may report a linked channel, which is highlighted too; -1 means none.
     */
    private void updateChannelStates() {
        for (int i = 0; i < EqPresets.channelCount; i++) {
            this.channelFragments[i].setChannelSelected(false);
        }
        this.channelFragments[this.currentTrack].setChannelSelected(true);
        if (ConnectionUtils.isConnected()) {
            int linkedChannel = btService.findLinkedChannel(this.currentTrack);
            if (linkedChannel != -1) {
                this.channelFragments[linkedChannel].setChannelSelected(true);
            }
        }
    }

    /**
     * The router value comes from the service's parameter table for this channel and is handed to
     * the card unchanged.
     */
    private void updateChannelRouter(int channel) {
        int router = btService.getValue(ProtocolIds.routerIds[channel]);
        this.channelFragments[channel].setRouter(router);
    }

    /**
     * Every card action first records the card as currentTrack and refreshes the highlight, so the
     * dialogs and DelayController callbacks that follow act on that track.
     */
    ChannelSettingsListener channelListener = new ChannelSettingsListener() {
        @Override
        public void onDelayClick(int track) {
            currentTrack = track;
            updateChannelStates();
            // This must run before showDelayDialog, which dereferences settingDialog.
            showDelayDialogIfNeeded();
            showDelayDialog();
        }

        @Override
        public void onPhaseToggled(int track, boolean phase) {
            currentTrack = track;
            updateChannelStates();
        }

        // The same setting dialog is reused, and showGainDialog switches it to gain mode for this
        // track.
        @Override
        public void onGainClick(int track) {
            currentTrack = track;
            updateChannelStates();
            showDelayDialogIfNeeded();
            showGainDialog();
        }

        @Override
        public void onRouterClick(int track) {
        }
    };

    /**
     * Finds the source view by identity. Buttons open dialogs, mode tabs switch the delay mode,
     * and unit tabs store, send and redisplay the unit for the first five channels.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == resetButton) {
                delayView.setCenter(delayView.getCenterX(), delayView.getCenterY());

            } else if (v == flaResetButton) {
                // Index 0 ties this confirmation to the reset branch in messageListener.
                showMessageDialog(0, getResources().getString(R.string.fla_reset));
            } else {
                if (v == positionButton) {
                    // The argument becomes dialogMode: 0 for position, 1 for unit, 2 for size.
                    showListDialog(0);
                } else if (v == unitButton) {
                    showListDialog(1);
                } else if (v == sizeButton) {
                    showListDialog(2);
                }
            }
            for (int i = 0; i < 2; i++) {
                if (v == modeTextViews[i]) {
                    selectDelayMode(i);
                }
                refreshAll();
            }
            for (int i = 0; i < 3; i++) {
                if (v == unitTextViews[i]) {
                    AppState.getPlayerState().delayUnit = i;
                    selectUnitTab(AppState.getPlayerState().delayUnit);
                    BluetoothController.getInstance().send(CommandBuilder.unitCommand(AppState.getPlayerState().delayUnit));
                    for (int channel = 0; channel < 5; channel++){
                        updateChannelView(channel);
                    }
                }
            }
        }
    };

    /**
     * Only user drags are handled. Calls to setProgress from updateBalanceViews and onRateChanged
     * also fire this listener with fromUser false, and they must not resend commands.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Each branch stores the value, sends it, moves the DelayView point to match and
            // relabels only its own bar, using the same centre offsets as updateBalanceViews.
            if (fromUser) {
                if (seekBar == balanceSeekBars[0]) {
                    AppState.getPlayerState().balance = progress;
                    BluetoothController.getInstance().send(CommandBuilder.balanceCommand(AppState.getPlayerState().balance));
                    updateDelayView();
                    switch (AppState.getPlayerState().range){
                        case 14:
                            balanceLabels[0].setText(String.format("%s: %d", getResources().getString(R.string.delay_balance), AppState.getPlayerState().balance - 7) );
                            break;
                        case 30:
                            balanceLabels[0].setText(String.format("%s: %d", getResources().getString(R.string.delay_balance), AppState.getPlayerState().balance - 15) );
                            break;
                        case 62:
                            balanceLabels[0].setText(String.format("%s: %d", getResources().getString(R.string.delay_balance), AppState.getPlayerState().balance - 31) );
                            break;
                    }
                } else if (seekBar == balanceSeekBars[1]) {
                    AppState.getPlayerState().fade = progress;
                    BluetoothController.getInstance().send(CommandBuilder.fadeCommand(AppState.getPlayerState().fade));
                    updateDelayView();
                    switch (AppState.getPlayerState().range){
                        case 14:
                            balanceLabels[1].setText(String.format("%s: %d", getResources().getString(R.string.delay_fade), AppState.getPlayerState().fade - 7) );
                            break;
                        case 30:
                            balanceLabels[1].setText(String.format("%s: %d", getResources().getString(R.string.delay_fade), AppState.getPlayerState().fade - 15) );
                            break;
                        case 62:
                            balanceLabels[1].setText(String.format("%s: %d", getResources().getString(R.string.delay_fade), AppState.getPlayerState().fade - 31) );
                            break;
                    }
                }
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    StepBtnLinerLayout.OnValueChangeListener valueChangeListener = new StepBtnLinerLayout.OnValueChangeListener() {
        @Override
        public void onLayoutAction(StepBtnLinerLayout stepBtnLinerLayout) {

        }

        // current is the stepper's new value. Channel rows go through setChannelDelay, which may
        // reset the position, while the position row stores and sends the position directly
        // without touching any delay.
        @Override
        public void onValueChanged(int current, String value, String[] values, StepBtnLinerLayout stepBtnLinerLayout) {
            switch (stepBtnLinerLayout.getId()) {
                case R.id.sbll_delay_ch1:
                    setChannelDelay(0, current);
                    break;
                case R.id.sbll_delay_ch2:
                    setChannelDelay(1, current);
                    break;
                case R.id.sbll_delay_ch3:
                    setChannelDelay(2, current);
                    break;
                case R.id.sbll_delay_ch4:
                    setChannelDelay(3, current);
                    break;
                case R.id.sbll_delay_ch5:
                    setChannelDelay(4, current);
                    break;
                case R.id.sbll_delay_position:
                    AppState.getPlayerState().position = current;
                    BluetoothController.getInstance().send(CommandBuilder.positionCommand(AppState.getPlayerState().position));
                    break;
                default:
            }
        }
    };


    /**
     * The view is inflated without attaching, because the framework adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general, container, false);
        initViews(view);
        return view;
    }

    /**
     * Rebuilds the whole screen from AppState. The order matters: range is decided first because
     * setMax, the end labels, updateBalanceViews and, through AppState, later drags and DelayView
     * moves all depend on it.
     */
    public void refreshAll() {
        if (AppState.getPlayerState().getMode() != 168) {
            this.modeTextViews[0].setText(getResources().getString(R.string.delay_mode_1));
        } else {
            this.modeTextViews[0].setText(getResources().getString(R.string.delay_mode_fla));
        }
        // Chooses the balance/fade range from the player mode: 164 gives 30, 168 gives 62 and
        // every other mode 14. The value is written into shared state, not just the view, so the
        // listeners read the same range.
        switch (AppState.getPlayerState().getMode()){
            case 164:
                AppState.getPlayerState().range = 30;
                AppState.getPlayerState().rangeReal = 30;
                for (int i=0; i<2; i++){
                    balanceLeftLabels[i].setText("-15");
                    balanceRightLabels[i].setText("+15");
                }
                break;
            case 168:
                AppState.getPlayerState().range = 62;
                AppState.getPlayerState().rangeReal = 62;
                for (int i=0; i<2; i++){
                    balanceLeftLabels[i].setText("-31");
                    balanceRightLabels[i].setText("+31");
                }
                break;
            default:
                AppState.getPlayerState().range = 14;
                AppState.getPlayerState().rangeReal = 14;
                for (int i=0; i<2; i++){
                    balanceLeftLabels[i].setText("-7");
                    balanceRightLabels[i].setText("+7");
                }
                break;
        }
        for (int i=0; i<2; i++){
            balanceSeekBars[i].setMax(AppState.getPlayerState().range);
        }

        // Listed player modes hide the mode tabs and force a fixed delay mode: 8, 161 and 163
        // force mode 0, and 4, 12, 167, 162 and 164 force mode 1. Other modes show the tabs and
        // keep the current modeIndex.
        switch (AppState.getPlayerState().getMode()) {
            case 8:
                modeTabLayout.setVisibility(View.GONE);
                selectDelayMode(0);
                break;
            case 4:
            case 12:
            case 167:
                modeTabLayout.setVisibility(View.GONE);
                selectDelayMode(1);
                break;
            case 162:
            case 164:
                modeTabLayout.setVisibility(View.GONE);
                selectDelayMode(1);
                break;
            case 161:
            case 163:
                modeTabLayout.setVisibility(View.GONE);
                selectDelayMode(0);
                break;
            default:
                modeTabLayout.setVisibility(View.VISIBLE);
                break;
        }
        // Routers are read only for active channels, whereas the delay cards below are refreshed
        // for the first five channels only.
        for (int i = 0; i < EqPresets.channelCount; i++) {
            updateChannelRouter(i);
        }
        updateChannelStates();
        for (int i = 0; i < 5; i++) {
            updateChannelView(i);
        }
        updateUnitText();
        updateModeLayouts();
        updatePositionText();
        updateSizeView();
        updateBalanceViews();

        // The steppers are set last so they show the stored position and the first five delays
        // after everything else is refreshed.
        positionLayout.setValue(AppState.getPlayerState().position);
        ch1Layout.setValue(AppState.getPlayerState().delays[0]);
        ch2Layout.setValue(AppState.getPlayerState().delays[1]);
        ch3Layout.setValue(AppState.getPlayerState().delays[2]);
        ch4Layout.setValue(AppState.getPlayerState().delays[3]);
        ch5Layout.setValue(AppState.getPlayerState().delays[4]);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * When the fragment becomes visible again, the DelayView is told to refresh; nothing is done
     * when it is hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AppLog.log("GeneralFragment", "onHiddenChanged: " + hidden);
        if (!hidden) {
            delayView.refresh();
        }
    }

    /**
     * The dialog is refreshed only when it exists, isVisible() is true, and the changed channel is the one
     * being edited. Updates for any other channel are ignored.
     */
    public void refreshDelayDialog(int channel) {
        if (settingDialog != null && settingDialog.isVisible() && channel == currentTrack) {
            settingDialog.setDelayValue(AppState.getPlayerState().delays[currentTrack]);
            settingDialog.refreshView();
        }
    }

    DelayViewListener delayViewListener = new DelayViewListener() {
        @Override
        public void onPointsChanged(int[] points) {

        }

        // Turns DelayView rates back into integer steps by multiplying with the range and rounding
        // half up. Fade is then counted from the far end. With range 14, rateX 0.5 gives balance
        // 7, and rateY 0.25 gives 3.5, rounded to 4, so fade is 14 - 4 = 10. Here changes are only
        // stored and flagged, not sent as commands, unlike seekBarListener.
        @Override
        public void onRateChanged(float rateX, float rateY) {
            BigDecimal bd1 = new BigDecimal( rateX*AppState.getPlayerState().range );
            int balance = bd1.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            bd1 = new BigDecimal( rateY*AppState.getPlayerState().range );
            int fade = bd1.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            fade = AppState.getPlayerState().range-fade;

            if (balance != AppState.getPlayerState().balance) {
                AppState.getPlayerState().balance = balance;
                AppLog.log("GeneralFragment", "eq_bal: " + AppState.getPlayerState().balance);
                AppState.getPlayerState().balanceChanged = true;
            }
            if (fade != AppState.getPlayerState().fade) {
                AppState.getPlayerState().fade = fade;
                AppLog.log("GeneralFragment", "eq_fad: " + AppState.getPlayerState().fade);
                AppState.getPlayerState().fadeChanged = true;
            }
            // setProgress here comes from code, so seekBarListener sees fromUser false and sends
            // nothing.
            balanceSeekBars[0].setProgress(AppState.getPlayerState().balance);
            balanceSeekBars[1].setProgress(AppState.getPlayerState().fade);

            switch (AppState.getPlayerState().range){
                case 14:
                    balanceLabels[0].setText(String.format("%s: %d", getResources().getString(R.string.delay_balance), AppState.getPlayerState().balance - 7) );
                    balanceLabels[1].setText(String.format("%s: %d", getResources().getString(R.string.delay_fade), AppState.getPlayerState().fade - 7) );
                    break;
                case 30:
                    balanceLabels[0].setText(String.format("%s: %d", getResources().getString(R.string.delay_balance), AppState.getPlayerState().balance - 15) );
                    balanceLabels[1].setText(String.format("%s: %d", getResources().getString(R.string.delay_fade), AppState.getPlayerState().fade - 15) );
                    break;
                case 62:
                    balanceLabels[0].setText(String.format("%s: %d", getResources().getString(R.string.delay_balance), AppState.getPlayerState().balance - 31) );
                    balanceLabels[1].setText(String.format("%s: %d", getResources().getString(R.string.delay_fade), AppState.getPlayerState().fade - 31) );
                    break;
            }
        }

        // Runs when the DelayView reports it has been created, so the stored balance and fade are
        // shown as soon as it can draw them.
        @Override
        public void onViewCreated() {
            AppLog.log("GeneralFragment", "onDelayViewCreated");
            updateDelayView();
        }
    };

    DelayController delayController = new DelayController() {
        @Override
        public void onGainChanged(int gain) {
            // Stored in the service's table, where showGainDialog reads it, and sent.
            btService.setParam(ProtocolIds.gainIds[currentTrack], FrequencyUtils.encodeLevel(false, gain));

        }

        // Mirrors setChannelDelay for the dialog. A non-zero position is reset to 0 and sent
        // first, but here the position button text is refreshed instead of the stepper. Then the
        // delay for currentTrack is stored, sent and shown on its card.
        @Override
        public void onDelayChange(int delay) {
            AppLog.log("GeneralFragment", "onDelayChange_1: " + delay);
            if (AppState.getPlayerState().position != 0) {
                AppState.getPlayerState().position = 0;
                BluetoothController.getInstance().send(CommandBuilder.positionCommand(AppState.getPlayerState().position));
                updatePositionText();
            }
            AppState.getPlayerState().delays[currentTrack] = delay;
            BluetoothController.getInstance().send(CommandBuilder.channelDelayCommand(currentTrack, AppState.getPlayerState().delays[currentTrack]));
            updateChannelView(currentTrack);
        }

        @Override
        public void onDistanceChanged(int delay) {

        }
    };

    /**
     * Fills the list dialog according to dialogMode, with each item's id being its index in the
     * string array; that index is what onItemSelected receives as position.
     */
    ListCallback listListener = new ListCallback() {
        @Override
        public void populateItems() {
            switch (dialogMode) {
                case 0:
                    listDialog.setTitleVisible(false);
                    for (int i = 0; i < getResources().getStringArray(R.array.delay_position).length; i++) {
                        listDialog.addItem(i, getResources().getStringArray(R.array.delay_position)[i]);
                    }
                    return;
                case 1:
                    listDialog.setTitleVisible(false);
                    for (int i = 0; i < getResources().getStringArray(R.array.delay_unit).length; i++) {
                        listDialog.addItem(i, getResources().getStringArray(R.array.delay_unit)[i]);
                    }
                    return;
                case 2:
                    listDialog.setTitleVisible(false);
                    for (int i = 0; i < getResources().getStringArray(R.array.delay_size).length; i++) {
                        listDialog.addItem(i, getResources().getStringArray(R.array.delay_size)[i]);
                    }
                    return;
                default:
            }
        }

        // The selected index is stored as the new position, unit or size, sent, and shown. A unit
        // change also reselects the unit tab and redraws the first five cards. The dialog is
        // dismissed after any choice, including an unknown dialogMode.
        @Override
        public void onItemSelected(int position) {
            switch (dialogMode) {
                case 0:
                    AppState.getPlayerState().position = position;
                    BluetoothController.getInstance().send(CommandBuilder.positionCommand(AppState.getPlayerState().position));
                    updatePositionText();
                    break;
                case 1:
                    AppState.getPlayerState().delayUnit = position;
                    selectUnitTab(AppState.getPlayerState().delayUnit);
                    BluetoothController.getInstance().send(CommandBuilder.unitCommand(AppState.getPlayerState().delayUnit));
                    updateUnitText();
                    for (int i = 0; i < 5; i++){
                        updateChannelView(i);
                    }
                    break;
                case 2:
                    AppState.getPlayerState().size = position;
                    BluetoothController.getInstance().send(CommandBuilder.sizeCommand(AppState.getPlayerState().size));
                    updateSizeView();
                    break;
            }
            dismissListDialog();
        }
    };

    /**
     * The dialog is always closed first. The delays are reset only for the confirmation opened
     * with index 0 and only when OK was chosen.
     */
    MessageCallback messageListener = new MessageCallback() {
        @Override
        public void onResult(int index, boolean isOK) {
            dismissMessageDialog();
            if (index == 0 && isOK) {
                resetDelays();
            }
        }
    };

}
