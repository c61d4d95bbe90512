/*
 * Shows and edits the delay, gain, listening position, unit, car size and balance/fade settings of
 * the connected DSP. User actions write into the shared AppState player state, send a command
 * through the BluetoothController singleton, and then redraw only the views showing that value.
 * Gain and router values are read from and written to the BTService table supplied through
 * setBtService. Views exist only after onCreateView has run initViews, so every refresh method,
 * and refreshLayoutForSource above all, must be called after that.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dsp.core.config.EqPresets;
import app.dsp.core.config.ProtocolIds;
import app.dsp.core.protocol.AppState;
import app.dsp.core.protocol.BluetoothController;
import app.dsp.core.protocol.CommandBuilder;
import app.dialog.DelayController;
import app.dialog.GeneralSettingDialog;
import app.dialog.ListCallback;
import app.dialog.ListViewDialog;
import app.dsp.core.util.AppLog;
import app.dsp.core.util.FrequencyUtils;

import com.caltetor.nosio_application.service.BTService;
import com.caltetor.nosio_application.service.ConnectionUtils;
import com.caltetor.nosio_application.view.DelayView;
import com.caltetor.nosio_application.view.DelayViewListener;
import com.zcm.zcm_application.R;

import java.math.BigDecimal;

/**
 * Hosts eight ChannelFragment children, one dialog shared between delay and gain editing, and one
 * list dialog shared between position, unit and size.
 */
public class GeneralFragment2 extends Fragment {
    /**
     * Containers for the ChannelFragment children; the array index is the channel number used
     * everywhere else.
     */
    private static final int[] channelLayoutIds = {R.id.layout_ch_1, R.id.layout_ch_2, R.id.layout_ch_3, R.id.layout_ch_4,
            R.id.layout_ch_5, R.id.layout_ch_6, R.id.layout_ch_7, R.id.layout_ch_8};
    /**
     * Outer row for each track; rows at or beyond EqPresets.channelCount are hidden once in
     * initViews.
     */
    private static final int[] trackLayoutIds = {R.id.layout_track_1, R.id.layout_track_2, R.id.layout_track_3, R.id.layout_track_4,
            R.id.layout_track_5, R.id.layout_track_6, R.id.layout_track_7, R.id.layout_track_8};
    /**
     * The array index is the delayUnit value that is stored and sent, so this order must match the
     * delay_unit string array.
     */
    private static final int[] unitTextIds = {R.id.tv_delay_unit_mm, R.id.tv_delay_unit_ms, R.id.tv_delay_unit_inch};
    /**
     * Index i is the selectedTab value that clicking this text selects.
     */
    private static final int[] modeTextIds = {R.id.tv_delay_mode_1, R.id.tv_delay_mode_2};
    private static final int[] modeLayoutIds = {R.id.layout_delay_mode_1, R.id.layout_delay_mode_2};
    /**
     * Indexed directly by the stored size, 0 to 2.
     */
    private static final int[] carImageIds = {R.drawable.pic_car_small, R.drawable.pic_car_medium, R.drawable.pic_car_large};
    /**
     * Index 0 is balance and index 1 is fader, and every balance* array below uses the same
     * indices.
     */
    private static final int[] balanceLayoutIds = {R.id.layout_delay_balance, R.id.layout_delay_fader};
    private LinearLayout[] channelLayouts;
    /**
     * Which list the shared list dialog shows: 0 position, 1 unit, 2 size. listCallback reads it
     * both when filling items and when an item is picked.
     */
    private int dialogType;
    /**
     * Created lazily and set back to null on dismiss, so every open builds a fresh item list.
     */
    private ListViewDialog listDialog;
    private LinearLayout[] balanceLayouts;
    private TextView[] balanceLabels;
    private LinearLayout[] trackLayouts;

    private BTService btService;

    private ImageView carImage;
    private Button resetButton, positionButton, unitButton, sizeButton;
    private TextView[] unitTexts;
    private TextView[] modeTexts;
    private LinearLayout modeTabLayout;
    private LinearLayout[] modeLayouts;
    private LinearLayout delayViewLayout;
    private ChannelFragment[] channelViews;
    private SeekBar[] balanceSeekBars;
    private TextView[] balanceValues;
    private TextView[] balanceLeftLabels;
    private TextView[] balanceRightLabels;
    private DelayView delayView;
    private GeneralSettingDialog delayDialog;

