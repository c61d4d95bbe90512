/*
 * Shows a crossover screen with a tweeter group and a sub group of step sliders. It sends each
 * slider change to the device and fills the sliders back from the shared AppState singleton.
 * bindViews builds two slider arrays from the id tables and attaches one listener per group. Each
 * listener finds the slider by identity, stores its index in AppState and sends a command from
 * CommandBuilder through BluetoothController. refreshControls picks item lists, ranges and
 * visibility from the model number and the tweeter flags, then sets each slider from AppState. The
 * views must exist before refreshControls runs or a slider fires, so onCreateView has to come
 * first.
 */
package app.ui.xover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dsp.core.protocol.BluetoothController;
import app.dsp.core.protocol.CommandBuilder;
import app.dsp.core.protocol.AppState;

import com.caltetor.nosio_application.view.StepBtnLinerLayout;
import com.zcm.zcm_application.R;

/**
 * A slider's position in the id tables is its identity. Both listeners and refreshControls use
 * fixed indexes 0 to 10 for the tweeter sliders and 0 to 3 for the sub sliders.
 */
public class XoverFragment extends Fragment {
    /**
     * tweeterLabel and tweeterLayout are always shown or hidden together in refreshControls, and
     * so are subLabel and subLayout.
     */
    TextView tweeterLabel;
    TextView subLabel;
    LinearLayout tweeterLayout;
    LinearLayout subLayout;
    /**
     * This array is null until bindViews runs from onCreateView. Its length comes from tweeterIds,
     * so index 10 exists only while that table keeps eleven ids.
     */
    StepBtnLinerLayout[] tweeterSliders;
    /**
     * The order of these ids sets each slider's index in tweeterSliders, and both tweeterListener
     * and refreshControls address sliders by that index. Reordering ids changes which AppState
     * field a slider writes and reads.
     */
    private static final int[] tweeterIds = {
            R.id.sbll_xover_tweeter_freq,
            R.id.sbll_xover_tweeter_gain,
            R.id.sbll_xover_tweeter_hpf_freq,
            R.id.sbll_xover_tweeter_hpf_slope,
            R.id.sbll_xover_tweeter_hpf_gain,
            R.id.sbll_xover_lpf_freq,
            R.id.sbll_xover_lpf_gain,
            R.id.sbll_xover_tweeter_front_l_gain,
            R.id.sbll_xover_tweeter_front_r_gain,
            R.id.sbll_xover_tweeter_rear_l_gain,
            R.id.sbll_xover_tweeter_rear_r_gain
    };
    /**
     * One listener serves all eleven tweeter sliders. It is set up when the fragment is
     * constructed, but it is only reached once bindViews has filled tweeterSliders, so the
     * identity checks never see a null array.
     */
    StepBtnLinerLayout.OnValueChangeListener tweeterListener=new StepBtnLinerLayout.OnValueChangeListener() {
        @Override
        public void onValueChanged(int index, String itemName, String[] itemNames, StepBtnLinerLayout sender) {
            // Sliders are matched by identity against tweeterSliders. Each branch stores the index
            // in AppState first, then sends the command built from that stored value.
            if (sender == tweeterSliders[0]) {
                // The command is built from the value just stored, which equals index. AppState
                // and what the device was told therefore stay the same.
                AppState.getInstance().xover.tweeterFreq = index;
                BluetoothController.getInstance().send(CommandBuilder.tweeterFreq(AppState.getInstance().xover.tweeterFreq));
                // For model 4 or 12, a tweeter frequency change leaves the slope slider's
                // visibility as it was.
                if (AppState.getInstance().getModel() == 4 || AppState.getInstance().getModel() == 12) {

                } else {
                    // A tweeter frequency index of 0 hides the slope slider, and the models for
                    // which refreshControls always hides it keep it hidden here too.
                    if (AppState.getInstance().xover.tweeterFreq == 0) {
                        tweeterSliders[3].setVisibility(View.GONE);
                    } else {
                        // This model list matches the one in refreshControls. If either list
                        // changes alone, the slope slider appears or disappears depending on
                        // whether the user last moved the frequency slider or the screen was
                        // refreshed.
                        switch (AppState.getInstance().getModel()) {
                            case 161:
                            case 162:
                            case 163:
                            case 164:
                            case 167:
                            case 169:
                                tweeterSliders[3].setVisibility(View.GONE);
                                break;
                            default:
                                tweeterSliders[3].setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                }
            } else if (sender == tweeterSliders[1]) {
                AppState.getInstance().xover.tweeterGain = index;
                BluetoothController.getInstance().send(CommandBuilder.tweeterGain(AppState.getInstance().xover.tweeterGain));
            } else if (sender == tweeterSliders[2]) {
                AppState.getInstance().xover.tweeterHpfFreq = index;
                BluetoothController.getInstance().send(CommandBuilder.tweeterHpfFreq(AppState.getInstance().xover.tweeterHpfFreq));
            } else if (sender == tweeterSliders[3]) {
                // Slope is stored one above the slider index, so index 0 becomes slope 1 and index
                // 2 becomes slope 3. refreshControls subtracts 1 again so the slider shows the
                // same position.
                AppState.getInstance().xover.tweeterHpfSlope = index + 1;
                BluetoothController.getInstance().send(CommandBuilder.tweeterHpfSlope(AppState.getInstance().xover.tweeterHpfSlope));
            } else if (sender == tweeterSliders[4]) {
                AppState.getInstance().xover.tweeterHpfGain = index;
                BluetoothController.getInstance().send(CommandBuilder.tweeterHpfGain(AppState.getInstance().xover.tweeterHpfGain));
            } else if (sender == tweeterSliders[5]) {
                AppState.getInstance().xover.lpfFreq = index;
                BluetoothController.getInstance().send(CommandBuilder.lpfFreq(AppState.getInstance().xover.lpfFreq));
            } else if (sender == tweeterSliders[6]) {
                AppState.getInstance().xover.lpfGain = index;
                BluetoothController.getInstance().send(CommandBuilder.lpfGain(AppState.getInstance().xover.lpfGain));
            }
            else if (sender == tweeterSliders[7]) {
                // These four per-channel gains sit directly on AppState, not on AppState.xover.
                // refreshControls shows their sliders only for model 169.
                AppState.getInstance().tweeterFrontLeftGain = index;
                BluetoothController.getInstance().send(CommandBuilder.tweeterFrontLeftGain(AppState.getInstance().tweeterFrontLeftGain));
            }
            else if (sender == tweeterSliders[8]) {
                AppState.getInstance().tweeterFrontRightGain = index;
                BluetoothController.getInstance().send(CommandBuilder.tweeterFrontRightGain(AppState.getInstance().tweeterFrontRightGain));
            }
            else if (sender == tweeterSliders[9]) {
                AppState.getInstance().tweeterRearLeftGain = index;
                BluetoothController.getInstance().send(CommandBuilder.tweeterRearLeftGain(AppState.getInstance().tweeterRearLeftGain));
            }
            else if (sender == tweeterSliders[10]) {
                AppState.getInstance().tweeterRearRightGain = index;
                BluetoothController.getInstance().send(CommandBuilder.tweeterRearRightGain(AppState.getInstance().tweeterRearRightGain));
            }
        }

        // Layout actions do nothing here; only value changes are handled.
        @Override
        public void onLayoutAction(StepBtnLinerLayout sender) {

        }
    };
    /**
     * Filled by bindViews in subIds order. Index 0 is the LPF frequency, 1 the slope, 2 the gain
     * and 3 the phase, and both subListener and refreshControls depend on that order.
     */
    StepBtnLinerLayout[] subSliders;
    private static final int[] subIds = {
            R.id.sbll_xover_sub_lpf_freq,
            R.id.sbll_xover_sub_lpf_slope,
            R.id.sbll_xover_sub_lpf_gain,
            R.id.sbll_xover_sub_phase,
    };

    /**
     * Resolves every view from the inflated layout and builds each slider array at the length of
     * its id table. Every id must be in fragment_xover, since a missing one gives null and the
     * setOnValueChangeListener call then throws NullPointerException.
     */
    private void bindViews(View rootView) {
        tweeterLayout = (LinearLayout) rootView.findViewById(R.id.layout_xover_tweeter);
        subLayout = (LinearLayout) rootView.findViewById(R.id.layout_xover_sub);
        tweeterLabel = (TextView) rootView.findViewById(R.id.tv_xover_tweeter);
        subLabel = (TextView) rootView.findViewById(R.id.tv_xover_sub);
        tweeterSliders = new StepBtnLinerLayout[tweeterIds.length];
        for (int i = 0; i < tweeterSliders.length; i++) {
            tweeterSliders[i] = (StepBtnLinerLayout) rootView.findViewById(tweeterIds[i]);
            // All tweeter sliders share tweeterListener, which tells them apart by comparing the
            // sender with the array entries filled here.
            tweeterSliders[i].setOnValueChangeListener(tweeterListener);
        }
        subSliders = new StepBtnLinerLayout[subIds.length];
        for (int i = 0; i < subSliders.length; i++) {
            subSliders[i] = (StepBtnLinerLayout) rootView.findViewById(subIds[i]);
            // subListener is declared lower down, but instance field initializers all run when the
            // fragment is constructed, so it is already set by the time bindViews runs.
            subSliders[i].setOnValueChangeListener(subListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Nothing is read from savedInstanceState. Slider positions come only from AppState
        // through refreshControls.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_xover, container, false);
        // Binding must happen before the view is returned so that any later refreshControls call
        // finds the labels, layouts and slider arrays set.
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Handles the four sub sliders the same way as tweeterListener: it matches by identity, stores
     * the value in AppState and sends it.
     */
    StepBtnLinerLayout.OnValueChangeListener subListener=new StepBtnLinerLayout.OnValueChangeListener() {
        @Override
        public void onValueChanged(int index, String itemName, String[] itemNames, StepBtnLinerLayout sender) {
            if (sender == subSliders[0]) {
                AppState.getInstance().xover.subLpfFreq = index;
                BluetoothController.getInstance().send(CommandBuilder.subLpfFreq(AppState.getInstance().xover.subLpfFreq));
                // A sub LPF frequency index of 0 hides the slope slider whatever the model; the
                // same models as in refreshControls hide it for any index.
                if (AppState.getInstance().xover.subLpfFreq == 0) {
                    // With no frequency index the slope has nothing to act on in this screen, so
                    // it is hidden for every model.
                    subSliders[1].setVisibility(View.GONE);
                } else {
                    switch (AppState.getInstance().getModel()) {
                        case 161:
                        case 163:
                        case 164:
                        case 168:
                        case 169:
                            subSliders[1].setVisibility(View.GONE);
                            break;
                        default:
                            subSliders[1].setVisibility(View.VISIBLE);
                            break;
                    }
                }
            } else if (sender == subSliders[1]) {
                // Uses the same plus-one rule as the tweeter slope: index 0 is stored and sent as
                // slope 1, and refreshControls subtracts 1 when it sets the slider.
                AppState.getInstance().xover.subLpfSlope = index + 1;
                BluetoothController.getInstance().send(CommandBuilder.subLpfSlope(AppState.getInstance().xover.subLpfSlope));
            } else if (sender == subSliders[2]) {
                // For these four models the sub gain is AppState.subVolume, set with
                // subVolumeChanged for the timer to send. refreshControls reads subVolume
                // for the same four models, so both lists must change together.
                switch (AppState.getInstance().getModel()) {
                    case 161:
                    case 163:
                    case 164:
                    case 169:
                        AppState.getInstance().subVolume = index;
                        AppState.getInstance().subVolumeChanged = true;
                        break;
                    default:
                        // For all other models the gain is stored in xover.subLpfGain and sent at
                        // once, not flagged for later.
                        AppState.getInstance().xover.subLpfGain = index;
                        BluetoothController.getInstance().send(CommandBuilder.subLpfGain(AppState.getInstance().xover.subLpfGain));
                        break;
                }
            } else if (sender == subSliders[3]) {
                AppState.getInstance().xover.subPhase = index;
                BluetoothController.getInstance().send(CommandBuilder.subPhase(AppState.getInstance().xover.subPhase));
            }
        }

        @Override
        public void onLayoutAction(StepBtnLinerLayout sender) {

        }
    };

    /**
     * Call this only after onCreateView, because it uses the slider arrays and labels directly.
     * Each item list and maximum is set before the stored indexes are applied. The visibility
     * rules then repeat the listeners' rules so a fresh screen looks the same as one reached by
     * moving sliders.
     */
    public void refreshControls() {
        switch (AppState.getInstance().getModel()) {
            case 164:
                // The gain maximum is a fixed number for each model: 8 for 164, 5 for 168 and 16
                // otherwise. It is not taken from the item array, so if a gain array changes
                // length this number must change with it.
                subSliders[2].setMax(8);
                subSliders[2].setItemNames(getResources().getStringArray(R.array.xover_sub_lpf_gain_1));
                break;
            case 168:
                subSliders[2].setMax(5);
                subSliders[2].setItemNames(getResources().getStringArray(R.array.xover_lpf_gain));
                break;
            default:
                subSliders[2].setMax(16);
                subSliders[2].setItemNames(getResources().getStringArray(R.array.xover_sub_lpf_gain));
                break;
        }
        switch (AppState.getInstance().getModel()) {
            case 161:
            case 167:
            case 169:
            case 163: {
                tweeterSliders[0].setItemNames(getResources().getStringArray(R.array.array_xover_global_hpf_freq));
                // The maximum is the list length minus one, so indexes run from the first name to
                // the last. For example, ten names give a maximum of 9.
                tweeterSliders[0].setMax(getResources().getStringArray(R.array.array_xover_global_hpf_freq).length - 1);
                tweeterSliders[5].setItemNames(getResources().getStringArray(R.array.array_xover_global_lpf_freq));
                tweeterSliders[5].setMax(getResources().getStringArray(R.array.array_xover_global_lpf_freq).length - 1);
            }
            break;
            case 164: {
                tweeterSliders[0].setItemNames(getResources().getStringArray(R.array.array_xover_global_hpf_freq_2));
                tweeterSliders[0].setMax(getResources().getStringArray(R.array.array_xover_global_hpf_freq_2).length - 1);
                tweeterSliders[5].setItemNames(getResources().getStringArray(R.array.array_xover_global_lpf_freq));
                tweeterSliders[5].setMax(getResources().getStringArray(R.array.array_xover_global_lpf_freq).length - 1);
            }
            break;
            default:
                tweeterSliders[0].setItemNames(getResources().getStringArray(R.array.xover_tweeter_hpf_freq));
                tweeterSliders[0].setMax(getResources().getStringArray(R.array.xover_tweeter_hpf_freq).length - 1);
                tweeterSliders[5].setItemNames(getResources().getStringArray(R.array.xover_lpf_freq));
                tweeterSliders[5].setMax(getResources().getStringArray(R.array.xover_lpf_freq).length - 1);
                break;
        }
        // Model 164 shows the tweeter group and its LPF sliders whatever hasTweeter and
        // hasTweeterLpf say. When the group is hidden, the LPF sliders keep their own visibility,
        // but the hidden layout hides them anyway.
        if (AppState.getInstance().hasTweeter || AppState.getInstance().getModel() == 164) {
            tweeterLabel.setVisibility(View.VISIBLE);
            tweeterLayout.setVisibility(View.VISIBLE);
            if (AppState.getInstance().hasTweeterLpf || AppState.getInstance().getModel() == 164) {
                tweeterSliders[5].setVisibility(View.VISIBLE);

                tweeterSliders[6].setVisibility(View.VISIBLE);
            } else {
                tweeterSliders[5].setVisibility(View.GONE);

                tweeterSliders[6].setVisibility(View.GONE);
            }
        } else {
            tweeterLabel.setVisibility(View.GONE);
            tweeterLayout.setVisibility(View.GONE);
        }
        // Stored values are applied after the item lists and maxima were set above. The slope is
        // shifted back by one to undo the plus one added in tweeterListener, so a stored slope of
        // 1 shows as index 0.
        tweeterSliders[0].setValue(AppState.getInstance().xover.tweeterFreq);
        tweeterSliders[1].setValue(AppState.getInstance().xover.tweeterGain);
        tweeterSliders[2].setValue(AppState.getInstance().xover.tweeterHpfFreq);
        tweeterSliders[3].setValue(AppState.getInstance().xover.tweeterHpfSlope - 1);
        tweeterSliders[4].setValue(AppState.getInstance().xover.tweeterHpfGain);
        tweeterSliders[5].setValue(AppState.getInstance().xover.lpfFreq);
        tweeterSliders[6].setValue(AppState.getInstance().xover.lpfGain);
        tweeterSliders[7].setValue(AppState.getInstance().tweeterFrontLeftGain);
        tweeterSliders[8].setValue(AppState.getInstance().tweeterFrontRightGain);
        tweeterSliders[9].setValue(AppState.getInstance().tweeterRearLeftGain);
        tweeterSliders[10].setValue(AppState.getInstance().tweeterRearRightGain);
        // The four per-channel tweeter gain sliders are shown for model 169 only.
        if(AppState.getInstance().getModel() != 169){
            tweeterSliders[7].setVisibility(View.GONE);
            tweeterSliders[8].setVisibility(View.GONE);
            tweeterSliders[9].setVisibility(View.GONE);
            tweeterSliders[10].setVisibility(View.GONE);
        }else {
            tweeterSliders[7].setVisibility(View.VISIBLE);
            tweeterSliders[8].setVisibility(View.VISIBLE);
            tweeterSliders[9].setVisibility(View.VISIBLE);
            tweeterSliders[10].setVisibility(View.VISIBLE);
        }

        // The listed models always hide both the slope and the gain slider. Other models show the
        // gain and show the slope only when the tweeter frequency index is not 0, the same test
        // tweeterListener uses.
        switch (AppState.getInstance().getModel()) {
            case 161:
            case 162:
            case 163:
            case 164:
            case 167:
            case 169:
                tweeterSliders[3].setVisibility(View.GONE);
                tweeterSliders[1].setVisibility(View.GONE);
                break;
            default:
                if (AppState.getInstance().xover.tweeterFreq == 0) tweeterSliders[3].setVisibility(View.GONE);
                else tweeterSliders[3].setVisibility(View.VISIBLE);
                tweeterSliders[1].setVisibility(View.VISIBLE);
                break;
        }
        // Models 162, 163 and 167 hide the whole sub group, together with its label.
        switch (AppState.getInstance().getModel()) {
            case 162:
            case 163:
            case 167:
                subLabel.setVisibility(View.GONE);
                subLayout.setVisibility(View.GONE);
                break;
            default:
                subLabel.setVisibility(View.VISIBLE);
                subLayout.setVisibility(View.VISIBLE);
                break;
        }
        // Model 168 has its own sub frequency list. The maximum follows that list's length, so the
        // stored subLpfFreq must be a valid index into it.
        if(AppState.getInstance().getModel() == 168) {
            subSliders[0].setItemNames(getResources().getStringArray(R.array.xover_sub_lpf_freq_1));
            subSliders[0].setMax(getResources().getStringArray(R.array.xover_sub_lpf_freq_1).length - 1);
        }else {
            subSliders[0].setItemNames(getResources().getStringArray(R.array.xover_sub_lpf_freq));
            subSliders[0].setMax(getResources().getStringArray(R.array.xover_sub_lpf_freq).length - 1);
        }

        subSliders[0].setValue(AppState.getInstance().xover.subLpfFreq);
        // Same minus-one shift as the tweeter slope, undoing the plus one stored by subListener.
        subSliders[1].setValue(AppState.getInstance().xover.subLpfSlope - 1);
        // The gain source must match subListener: subVolume for these models, xover.subLpfGain
        // otherwise.
        switch (AppState.getInstance().getModel()) {
            case 161:
            case 163:
            case 164:
            case 169:
                subSliders[2].setValue(AppState.getInstance().subVolume);

                break;
            default:
                subSliders[2].setValue(AppState.getInstance().xover.subLpfGain);

                break;
        }
        subSliders[3].setValue(AppState.getInstance().xover.subPhase);

        // Model 164 is the only one that hides the sub phase slider.
        if (AppState.getInstance().getModel() != 164) {
            subSliders[3].setVisibility(View.VISIBLE);
        } else {
            subSliders[3].setVisibility(View.GONE);
        }
        // Repeats subListener's slope rule with the same model list, 161, 163, 164, 168 and 169,
        // so the two must be edited together.
        if (AppState.getInstance().xover.subLpfFreq == 0) {
            subSliders[1].setVisibility(View.GONE);
        } else {
            switch (AppState.getInstance().getModel()) {
                case 161:
                case 163:
                case 164:
                case 168:
                case 169:
                    subSliders[1].setVisibility(View.GONE);
                    break;
                default:
                    subSliders[1].setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
