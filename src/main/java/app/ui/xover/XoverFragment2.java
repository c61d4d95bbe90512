/*
 * Shows the crossover settings for three network modes, each laid out as its own panel of step
 * controls, and keeps a shared player state and the device in step with them. onCreateView calls
 * bindViews, which finds every view and attaches one listener per control group. Each listener
 * finds the changed control's index, may clamp the value against a paired control, stores it in
 * the matching AppState array, sends it through BluetoothController as a CommandBuilder parameter,
 * and then re-runs that group's visibility rules. A network mode change goes through a
 * non-cancelable warning dialog before setNetworkMode stores and sends it. refreshAll copies the
 * whole state back into the views and adapts labels to the player model, so the views must already
 * be bound.
 */
package app.ui.xover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dsp.core.protocol.AppState;
import app.dsp.core.protocol.BluetoothController;
import app.dsp.core.protocol.CommandBuilder;
import app.dialog.WarnCallback;
import app.dialog.WarnDialogFragment;

import com.caltetor.nosio_application.view.StepBtnLinerLayout;
import com.zcm.zcm_application.R;

public class XoverFragment2 extends Fragment {
    /**
     * Position i in these two arrays is network mode i (0, 1 or 2), which is the value stored in
     * networkMode and sent as parameter 0.
     */
    private static final int[] networkTextIds = new int[]{R.id.tv_network_41, R.id.tv_network_2way, R.id.tv_network_3way};
    private static final int[] networkLayoutIds = new int[]{R.id.layout_network_41, R.id.layout_network_2way, R.id.layout_network_3way};
    /**
     * The order of these ids is the index into group1Values and also sets the parameter id sent
     * for each control (index + 1, so 1 to 16). Reordering them would send values under different
     * ids and break the index-based pairing and visibility rules below.
     */
    private static final int[] group1Ids = new int[]{
            R.id.sbll_xover_41_front_hpf_freq,
            R.id.sbll_xover_41_front_hpf_slope,
            R.id.sbll_xover_41_front_lpf_freq,
            R.id.sbll_xover_41_front_lpf_slope,
            R.id.sbll_xover_41_front_phase,
            R.id.sbll_xover_41_front_gain,

            R.id.sbll_xover_41_rear_hpf_freq,
            R.id.sbll_xover_41_rear_hpf_slope,
            R.id.sbll_xover_41_rear_lpf_freq,
            R.id.sbll_xover_41_rear_lpf_slope,
            R.id.sbll_xover_41_rear_phase,
            R.id.sbll_xover_41_rear_gain,

            R.id.sbll_xover_41_subwoofer_lpf_freq,
            R.id.sbll_xover_41_subwoofer_lpf_slope,
            R.id.sbll_xover_41_subwoofer_phase,
            R.id.sbll_xover_41_subwoofer_gain,
    };

    /**
     * The order is the index into group2Values. Indexes 0 to 14 send parameter 17 + index (17 to
     * 31). The last two entries, the tweeter slope and phase, sit at indexes 15 and 16 and send 53
     * and 54.
     */
    private static final int[] group2Ids = new int[]{
            R.id.sbll_xover_2way_tweeter_hpf_freq,
            R.id.sbll_xover_2way_tweeter_gain_l,
            R.id.sbll_xover_2way_tweeter_gain_r,

            R.id.sbll_xover_2way_front_hpf_freq,
            R.id.sbll_xover_2way_front_hpf_slope,
            R.id.sbll_xover_2way_front_phase,
            R.id.sbll_xover_2way_front_gain,

            R.id.sbll_xover_2way_rear_hpf_freq,
            R.id.sbll_xover_2way_rear_hpf_slope,
            R.id.sbll_xover_2way_rear_phase,
            R.id.sbll_xover_2way_rear_gain,

            R.id.sbll_xover_2way_subwoofer_lpf_freq,
            R.id.sbll_xover_2way_subwoofer_lpf_slope,
            R.id.sbll_xover_2way_subwoofer_phase,
            R.id.sbll_xover_2way_subwoofer_gain,
            R.id.sbll_xover_2way_tweeter_hpf_slope,
            R.id.sbll_xover_2way_tweeter_phase,
    };