    /**
     * 0 shows the car picture with channel strips 0 to 4, and 1 shows the delay view instead.
     */
    private int selectedTab;
    /**
     * Channel whose dialog is open; it indexes channelViews, delays, gainIds and the track_title
     * array.
     */
    private int selectedChannel = 0;

    /**
     * A single listener serves every button and text tab and dispatches by comparing view
     * identity.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == resetButton) {
                // Puts the delay-view point back at its center.
                delayView.setPosition(delayView.getCenterX(), delayView.getCenterY());
            } else if (view == positionButton) {
                showSettingDialog(0);
            } else if (view == unitButton) {
                showSettingDialog(1);
            } else if (view == sizeButton) {
                showSettingDialog(2);
            }
            // refreshLayoutForSource runs on each of the two passes whatever view was clicked, so
            // every click handled here redraws the whole layout.
            for (int i = 0; i < 2; i++) {
                if (view == modeTexts[i]) {
                    setSelectedTab(i);
                }
                refreshLayoutForSource();
            }
            // Same steps as the unit case in listCallback: store, highlight, send, relabel, then
            // redraw channels 0 to 6 so their delay reads in the new unit.
            for (int i = 0; i < 3; i++) {
                if (view == unitTexts[i]) {
                    AppState.getPlayerState().delayUnit = i;
                    updateUnitSelection(AppState.getPlayerState().delayUnit);
                    BluetoothController.getInstance().send(CommandBuilder.unitCommand(AppState.getPlayerState().delayUnit));
                    updateUnitText();
                    for (int j = 0; j < 7; j++) {
                        updateChannelState(j);
                    }
                }
            }
        }
    };
    /**
     * Acts only on user drags. The setProgress calls in onRateChanged and refreshBalanceViews
     * arrive with fromUser false, so they never send a command back.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (seekBar == balanceSeekBars[0]) {
                    AppState.getPlayerState().balance = progress;
                    BluetoothController.getInstance().send(CommandBuilder.balanceCommand(AppState.getPlayerState().balance));
                    // Moves the delay-view point to match the new balance.
                    updateDelayViewRate();
                    // The label shows the offset from center. With range 14, progress 10 displays
                    // 3; with range 30, progress 20 displays 5. For any other range the label is
                    // left unchanged.
                    if (AppState.getPlayerState().balanceRange == 14) {
                        balanceLabels[0].setText(String.format("%s: %d", getResources().getString(R.string.delay_balance), AppState.getPlayerState().balance - 7));
                    } else if (AppState.getPlayerState().balanceRange == 30) {
                        balanceLabels[0].setText(String.format("%s: %d", getResources().getString(R.string.delay_balance), AppState.getPlayerState().balance - 15));
                    }
                } else if (seekBar == balanceSeekBars[1]) {
                    // Same flow as balance, for the second bar.
                    AppState.getPlayerState().fade = progress;
                    BluetoothController.getInstance().send(CommandBuilder.fadeCommand(AppState.getPlayerState().fade));
                    updateDelayViewRate();
                    if (AppState.getPlayerState().balanceRange == 14) {
                        balanceLabels[1].setText(String.format("%s: %d", getResources().getString(R.string.delay_fade), AppState.getPlayerState().fade - 7));
                    } else if (AppState.getPlayerState().balanceRange == 30) {
                        balanceLabels[1].setText(String.format("%s: %d", getResources().getString(R.string.delay_fade), AppState.getPlayerState().fade - 15));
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


    /**
     * Receives clicks from each ChannelFragment; the highlight is updated before any dialog opens.
     */
    ChannelSettingsListener channelListener = new ChannelSettingsListener() {
        @Override
        public void onDelayClick(int channel) {
            selectedChannel = channel;
            updateChannelSelection();
            // showDelayDialog must run first because it creates delayDialog on first use, and
            // updateDelayDialog dereferences it.
            showDelayDialog();
            updateDelayDialog();
        }

        @Override
        public void onGainClick(int channel) {
            selectedChannel = channel;
            updateChannelSelection();
            showDelayDialog();
            // Reuses the same dialog; showGainDialog switches it into gain mode.
            showGainDialog();
        }

        @Override
        public void onRouterClick(int channel) {

        }

        @Override
        public void onPhaseToggled(int channel, boolean on) {
            selectedChannel = channel;
            updateChannelSelection();
        }
    };

    /**
     * Turns the delay-view point into balance and fade. The Y axis is inverted. With range 14,
     * rateX 0.5 gives 7, and rateY 0.2 gives 2.8, rounded to 3, so fade becomes 14 − 3 = 11.
     */
    DelayViewListener delayViewListener = new DelayViewListener() {

        @Override
        public void onRateChanged(float rateX, float rateY) {
            // Half-up rounding, so 3.5 becomes 4 and 3.49 becomes 3.
            int balance = new BigDecimal(rateX * AppState.getPlayerState().balanceRange).setScale(0, BigDecimal.ROUND_HALF_UP)
                    .intValue();
            int fade = new BigDecimal(rateY * AppState.getPlayerState().balanceRange).setScale(0, BigDecimal.ROUND_HALF_UP)
                    .intValue();
            fade = AppState.getPlayerState().balanceRange - fade;
            // No command is sent here. Changed values only set the balanceChanged or fadeChanged
            // flags in the shared state.
            if (balance != AppState.getPlayerState().balance) {
                AppState.getPlayerState().balance = balance;
                AppLog.log("GeneralFragment_1", "eq_bal: " + AppState.getPlayerState().balance);
                AppState.getPlayerState().balanceChanged = true;
            }
            if (fade != AppState.getPlayerState().fade) {
                AppState.getPlayerState().fade = fade;
                AppLog.log("GeneralFragment_1", "eq_fad: " + AppState.getPlayerState().fade);
                AppState.getPlayerState().fadeChanged = true;
            }

            // Programmatic progress, so seekBarListener ignores it.
            balanceSeekBars[0].setProgress(AppState.getPlayerState().balance);
            balanceSeekBars[1].setProgress(AppState.getPlayerState().fade);
            if (AppState.getPlayerState().balanceRange == 14) {
                balanceLabels[0].setText(String.format("%s: %d", getResources().getString(R.string.delay_balance), AppState.getPlayerState().balance - 7));
                balanceLabels[1].setText(String.format("%s: %d", getResources().getString(R.string.delay_fade), AppState.getPlayerState().fade - 7));
            } else if (AppState.getPlayerState().balanceRange == 30) {
                balanceLabels[0].setText(String.format("%s: %d", getResources().getString(R.string.delay_balance), AppState.getPlayerState().balance - 15));
                balanceLabels[1].setText(String.format("%s: %d", getResources().getString(R.string.delay_fade), AppState.getPlayerState().fade - 15));
            }
        }

        @Override
        public void onPointsChanged(int[] values) {
        }

        @Override
        public void onViewCreated() {
            AppLog.log("GeneralFragment_1", "onDelayViewCreated");
            updateDelayViewRate();
        }
    };

    /**
     * Callbacks from the shared settings dialog; they always act on selectedChannel.
     */
    DelayController delayCallback = new DelayController() {
        @Override
        public void onGainChanged(int val) {
            // Stored in the service's table, where showGainDialog reads it, and sent.
            btService.setParam(ProtocolIds.gainIds[selectedChannel], FrequencyUtils.encodeGain(val));

        }

        @Override
        public void onDelayChange(int val) {
            AppLog.log("GeneralFragment_1", "onDelayChange_1: " + val);
            // Any manual delay edit first resets the listening position to 0 and sends that, then
            // stores and sends the delay.
            if (AppState.getPlayerState().position != 0) {
                AppState.getPlayerState().position = 0;
                BluetoothController.getInstance().send(CommandBuilder.positionCommand(AppState.getPlayerState().position));
                updatePositionText();
            }
            // On models 13, 18, 166 and 168, channel 6 writes delay slot 4 and is sent as channel
            // 4.
            if ((AppState.getPlayerState().getModel() == 13
                    && selectedChannel == 6) || (AppState.getPlayerState().getModel() == 18
                    && selectedChannel == 6) || (AppState.getPlayerState().getModel() == 166
                    && selectedChannel == 6) || (AppState.getPlayerState().getModel() == 168
                    && selectedChannel == 6)) {
                AppState.getPlayerState().delays[4] = val;
                BluetoothController.getInstance().send(CommandBuilder.channelDelayCommand(4, AppState.getPlayerState().delays[4]));
            } else {
                AppState.getPlayerState().delays[selectedChannel] = val;
                BluetoothController.getInstance().send(CommandBuilder.channelDelayCommand(selectedChannel, AppState.getPlayerState().delays[selectedChannel]));
            }
            // updateChannelState applies the same slot mapping when redrawing the strip.
            updateChannelState(selectedChannel);
        }

        @Override
        public void onDistanceChanged(int val) {

        }
    };