    /**
     * The order is the index into group3Values, and each control sends parameter 32 + index (32 to
     * 52). With parameter 0 for the network mode, ids 0 to 54 are each used once across the three
     * groups.
     */
    private static final int[] group3Ids = new int[]{
            R.id.sbll_xover_3way_tweeter_hpf_freq,
            R.id.sbll_xover_3way_tweeter_hpf_slope,
            R.id.sbll_xover_3way_tweeter_phase,
            R.id.sbll_xover_3way_tweeter_gain,

            R.id.sbll_xover_3way_mid_hpf_freq,
            R.id.sbll_xover_3way_mid_hpf_slope,
            R.id.sbll_xover_3way_mid_lpf_freq,
            R.id.sbll_xover_3way_mid_lpf_slope,
            R.id.sbll_xover_3way_mid_phase,
            R.id.sbll_xover_3way_front_gain,

            R.id.sbll_xover_3way_woofer_lpf_freq,
            R.id.sbll_xover_3way_woofer_lpf_slope,
            R.id.sbll_xover_3way_woofer_phase,
            R.id.sbll_xover_3way_woofer_gain,

            R.id.sbll_xover_3way_subwoofer_lpf_freq,
            R.id.sbll_xover_3way_subwoofer_lpf_slope,
            R.id.sbll_xover_3way_subwoofer_phase,
            R.id.sbll_xover_3way_subwoofer_gain,

            R.id.sbll_xover_3way_woofer_hpf_freq,
            R.id.sbll_xover_3way_woofer_hpf_slope,
            R.id.sbll_xover_3way_tweeter_gain_r,
    };
    /**
     * All of these views are assigned in bindViews. They stay null until onCreateView has run, so
     * refreshAll and the listeners need the view to exist first.
     */
    Button warningButton;
    TextView[] networkTexts;
    LinearLayout[] networkLayouts;
    TextView text41SubCh;
    TextView text2wayFrontCh;
    TextView text2wayRearCh;
    TextView text2waySubCh;
    LinearLayout layout2wayRear;
    LinearLayout layout3wayWoofer;
    TextView text3waySubName;
    TextView text3waySubCh;

    /**
     * Each array has the same length as its id array and holds controls in the same order. The
     * listeners use a control's position here as its state and parameter index.
     */
    StepBtnLinerLayout[] group1Controls;
    StepBtnLinerLayout[] group2Controls;
    StepBtnLinerLayout[] group3Controls;

    /**
     * Created lazily by showWarnDialog and set back to null by dismissWarnDialog, so every new
     * warning after a dismiss uses a fresh dialog instance.
     */
    private WarnDialogFragment warnDialog;
    /**
     * Holds the network mode the user tapped until the warning dialog returns. Only a confirmed
     * result copies it into the player state.
     */
    private int pendingNetworkMode;
    /**
     * Shared by the three network tabs and the warning button, and tells them apart by identity.
     */
    private View.OnClickListener networkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tab i stands for network mode i, so the tapped tab's position becomes the candidate
            // mode.
            for (int i = 0; i < 3; i++) {
                if (v == networkTexts[i]) {
                    pendingNetworkMode = i;
                    // It is set even when the tapped mode is already current, but the
                    // warning only opens for a different mode. The mode itself changes only on
                    // confirmation, in warnDialogListener.
                    if (pendingNetworkMode != AppState.getPlayerState().networkMode) {
                        // Index 0 is the only index warnDialogListener treats as a network mode
                        // confirmation.
                        showWarnDialog(0);
                    }
                }
            }