    ListCallback listCallback = new ListCallback() {
        @Override
        public void populateItems() {
            // Items come from string arrays, and the item id is the array index, which
            // onItemSelected stores as the setting. Any other dialogType adds nothing.
            switch (dialogType) {
                case 0:
                    listDialog.setTitleVisible(false);
                    for (int i = 0; i < getResources().getStringArray(R.array.delay_position).length; i++) {
                        listDialog.addItem(i, getResources().getStringArray(R.array.delay_position)[i]);
                    }
                    break;
                case 1:
                    listDialog.setTitleVisible(false);
                    for (int i = 0; i < getResources().getStringArray(R.array.delay_unit).length; i++) {
                        listDialog.addItem(i, getResources().getStringArray(R.array.delay_unit)[i]);
                    }
                    break;
                case 2:
                    listDialog.setTitleVisible(false);
                    for (int i = 0; i < getResources().getStringArray(R.array.delay_size).length; i++) {
                        listDialog.addItem(i, getResources().getStringArray(R.array.delay_size)[i]);
                    }
                    break;
            }
        }

        @Override
        public void onItemSelected(int itemId) {
            switch (dialogType) {
                case 0:
                    // The picked index is stored and sent as the position value.
                    AppState.getPlayerState().position = itemId;
                    BluetoothController.getInstance().send(CommandBuilder.positionCommand(AppState.getPlayerState().position));
                    updatePositionText();
                    break;
                case 1:
                    AppState.getPlayerState().delayUnit = itemId;
                    updateUnitSelection(AppState.getPlayerState().delayUnit);
                    BluetoothController.getInstance().send(CommandBuilder.unitCommand(AppState.getPlayerState().delayUnit));
                    updateUnitText();
                    for (int i = 0; i < 7; i++) {
                        updateChannelState(i);
                    }
                    break;
                case 2:
                    AppState.getPlayerState().size = itemId;
                    BluetoothController.getInstance().send(CommandBuilder.sizeCommand(AppState.getPlayerState().size));
                    // Changes both the car picture and the size button label.
                    updateCarSize();
                    break;
            }

            // Closes the dialog after any pick; this also clears listDialog.
            dismissSettingDialog();
        }
    };

    /**
     * Builds all child views, wires the listeners and applies the initial highlights. Called once
     * from onCreateView.
     */
    private void initViews(View view) {
        trackLayouts = new LinearLayout[8];
        channelLayouts = new LinearLayout[8];
        channelViews = new ChannelFragment[8];
        for (int i = 0; i < 8; i++) {
            trackLayouts[i] = view.findViewById(trackLayoutIds[i]);
            channelLayouts[i] = view.findViewById(channelLayoutIds[i]);
            // Each child fragment receives its channel number and the shared channelListener.
            channelViews[i] = new ChannelFragment(i);
            channelViews[i].setChannelListener(channelListener);
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        // All eight children are added in one transaction. commit only schedules it, so the
        // children attach to their containers afterward.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for (int i = 0; i < 8; i++) {
            fragmentTransaction.add(channelLayoutIds[i], channelViews[i]);
        }
        fragmentTransaction.commit();
        // For example, a channelCount of 6 hides tracks 6 and 7.
        for (int i = EqPresets.channelCount; i < 8; i++) {
            trackLayouts[i].setVisibility(View.GONE);
        }

        resetButton = view.findViewById(R.id.btn_delay_reset);
        resetButton.setOnClickListener(buttonClickListener);
        unitTexts = new TextView[3];
        for (int i = 0; i < 3; i++) {
            unitTexts[i] = view.findViewById(unitTextIds[i]);
            unitTexts[i].setOnClickListener(buttonClickListener);
        }
        // Highlights the unit already in the shared state.
        updateUnitSelection(AppState.getPlayerState().delayUnit);
        modeTabLayout = view.findViewById(R.id.layout_delay_mode_tab);
        modeTexts = new TextView[2];
        modeLayouts = new LinearLayout[2];
        for (int i = 0; i < 2; i++) {
            modeTexts[i] = view.findViewById(modeTextIds[i]);
            modeTexts[i].setOnClickListener(buttonClickListener);
            modeLayouts[i] = view.findViewById(modeLayoutIds[i]);
        }
        positionButton = view.findViewById(R.id.btn_delay_position);
        positionButton.setOnClickListener(buttonClickListener);

        unitButton = view.findViewById(R.id.btn_delay_unit);
        unitButton.setOnClickListener(buttonClickListener);

        sizeButton = view.findViewById(R.id.btn_delay_size);
        sizeButton.setOnClickListener(buttonClickListener);

        balanceLayouts = new LinearLayout[2];
        balanceLabels = new TextView[2];
        balanceSeekBars = new SeekBar[2];
        balanceValues = new TextView[2];
        balanceLeftLabels = new TextView[2];
        balanceRightLabels = new TextView[2];
        for (int i = 0; i < 2; i++) {
            balanceLayouts[i] = view.findViewById(balanceLayoutIds[i]);
            // Both balance layouts use the same child ids, so each lookup is scoped to its own
            // layout.
            balanceLabels[i] = balanceLayouts[i].findViewById(R.id.tv_balance_label);
            balanceSeekBars[i] = balanceLayouts[i].findViewById(R.id.seekbar_balance);
            balanceSeekBars[i].setOnSeekBarChangeListener(seekBarListener);
            balanceValues[i] = balanceLayouts[i].findViewById(R.id.tv_balance_value);
            balanceLeftLabels[i] = balanceLayouts[i].findViewById(R.id.tv_delay_balance_label_l);
            balanceRightLabels[i] = balanceLayouts[i].findViewById(R.id.tv_delay_balance_label_r);
        }

        carImage = view.findViewById(R.id.iv_carpic);
        delayView = view.findViewById(R.id.delay_view);
        delayView.setDelayViewListener(delayViewListener);
        delayView.setWidthReal(1.5f);
        delayView.setHeightReal(1.7f);

        delayViewLayout = view.findViewById(R.id.layout_delay_view);

        // Applies selectedTab, which starts at 0, so the first display shows the car picture.
        updateModeTabs();
    }

    /**
     * Fills the shared dialog for delay editing. Mode 2 is used here, and showGainDialog uses mode
     * 0.
     */
    private void updateDelayDialog() {
        delayDialog.setMode(2);
        if ((AppState.getPlayerState().getModel() == 13
                && selectedChannel == 6) || (AppState.getPlayerState().getModel() == 18
                && selectedChannel == 6) || (AppState.getPlayerState().getModel() == 166
                && selectedChannel == 6) || (AppState.getPlayerState().getModel() == 168
                && selectedChannel == 6)) {
            // On the shared-slot models, channel 6 is titled CH5/6 and shows slot 4.
            delayDialog.setTitles(getResources().getString(R.string.delay_title), "CH5/6");
            delayDialog.setDelayValue(AppState.getPlayerState().delays[4]);
        } else {
            delayDialog.setTitles(getResources().getString(R.string.delay_title), getResources().getStringArray(R.array.track_title)[selectedChannel]);
            delayDialog.setDelayValue(AppState.getPlayerState().delays[selectedChannel]);
        }
    }