            // The warning button does not open the dialog. It passes false straight to
            // onWarningResult.
            if (v == warningButton) {
                onWarningResult(false);
            }
        }
    };

    /**
     * One listener serves all 16 group 1 controls. The front pair (indexes 0 and 2) and the rear
     * pair (6 and 8) each limit one another.
     */
    StepBtnLinerLayout.OnValueChangeListener group1ChangeListener = new StepBtnLinerLayout.OnValueChangeListener() {

        @Override
        public void onLayoutAction(StepBtnLinerLayout layout) {

        }

        @Override
        public void onValueChanged(int value, String itemName, String[] itemNames, StepBtnLinerLayout layout) {
            // The loop has no break, but the identity test matches only the one control that
            // fired.
            for (int i = 0; i < group1Controls.length; i++) {
                if (layout == group1Controls[i]) {
                    // clamp or reset the value depending on the paired control's current value
                    switch (i) {
                        // Control 0's upper limit depends on control 2. When control 2 is 1, 2 or
                        // 3, control 0 is capped at 16, 17 or 18, which is 15 plus control 2. For
                        // example, with control 2 at 2, a step from 17 to 18 is pushed back to 17.
                        // When control 2 is 0 or any other value, there is no cap.
                        case 0:
                            switch (AppState.getPlayerState().group1Values[2]) {
                                case 1:
                                    if (value >= 16) {
                                        layout.setValue(16);
                                        value = 16;
                                    }
                                    break;
                                case 2:
                                    if (value >= 17) {
                                        layout.setValue(17);
                                        value = 17;
                                    }
                                    break;
                                case 3:
                                    if (value >= 18) {
                                        layout.setValue(18);
                                        value = 18;
                                    }
                                    break;
                            }

                            break;

                        // The mirror of case 0. When control 0 is at 17, 18 or 19, the values 1 up
                        // to (control 0 minus 16) are forbidden for control 2. A step into that
                        // band jumps past it. The direction comes from comparing with the stored
                        // old value: old ≤ new means stepping up, so it lands just above the band;
                        // otherwise it lands on 0. Example: control 0 at 18, stored 0, new 1 → 3.
                        // Stored 3, new 2 → 0.
                        case 2:
                            switch (AppState.getPlayerState().group1Values[0]) {
                                case 17:
                                    if (value == 1) {
                                        if (AppState.getPlayerState().group1Values[i] <= value) {
                                            value = 2;
                                            layout.setValue(value);
                                        } else {
                                            value = 0;
                                            layout.setValue(value);
                                        }
                                    }
                                    break;
                                case 18:
                                    if (value == 1 || value == 2) {
                                        if (AppState.getPlayerState().group1Values[i] <= value) {
                                            value = 3;
                                            layout.setValue(value);
                                        } else {
                                            value = 0;
                                            layout.setValue(value);
                                        }
                                    }
                                    break;
                                case 19:
                                    if (value == 1
                                            || value == 2
                                            || value == 3) {
                                        if (AppState.getPlayerState().group1Values[i] <= value) {
                                            value = 4;
                                            layout.setValue(value);
                                        } else {
                                            value = 0;
                                            layout.setValue(value);
                                        }
                                    }
                                    break;
                            }
                            break;

                        // The same cap as case 0, applied to the rear pair: control 6 is limited
                        // by control 8's current value.
                        case 6:

                            switch (AppState.getPlayerState().group1Values[8]) {
                                case 1:
                                    if (value >= 16) {
                                        layout.setValue(16);
                                        value = 16;
                                    }
                                    break;
                                case 2:
                                    if (value >= 17) {
                                        layout.setValue(17);
                                        value = 17;
                                    }
                                    break;
                                case 3:
                                    if (value >= 18) {
                                        layout.setValue(18);
                                        value = 18;
                                    }
                                    break;

                            }

                            break;

                        // The same skip rule as case 2, applied to the rear pair: control 8 skips
                        // the band set by control 6.
                        case 8:

                            switch (AppState.getPlayerState().group1Values[6]) {
                                case 17:
                                    if (value == 1) {
                                        if (AppState.getPlayerState().group1Values[i] <= value) {
                                            value = 2;
                                            layout.setValue(value);
                                        } else {
                                            value = 0;
                                            layout.setValue(value);
                                        }
                                    }
                                    break;
                                case 18:
                                    if (value == 1 || value == 2) {
                                        if (AppState.getPlayerState().group1Values[i] <= value) {
                                            value = 3;
                                            layout.setValue(value);
                                        } else {
                                            value = 0;
                                            layout.setValue(value);
                                        }
                                    }
                                    break;
                                case 19:
                                    if (value == 1
                                            || value == 2
                                            || value == 3) {
                                        if (AppState.getPlayerState().group1Values[i] <= value) {
                                            value = 4;
                                            layout.setValue(value);
                                        } else {
                                            value = 0;
                                            layout.setValue(value);
                                        }
                                    }
                                    break;
                            }

                            break;
                    }

                    // The value stored and sent is the clamped one. setValue above has already
                    // moved the control to the same value.
                    AppState.getPlayerState().group1Values[i] = value;
                    // Parameter id is index + 1. For example, control 6 sends parameter 7.
                    BluetoothController.getInstance().send(CommandBuilder.buildParam(i + 1, AppState.getPlayerState().group1Values[i]));

                    // The paired-control visibility is re-checked after every change, since the
                    // stored value may have just crossed zero.
                    updateGroup1Visibility();

                }
            }
        }
    };

    /**
     * Group 2 has no clamping. Every change is stored, sent and followed by a visibility update.
     */
    StepBtnLinerLayout.OnValueChangeListener group2ChangeListener = new StepBtnLinerLayout.OnValueChangeListener() {

        @Override
        public void onLayoutAction(StepBtnLinerLayout layout) {

        }

        @Override
        public void onValueChanged(int value, String itemName, String[] itemNames, StepBtnLinerLayout layout) {
            for (int i = 0; i < group2Controls.length; i++) {
                if (layout == group2Controls[i]) {
                    // The value is stored before the id is chosen. The sent value is the same one
                    // the user set.
                    AppState.getPlayerState().group2Values[i] = value;

                    // the last two controls use their own parameter ids
                    int paramId;
                    if (i == 15) {
                        paramId = 53;
                    } else if (i == 16) {
                        paramId = 54;
                    } else {
                        // For example, index 3 sends parameter 20 and index 14 sends 31. Indexes
                        // 15 and 16 would otherwise give 32 and 33, which group 3 already uses, so
                        // they are mapped above instead.
                        paramId = 17 + i;
                    }

                    BluetoothController.getInstance().send(CommandBuilder.buildParam(paramId, AppState.getPlayerState().group2Values[i]));

                    updateGroup2Visibility();
                }
            }
        }
    };

    /**
     * One listener serves all 21 group 3 controls. Index 4 is capped by index 6 and index 6 skips
     * a band set by index 4. Index 18 is capped by index 10 and index 10 skips a band set by index
     * 18.
     */
    StepBtnLinerLayout.OnValueChangeListener group3ChangeListener = new StepBtnLinerLayout.OnValueChangeListener() {

        @Override
        public void onLayoutAction(StepBtnLinerLayout layout) {

        }

        @Override
        public void onValueChanged(int value, String itemName, String[] itemNames, StepBtnLinerLayout layout) {
            for (int i = 0; i < group3Controls.length; i++) {
                if (layout == group3Controls[i]) {

                    // clamp or reset the value depending on the paired control's current value
                    switch (i) {

                        // When control 6 is 1, 2 or 3, control 4 is capped at 16, 17 or 18. Other
                        // values of control 6 leave it uncapped.
                        case 4:

                            switch (AppState.getPlayerState().group3Values[6]) {
                                case 1:
                                    if (value >= 16) {
                                        layout.setValue(16);
                                        value = 16;
                                    }
                                    break;
                                case 2:
                                    if (value >= 17) {
                                        layout.setValue(17);
                                        value = 17;
                                    }
                                    break;
                                case 3:
                                    if (value >= 18) {
                                        layout.setValue(18);
                                        value = 18;
                                    }
                                    break;

                            }

                            break;

                        // When control 4 is 17, 18 or 19, control 6 cannot take 1 up to (control 4
                        // minus 16). It jumps to just above that band when stepping up from a
                        // stored value at or below the new one, and to 0 otherwise. Example:
                        // control 4 at 19, stored 0, new 1 → 4.
                        case 6:

                            switch (AppState.getPlayerState().group3Values[4]) {
                                case 17:
                                    if (value == 1) {
                                        if (AppState.getPlayerState().group3Values[i] <= value) {
                                            value = 2;
                                            layout.setValue(value);
                                        } else {
                                            value = 0;
                                            layout.setValue(value);
                                        }
                                    }
                                    break;
                                case 18:
                                    if (value == 1 || value == 2) {
                                        if (AppState.getPlayerState().group3Values[i] <= value) {
                                            value = 3;
                                            layout.setValue(value);
                                        } else {
                                            value = 0;
                                            layout.setValue(value);
                                        }
                                    }
                                    break;
                                case 19:
                                    if (value == 1
                                            || value == 2
                                            || value == 3) {
                                        if (AppState.getPlayerState().group3Values[i] <= value) {
                                            value = 4;
                                            layout.setValue(value);
                                        } else {
                                            value = 0;
                                            layout.setValue(value);
                                        }
                                    }
                                    break;
                            }

                            break;

                        // The same skip rule as case 6, but the limiting value comes from control
                        // 18. Example: control 18 at 17, stored 2, new 1 → 0, since the stored
                        // value is above the new one.
                        case 10:

                            switch (AppState.getPlayerState().group3Values[18]) {
                                case 17:
                                    if (value == 1) {
                                        if (AppState.getPlayerState().group3Values[i] <= value) {
                                            value = 2;
                                            layout.setValue(value);
                                        } else {
                                            value = 0;
                                            layout.setValue(value);
                                        }
                                    }
                                    break;
                                case 18:
                                    if (value == 1 || value == 2) {
                                        if (AppState.getPlayerState().group3Values[i] <= value) {
                                            value = 3;
                                            layout.setValue(value);
                                        } else {
                                            value = 0;
                                            layout.setValue(value);
                                        }
                                    }
                                    break;
                                case 19:
                                    if (value == 1
                                            || value == 2
                                            || value == 3) {
                                        if (AppState.getPlayerState().group3Values[i] <= value) {
                                            value = 4;
                                            layout.setValue(value);
                                        } else {
                                            value = 0;
                                            layout.setValue(value);
                                        }
                                    }
                                    break;
                            }

                            break;

                        // Control 18 is capped at 16, 17 or 18 when control 10 is 1, 2 or 3. This
                        // pairs with case 10, so the two never end up inside each other's
                        // forbidden range.
                        case 18:

                            switch (AppState.getPlayerState().group3Values[10]) {
                                case 1:
                                    if (value >= 16) {
                                        layout.setValue(16);
                                        value = 16;
                                    }
                                    break;
                                case 2:
                                    if (value >= 17) {
                                        layout.setValue(17);
                                        value = 17;
                                    }
                                    break;
                                case 3:
                                    if (value >= 18) {
                                        layout.setValue(18);
                                        value = 18;
                                    }
                                    break;

                            }

                            break;
                    }

                    // As in group 1, the stored value is overwritten only after the clamp, which
                    // read the old value as a direction hint.
                    AppState.getPlayerState().group3Values[i] = value;
                    // Parameter id is 32 + index. For example, control 20 sends 52.
                    BluetoothController.getInstance().send(CommandBuilder.buildParam(32 + i, AppState.getPlayerState().group3Values[i]));

                    updateGroup3Visibility();
                }
            }
        }
    };

    /**
     * Receives the warning dialog's result. The dialog is non-cancelable, so this callback is the
     * only path that closes it.
     */
    WarnCallback warnDialogListener = new WarnCallback() {
        @Override
        public void onResult(int index, boolean confirm) {
            dismissWarnDialog();
            // Only result 0 with confirm applies the pending mode; network taps open the dialog
            // with 0. A cancel closes the dialog and leaves networkMode as it was.
            if (index == 0 && confirm) {
                setNetworkMode(pendingNetworkMode);
            }
        }
    };

    /**
     * Each rule hides a dependent control while its controlling value is 0. Value 15 depends on
     * value 0, value 4 on value 3, and value 8 on value 7. Any non-zero value shows it again.
     */
    private void updateGroup2Visibility() {
        if (AppState.getPlayerState().group2Values[0] == 0) {
            group2Controls[15].setVisibility(View.GONE);
        } else {
            group2Controls[15].setVisibility(View.VISIBLE);
        }

        if (AppState.getPlayerState().group2Values[3] == 0) {
            group2Controls[4].setVisibility(View.GONE);
        } else {
            group2Controls[4].setVisibility(View.VISIBLE);
        }

        if (AppState.getPlayerState().group2Values[7] == 0) {
            group2Controls[8].setVisibility(View.GONE);
        } else {
            group2Controls[8].setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same rule for group 3: controls 1, 5, 7, 11 and 19 are hidden while controls 0, 4, 6, 10
     * and 18 are 0.
     */
    private void updateGroup3Visibility() {

        if (AppState.getPlayerState().group3Values[0] == 0) {
            group3Controls[1].setVisibility(View.GONE);
        } else {
            group3Controls[1].setVisibility(View.VISIBLE);
        }

        if (AppState.getPlayerState().group3Values[4] == 0) {
            group3Controls[5].setVisibility(View.GONE);
        } else {
            group3Controls[5].setVisibility(View.VISIBLE);
        }

        if (AppState.getPlayerState().group3Values[6] == 0) {
            group3Controls[7].setVisibility(View.GONE);
        } else {
            group3Controls[7].setVisibility(View.VISIBLE);
        }

        if (AppState.getPlayerState().group3Values[10] == 0) {
            group3Controls[11].setVisibility(View.GONE);
        } else {
            group3Controls[11].setVisibility(View.VISIBLE);
        }

        if (AppState.getPlayerState().group3Values[18] == 0) {
            group3Controls[19].setVisibility(View.GONE);
        } else {
            group3Controls[19].setVisibility(View.VISIBLE);
        }

    }

    /**
     * The same rule for group 1: controls 1, 3, 7 and 9 are hidden while controls 0, 2, 6 and 8
     * are 0.
     */
    private void updateGroup1Visibility() {
        if (AppState.getPlayerState().group1Values[0] == 0) {
            group1Controls[1].setVisibility(View.GONE);
        } else {
            group1Controls[1].setVisibility(View.VISIBLE);
        }

        if (AppState.getPlayerState().group1Values[2] == 0) {
            group1Controls[3].setVisibility(View.GONE);
        } else {
            group1Controls[3].setVisibility(View.VISIBLE);
        }

        if (AppState.getPlayerState().group1Values[6] == 0) {
            group1Controls[7].setVisibility(View.GONE);
        } else {
            group1Controls[7].setVisibility(View.VISIBLE);
        }

        if (AppState.getPlayerState().group1Values[8] == 0) {
            group1Controls[9].setVisibility(View.GONE);
        } else {
            group1Controls[9].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dropping the reference after dismiss makes showWarnDialog build and configure a new dialog
     * next time.
     */
    private void dismissWarnDialog() {
        if (warnDialog != null) {
            warnDialog.dismiss();
            warnDialog = null;
        }
    }

    /**
     * The dialog is made non-cancelable, so it ends only through warnDialogListener. The isAdded
     * check keeps a repeated tap from showing the same instance twice. The index is set after
     * show, and it is set on every call.
     */
    private void showWarnDialog(int index) {
        if (warnDialog == null) {
            warnDialog = new WarnDialogFragment();
            warnDialog.setListener(warnDialogListener);
            warnDialog.setCancelable(false);
        }
        if (!warnDialog.isAdded()) {
            warnDialog.show(getFragmentManager(), "warn_dialog");
        }
        warnDialog.setSelectedIndex(index);
    }

    /**
     * The hard-coded loop bounds 3, 16, 17 and 21 must match the id array lengths, and every id
     * must exist in the inflated layout. Otherwise indexing or the listener setup fails.
     */
    private void bindViews(View view) {
        warningButton = (Button) view.findViewById(R.id.btn_warning);
        warningButton.setOnClickListener(networkClickListener);

        text41SubCh = (TextView) view.findViewById(R.id.tv_41_sub_ch);
        text2wayFrontCh = (TextView) view.findViewById(R.id.tv_2way_front_ch);
        text2wayRearCh = (TextView) view.findViewById(R.id.tv_2way_rear_ch);
        text2waySubCh = (TextView) view.findViewById(R.id.tv_2way_sub_ch);

        layout2wayRear = (LinearLayout) view.findViewById(R.id.layout_2way_rear);
        layout3wayWoofer = (LinearLayout) view.findViewById(R.id.layout_3way_woofer);

        text3waySubName = (TextView) view.findViewById(R.id.tv_3way_sub_name);
        text3waySubCh = (TextView) view.findViewById(R.id.tv_3way_sub_ch);

        networkTexts = new TextView[3];
        networkLayouts = new LinearLayout[3];
        for (int i = 0; i < 3; i++) {
            networkTexts[i] = (TextView) view.findViewById(networkTextIds[i]);
            // Each tab uses networkClickListener, which maps the tapped view back to its index i.
            networkTexts[i].setOnClickListener(networkClickListener);

            networkLayouts[i] = (LinearLayout) view.findViewById(networkLayoutIds[i]);
        }

        group1Controls = new StepBtnLinerLayout[16];
        for (int i = 0; i < 16; i++) {
            group1Controls[i] = (StepBtnLinerLayout) view.findViewById(group1Ids[i]);
            // Every control in a group gets the same listener instance, which then finds the
            // control's index by identity.
            group1Controls[i].setOnValueChangeListener(group1ChangeListener);
        }

        group2Controls = new StepBtnLinerLayout[17];
        for (int i = 0; i < 17; i++) {
            group2Controls[i] = (StepBtnLinerLayout) view.findViewById(group2Ids[i]);

            group2Controls[i].setOnValueChangeListener(group2ChangeListener);
        }

        group3Controls = new StepBtnLinerLayout[21];
        for (int i = 0; i < 21; i++) {
            group3Controls[i] = (StepBtnLinerLayout) view.findViewById(group3Ids[i]);
            group3Controls[i].setOnValueChangeListener(group3ChangeListener);

        }

        // The tab selection is synced from the state straight away, before refreshAll is called.
        updateNetworkSelection();
    }

    /**
     * Exactly the tab matching networkMode is selected and its panel shown, and the others are
     * hidden. A networkMode outside 0 to 2 leaves all three panels hidden.
     */
    private void updateNetworkSelection() {
        for (int i = 0; i < 3; i++) {
            if (AppState.getPlayerState().networkMode == i) {
                networkTexts[i].setSelected(true);
                networkLayouts[i].setVisibility(View.VISIBLE);
            } else {
                networkTexts[i].setSelected(false);
                networkLayouts[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout fragment_xover_1 must contain every id listed in the static arrays and in
        // bindViews.
        View view = inflater.inflate(R.layout.fragment_xover_1, container, false);
        bindViews(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * The order is state first, then parameter 0 to the device, then the UI, so
     * updateNetworkSelection reads the new mode.
     */
    public void setNetworkMode(int value) {
        AppState.getPlayerState().networkMode = value;
        BluetoothController.getInstance().send(CommandBuilder.buildParam(0, AppState.getPlayerState().networkMode));
        updateNetworkSelection();
    }

    public void onWarningResult(boolean confirm) {
    }

    /**
     * Any call before onCreateView meets null view fields. Labels and value ranges are set first,
     * then stored values are pushed into the controls, then the tab and visibility rules are
     * applied to those values.
     */
    public void refreshAll() {
        // Model 166 uses the hpf_freq_11 name list for group 1 control 12 and group 2 control 11,
        // and every other model uses hpf_freq_1. The max is length minus 1 so the value stays a
        // valid list index. For example, a 10-name list gives values 0 to 9. This runs before the
        // setValue loops, so the new range is in place when values are restored.
        if (AppState.getPlayerState().getModel() != 166) {
            group1Controls[12].setItemNames(getResources().getStringArray(R.array.array_xover_global_hpf_freq_1));
            group1Controls[12].setMax(getResources().getStringArray(R.array.array_xover_global_hpf_freq_1).length - 1);
            group2Controls[11].setItemNames(getResources().getStringArray(R.array.array_xover_global_hpf_freq_1));
            group2Controls[11].setMax(getResources().getStringArray(R.array.array_xover_global_hpf_freq_1).length - 1);
        } else {
            group1Controls[12].setItemNames(getResources().getStringArray(R.array.array_xover_global_hpf_freq_11));
            group1Controls[12].setMax(getResources().getStringArray(R.array.array_xover_global_hpf_freq_11).length - 1);
            group2Controls[11].setItemNames(getResources().getStringArray(R.array.array_xover_global_hpf_freq_11));
            group2Controls[11].setMax(getResources().getStringArray(R.array.array_xover_global_hpf_freq_11).length - 1);
        }

        // The per-model layout. Model 8 hides the second and third network tabs. Models 13 and 18
        // show every tab but hide the 3-way woofer panel and group 3 control 20. Model 166 hides
        // the third tab and the 2-way rear panel. Every other model shows every tab and panel.
        // Only the tab's visibility changes, not networkMode, so a stored mode whose tab is hidden
        // still decides which panel updateNetworkSelection shows.
        switch (AppState.getPlayerState().getModel()) {
            case 8:

                networkTexts[1].setVisibility(View.GONE);
                networkTexts[2].setVisibility(View.GONE);
                text41SubCh.setText("CH5/CH6");
                text2wayFrontCh.setText("CH3/CH4");
                text2wayRearCh.setText("CH5/CH6");
                text2waySubCh.setText("CH7");
                layout2wayRear.setVisibility(View.VISIBLE);
                layout3wayWoofer.setVisibility(View.VISIBLE);
                text3waySubName.setText("SUBWOOFER");
                text3waySubCh.setText("CH7");

                // Group 3 control 3 uses the label_gain_l title only while control 20 is visible.
                // In the 13/18 case, where control 20 is hidden, it uses the plain label_gain
                // title.
                group3Controls[3].setTitle(getResources().getString(R.string.label_gain_l));
                group3Controls[20].setVisibility(View.VISIBLE);
                break;
            case 13:
            case 18:

                networkTexts[1].setVisibility(View.VISIBLE);
                networkTexts[2].setVisibility(View.VISIBLE);
                text41SubCh.setText("CH5/CH6");
                text2wayFrontCh.setText("CH1/CH2");
                text2wayRearCh.setText("CH3/CH4");
                text2waySubCh.setText("CH5/CH6");
                layout2wayRear.setVisibility(View.VISIBLE);
                layout3wayWoofer.setVisibility(View.GONE);
                text3waySubName.setText("WOOFER");
                text3waySubCh.setText("CH5/CH6");

                group3Controls[3].setTitle(getResources().getString(R.string.label_gain));
                group3Controls[20].setVisibility(View.GONE);
                break;
            case 166:

                networkTexts[1].setVisibility(View.VISIBLE);
                networkTexts[2].setVisibility(View.GONE);
                text41SubCh.setText("CH5/CH6");
                text2wayFrontCh.setText("CH3/CH4");
                text2wayRearCh.setText("CH5/CH6");
                text2waySubCh.setText("CH5/CH6");
                layout2wayRear.setVisibility(View.GONE);
                layout3wayWoofer.setVisibility(View.VISIBLE);
                text3waySubName.setText("SUBWOOFER");
                text3waySubCh.setText("CH7/CH8");

                group3Controls[3].setTitle(getResources().getString(R.string.label_gain_l));
                group3Controls[20].setVisibility(View.VISIBLE);
                break;

            default:
                networkTexts[1].setVisibility(View.VISIBLE);
                networkTexts[2].setVisibility(View.VISIBLE);

                text41SubCh.setText("CH7/CH8");
                text2wayFrontCh.setText("CH3/CH4");
                text2wayRearCh.setText("CH5/CH6");
                text2waySubCh.setText("CH7/CH8");

                layout2wayRear.setVisibility(View.VISIBLE);
                layout3wayWoofer.setVisibility(View.VISIBLE);

                text3waySubName.setText("SUBWOOFER");
                text3waySubCh.setText("CH7/CH8");

                group3Controls[3].setTitle(getResources().getString(R.string.label_gain_l));
                group3Controls[20].setVisibility(View.VISIBLE);

                break;
        }

        // Each control gets the value at its own index, so the state arrays must be at least as
        // long as the control arrays: 16, 17 and 21.
        for (int i = 0; i < group1Controls.length; i++) {
            group1Controls[i].setValue(AppState.getPlayerState().group1Values[i]);
        }

        for (int i = 0; i < group2Controls.length; i++) {
            group2Controls[i].setValue(AppState.getPlayerState().group2Values[i]);
        }

        for (int i = 0; i < group3Controls.length; i++) {
            group3Controls[i].setValue(AppState.getPlayerState().group3Values[i]);
        }


        // Visibility runs last, so it sees the values that were just restored rather than the
        // values left from the previous view.
        updateNetworkSelection();

        updateGroup1Visibility();

        updateGroup2Visibility();

        updateGroup3Visibility();
    }

}