    /**
     * The dialog is created once and kept. The isAdded check avoids showing it a second time while
     * it is already on screen.
     */
    private void showDelayDialog() {
        if (delayDialog == null) {
            delayDialog = new GeneralSettingDialog();
            delayDialog.setCallback(delayCallback);
        }
        if (!delayDialog.isAdded()) {
            delayDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    /**
     * Assumes showDelayDialog has already created delayDialog and that btService is set.
     */
    private void showGainDialog() {
        delayDialog.setMode(0);
        delayDialog.setTitles(getResources().getString(R.string.gain_title), getResources().getStringArray(R.array.track_title)[selectedChannel]);
        int gain = FrequencyUtils.toGain(btService.getValue(ProtocolIds.gainIds[selectedChannel]));
        // Decoded gains above 40 are reduced by 40; for example, 45 becomes 5.
        if (gain > 40) {
            gain = gain - 40;
        }
        delayDialog.setGainValue(gain);
    }

    /**
     * dialogType is set before show, so populateItems sees the right list. If the dialog is
     * already added, only dialogType changes.
     */
    private void showSettingDialog(int type) {
        dialogType = type;
        if (listDialog == null) {
            listDialog = new ListViewDialog();
            listDialog.setListener(listCallback);
        }
        if (!listDialog.isAdded()) {
            listDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    private void dismissSettingDialog() {
        if (listDialog != null) {
            listDialog.dismiss();
            listDialog = null;
        }
    }

    /**
     * INVISIBLE keeps the space of the hidden views in the layout. Strips 5 to 7 are never touched
     * here.
     */
    private void setCarOrDelayVisibility(int tab) {
        if (tab == 0) {
            carImage.setVisibility(View.VISIBLE);
            delayViewLayout.setVisibility(View.INVISIBLE);
            for (int i = 0; i < 5; i++) {
                channelLayouts[i].setVisibility(View.VISIBLE);
            }
        } else {
            carImage.setVisibility(View.INVISIBLE);
            delayViewLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < 5; i++) {
                channelLayouts[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Exactly one unit text is selected for a selection from 0 to 2; any other value deselects all
     * three.
     */
    private void updateUnitSelection(int selection) {
        for (int i = 0; i < 3; i++) {
            if (i == selection) {
                unitTexts[i].setSelected(true);
            } else {
                unitTexts[i].setSelected(false);
            }
        }
    }

    /**
     * Pushes the stored balance and fade into the delay view, the bars and the labels, without
     * sending anything.
     */
    private void refreshBalanceViews() {
        updateDelayViewRate();
        balanceSeekBars[0].setProgress(AppState.getPlayerState().balance);
        balanceSeekBars[1].setProgress(AppState.getPlayerState().fade);
        if (AppState.getPlayerState().balanceRange == 14) {
            balanceLabels[0].setText(String.format("%s: %d", getResources().getString(R.string.delay_balance),
                    AppState.getPlayerState().balance - 7));
            balanceLabels[1].setText(String.format("%s: %d", getResources().getString(R.string.delay_fade),
                    AppState.getPlayerState().fade - 7));
        } else if (AppState.getPlayerState().balanceRange == 30) {
            balanceLabels[0].setText(String.format("%s: %d", getResources().getString(R.string.delay_balance),
                    AppState.getPlayerState().balance - 15));
            balanceLabels[1].setText(String.format("%s: %d", getResources().getString(R.string.delay_fade),
                    AppState.getPlayerState().fade - 15));
        }
    }

    private void updateCarSize() {
        // size indexes both carImageIds and the delay_size array, so it must be 0..2.
        carImage.setImageResource(carImageIds[AppState.getPlayerState().size]);
        sizeButton.setText(getResources().getStringArray(R.array.delay_size)[AppState.getPlayerState().size]);
    }

    /**
     * Highlights the chosen tab text, shows its panel, and then switches between the car and the
     * delay view.
     */
    private void updateModeTabs() {
        for (int i = 0; i < 2; i++) {
            if (i == selectedTab) {
                modeTexts[i].setSelected(true);
                modeLayouts[i].setVisibility(View.VISIBLE);
            } else {
                modeTexts[i].setSelected(false);
                modeLayouts[i].setVisibility(View.INVISIBLE);
            }
        }
        setCarOrDelayVisibility(selectedTab);
    }

    private void updatePositionText() {
        // position indexes the delay_position array and must be within it.
        positionButton.setText(getResources().getStringArray(R.array.delay_position)[AppState.getPlayerState().position]);
        if (AppState.getPlayerState().position == 0) {

        } else {

        }
    }

    /**
     * delayUnit indexes the delay_unit array, so it must be 0 to 2.
     */
    private void updateUnitText() {
        unitButton.setText(getResources().getStringArray(R.array.delay_unit)[AppState.getPlayerState().delayUnit]);
    }

    private void updateDelayViewRate() {
        // This is the inverse of onRateChanged and uses the double range so that the division
        // is not integer division. For example, a balance of 10 with a range of 14 gives a rate of
        // about 0.714.
        float inRateX = (float) (AppState.getPlayerState().balance / AppState.getPlayerState().balanceRangeDouble);
        // The Y axis is the inverse of onRateChanged. With range 14, a fade of 11 gives (14 − 11)
        // / 14, about 0.214.
        float inRateY = (float) ((AppState.getPlayerState().balanceRange - AppState.getPlayerState().fade) / AppState.getPlayerState().balanceRangeDouble);
        AppLog.log("GeneralFragment_1", "updateDelayViewInRate rateX: " + inRateX + " rateY: " + inRateY);
        delayView.setRate(inRateX, inRateY);
    }

    private void updateChannelState(int channel) {
        // On models 13, 18, 166 and 168 channel 6 uses the delay stored at index 4
        if ((AppState.getPlayerState().getModel() == 13
                && channel == 6) || (AppState.getPlayerState().getModel() == 18
                && channel == 6) || (AppState.getPlayerState().getModel() == 166
                && channel == 6) || (AppState.getPlayerState().getModel() == 168
                && channel == 6)) {
            channelViews[channel].setDelay(AppState.getPlayerState().delays[4], AppState.getPlayerState().delayUnit);
        } else {
            channelViews[channel].setDelay(AppState.getPlayerState().delays[channel], AppState.getPlayerState().delayUnit);
        }
    }

    /**
     * Only the first channelCount channels are cleared before selectedChannel is marked. When
     * connected, the channel at the index returned by findLinkedChannel is also marked, and -1
     * means none.
     */
    private void updateChannelSelection() {
        for (int i = 0; i < EqPresets.channelCount; i++) {
            channelViews[i].setChannelSelected(false);
        }
        channelViews[selectedChannel].setChannelSelected(true);
        if (ConnectionUtils.isConnected()) {
            int index = btService.findLinkedChannel(selectedChannel);
            if (index != -1) {
                channelViews[index].setChannelSelected(true);
            }
        }
    }

    /**
     * On tab 1 with models 18 or 19, tracks 4 to 6 are removed; on tab 1 with other models nothing
     * changes.
     */
    private void updateTrackVisibility() {
        if (selectedTab == 1) {
            if (AppState.getPlayerState().getModel() == 18
                    || AppState.getPlayerState().getModel() == 19) {
                trackLayouts[4].setVisibility(View.GONE);
                trackLayouts[5].setVisibility(View.GONE);
                trackLayouts[6].setVisibility(View.GONE);
            }
        } else {
            trackLayouts[6].setVisibility(View.VISIBLE);
            switch (AppState.getPlayerState().mode) {
                case 0:
                    trackLayouts[4].setVisibility(View.INVISIBLE);
                    trackLayouts[5].setVisibility(View.INVISIBLE);
                    break;
                case 2:
                case 1:
                    if (AppState.getPlayerState().getModel() == 13
                            || AppState.getPlayerState().getModel() == 18) {
                        trackLayouts[4].setVisibility(View.INVISIBLE);
                        trackLayouts[5].setVisibility(View.INVISIBLE);
                    } else {
                        trackLayouts[4].setVisibility(View.VISIBLE);
                        trackLayouts[5].setVisibility(View.VISIBLE);
                    }
                    break;
            }

        }
    }

    /**
     * Reads the router value from the service table, so btService must be set.
     */
    private void updateChannelRouter(int track) {
        int router = btService.getValue(ProtocolIds.routerIds[track]);
        channelViews[track].setRouter(router);
    }

    /**
     * Must be called before refreshLayoutForSource, the gain dialog, or a channel selection made
     * while connected, since each reads from this service.
     */
    public void setBtService(BTService btService) {
        this.btService = btService;
    }

    /**
     * Stores the tab and redraws the tab views right away.
     */
    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
        updateModeTabs();
    }

    /**
     * Re-derives everything that depends on the model, then redraws the whole fragment from the
     * shared state.
     */
    public void refreshLayoutForSource() {

        if (AppState.getPlayerState().getModel() == 166
                || (AppState.getPlayerState().getModel() == 168)) {
            channelViews[6].setChannelName("CH5/6");
        } else {
            channelViews[6].setChannelName("CH7/8");
        }
        // Model 164 uses a range of 30 (±15) and every other model uses 14 (±7). The int and
        // double copies are set together because updateDelayViewRate divides by the double.
        if (AppState.getPlayerState().getModel() == 164) {
            AppState.getPlayerState().balanceRange = 30;
            AppState.getPlayerState().balanceRangeDouble = 30;
            for (int i = 0; i < 2; i++) {
                balanceLeftLabels[i].setText("-15");
                balanceRightLabels[i].setText("+15");
            }
        } else {
            AppState.getPlayerState().balanceRange = 14;
            AppState.getPlayerState().balanceRangeDouble = 14;
            for (int i = 0; i < 2; i++) {
                balanceLeftLabels[i].setText("-7");
                balanceRightLabels[i].setText("+7");
            }
        }
        // The max is set before refreshBalanceViews sets the progress, so the progress is clamped
        // against the new range rather than the old one.
        for (int i = 0; i < 2; i++) {
            balanceSeekBars[i].setMax(AppState.getPlayerState().balanceRange);
        }
        for (int i = 0; i < 2; i++) {
            balanceSeekBars[i].setMax(AppState.getPlayerState().balanceRange);
        }
        // Only models 18 and 19 show the tab bar. Others are forced to tab 0 before the bar is
        // hidden, so the car view stays reachable.
        if (AppState.getPlayerState().getModel() == 18
                || AppState.getPlayerState().getModel() == 19) {
            modeTabLayout.setVisibility(View.VISIBLE);
        } else {
            setSelectedTab(0);
            modeTabLayout.setVisibility(View.GONE);
        }
        updateTrackVisibility();
        // Routers are read only for the first channelCount channels, while channel states are
        // redrawn for 0 to 6.
        for (int i = 0; i < EqPresets.channelCount; i++) {
            updateChannelRouter(i);
        }
        updateChannelSelection();
        for (int i = 0; i < 7; i++) {
            updateChannelState(i);
        }
        updateUnitText();
        updateModeTabs();
        updatePositionText();
        updateCarSize();
        // Runs last, after balanceRange and the bar maximum are final.
        refreshBalanceViews();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates fragment_general_1 and builds all views before returning it.
        View view = inflater.inflate(R.layout.fragment_general_1, container, false);
        initViews(view);
        return view;
    }

    /**
     * Updates an open delay dialog after channel track's delay has changed elsewhere. It does
     * nothing when the dialog is absent or not visible.
     */
    public void refreshDialogFor(int track) {
        if (delayDialog == null || !delayDialog.isVisible()) {
            return;
        }
        // A change to the selected channel reloads its value, using the same slot mapping as
        // updateDelayDialog.
        if (track == selectedChannel) {
            // Channel 6 shares slot 4 on the same models as in updateDelayDialog.
            if ((AppState.getPlayerState().getModel() == 13
                    && selectedChannel == 6) || (AppState.getPlayerState().getModel() == 18
                    && selectedChannel == 6) || (AppState.getPlayerState().getModel() == 166
                    && selectedChannel == 6) || (AppState.getPlayerState().getModel() == 168
                    && selectedChannel == 6)) {
                delayDialog.setDelayValue(AppState.getPlayerState().delays[4]);
            } else {
                delayDialog.setDelayValue(AppState.getPlayerState().delays[selectedChannel]);
            }
        } else if ((AppState.getPlayerState().getModel() == 166
                && selectedChannel == 6 && track == 4) || (AppState.getPlayerState().getModel() == 168
                && selectedChannel == 6 && track == 4)) {
            delayDialog.setDelayValue(AppState.getPlayerState().delays[4]);
        } else {
            return;
        }
        delayDialog.refreshView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AppLog.log("GeneralFragment_1", "onHiddenChanged: " + hidden);
        // Only showing the fragment again redraws the delay view; hiding it does nothing more.
        if (hidden == false) {
            delayView.refresh();
        }
    }

}
