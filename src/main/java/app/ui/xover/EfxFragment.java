/*
 * Shows nine selectable effect presets and a group of step controls, and keeps them in step with
 * the shared AppState singleton in both directions. onCreateView inflates the layout, and
 * bindViews hooks every preset image, label and tab to one click listener and every step control
 * to one value listener. Each listener works out which view fired by reference comparison, writes
 * the new value into AppState and, for most controls, sends a command built by CommandBuilder
 * through BluetoothController. loadSettings goes the other way: it chooses control visibility and
 * limits from the device type, then pushes the stored values into the controls. loadSettings and
 * refreshSelection read the fields bindViews assigns, so both need the view to have been created
 * first.
 */
package app.ui.xover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dsp.core.protocol.AppState;
import app.dsp.core.protocol.BluetoothController;
import app.dsp.core.protocol.CommandBuilder;
import app.dsp.core.protocol.ChannelMap.MessageType;

import com.caltetor.nosio_application.view.StepBtnLinerLayout;
import com.zcm.zcm_application.R;

public class EfxFragment extends Fragment {
    // Layouts
    LinearLayout[] efxLayouts;
    /**
     * efxImages and efxLabels run parallel to efxLayouts: slot i of each belongs to preset i, and
     * a click on either the image or the label of slot i selects preset i.
     */
    ImageView[] efxImages;
    TextView[] efxLabels;
    TextView tabEfx1, tabEfx2;
    /**
     * The three id tables must keep the same length and order, because bindViews sizes its arrays
     * from them and pairs entry i of each; efxMode is an index into this order.
     */
    private static final int[] layoutIds = {
        R.id.layout_efx_1, R.id.layout_efx_2, R.id.layout_efx_3,
        R.id.layout_efx_4, R.id.layout_efx_5, R.id.layout_efx_6,
        R.id.layout_efx_7, R.id.layout_efx_8, R.id.layout_efx_9
    };
    private static final int[] ivIds = {
        R.id.iv_efx_1, R.id.iv_efx_2, R.id.iv_efx_3,
        R.id.iv_efx_4, R.id.iv_efx_5, R.id.iv_efx_6,
        R.id.iv_efx_7, R.id.iv_efx_8, R.id.iv_efx_9
    };
    private static final int[] tvIds = {
        R.id.tv_efx_1, R.id.tv_efx_2, R.id.tv_efx_3,
        R.id.tv_efx_4, R.id.tv_efx_5, R.id.tv_efx_6,
        R.id.tv_efx_7, R.id.tv_efx_8, R.id.tv_efx_9
    };

    // Settings
    StepBtnLinerLayout volEq1, volEq2, volEq3,
            efxEnableDsp, efxEnableLoudness, xbassFreq, xbassGain,
            drcSlope, drcGain, drcEnable, efx3d;

    /**
     * Shared by the eighteen preset views and the two tabs, so the source view is found by
     * comparing references rather than by a view id.
     */
    private View.OnClickListener efxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ตรวจสอบการคลิก EFX 1-9 (รูปหรือ label)
            for (int i = 0; i < efxImages.length; i++) {
                // Once a preset matches, the loop stops; the tab checks below still run but cannot
                // match, because a tab is never one of the preset views.
                if (v == efxImages[i] || v == efxLabels[i]) {
                    // The selection is written to AppState before sendEfxMode and
                    // highlightSelected run.
                    AppState.getInstance().efxMode = i;
                    BluetoothController.sendEfxMode();
                    highlightSelected();
                    break;
                }
            }
            
            // Tab clicks
            if (v == tabEfx1) {
                onTabSelected(0);
            } else if (v == tabEfx2) {
                onTabSelected(1);
            }
        }
    };

    /**
     * One listener serves all eleven step controls; onValueChanged compares s against each field
     * and runs at most one branch, and layout actions are ignored.
     */
    StepBtnLinerLayout.OnValueChangeListener valueChangeListener = new StepBtnLinerLayout.OnValueChangeListener() {
        @Override
        public void onLayoutAction(StepBtnLinerLayout s) {
        }

        @Override
        public void onValueChanged(int val, String valString, String[] options, StepBtnLinerLayout s) {
            // The three EQ bands only update the equalizer in AppState and raise a per-band
            // changed flag; no command is sent from these branches.
            if (s == volEq1) {
                AppState.getInstance().getEqualizer().setFirstBand(val);
                AppState.getInstance().firstBandChanged = true;
            } else if (s == volEq2) {
                AppState.getInstance().getEqualizer().setSecondBand(val);
                AppState.getInstance().secondBandChanged = true;
            } else if (s == volEq3) {
                AppState.getInstance().getEqualizer().setThirdBand(val);
                AppState.getInstance().thirdBandChanged = true;
            } else if (s == efxEnableDsp) {
                // The value is stored first and the command is then built from the stored field,
                // so AppState and what is sent always match.
                AppState.getInstance().dspEnable = val;
                BluetoothController.getInstance().send(CommandBuilder.buildDspEnable(AppState.getInstance().dspEnable));
            } else if (s == efxEnableLoudness) {
                AppState.getInstance().loudness = val;
                // Loudness has no dedicated builder here, so the generic build call is given the
                // message code and the value.
                BluetoothController.getInstance().send(
                        CommandBuilder.build(MessageType.MSG_LOUDNESS_ON_OFF.getCode(), AppState.getInstance().loudness));
            } else if (s == xbassFreq) {
                AppState.getInstance().xbassFreq = val;
                BluetoothController.getInstance().send(CommandBuilder.buildXbassFreq(AppState.getInstance().xbassFreq));
                // A bass frequency of 0 hides the gain control and any other value shows it, the
                // same rule loadSettings applies when reloading.
                if (AppState.getInstance().xbassFreq == 0) {
                    xbassGain.setVisibility(View.GONE);
                } else {
                    xbassGain.setVisibility(View.VISIBLE);
                }
            } else if (s == xbassGain) {
                // The step is turned into a stored gain: the listed device types store it as is,
                // and all others store three times the step, so step 4 becomes 12. loadSettings
                // divides by 3 for the same set of types to get the step back.
                switch (AppState.getInstance().getDeviceType()) {
                    case 2:
                    case 8:
                    case 13:
                    case 18:
                    case 19:
                    case 160:
                    case 161:
                    case 162:
                    case 163:
                    case 164:
                    case 165:
                    case 166:
                    case 167:
                    case 168:
                    case 169:
                        AppState.getInstance().xbassGain = val;
                        break;
                    default:
                        AppState.getInstance().xbassGain = val * 3;
                        break;
                }
                BluetoothController.getInstance().send(CommandBuilder.buildXbassGain(AppState.getInstance().xbassGain));
            } else if (s == drcSlope) {
                AppState.getInstance().drc.slope = val;
                BluetoothController.getInstance().send(CommandBuilder.buildDrcSlope(AppState.getInstance().drc.slope));
            } else if (s == drcGain) {
                AppState.getInstance().drc.gain = val;
                BluetoothController.getInstance().send(CommandBuilder.buildDrcGain(AppState.getInstance().drc.gain));
            } else if (s == drcEnable) {
                // The DRC switch has no state of its own: any positive step stores a gain of 5 and
                // zero or below stores 0, and a gain command is sent. loadSettings later shows the
                // switch as on whenever the gain is above 0.
                if (val > 0) {
                    AppState.getInstance().drc.gain = 5;
                } else {
                    AppState.getInstance().drc.gain = 0;
                }
                BluetoothController.getInstance().send(CommandBuilder.buildDrcGain(AppState.getInstance().drc.gain));
            } else if (s == efx3d) {
                AppState.getInstance().effect3d = val;
                BluetoothController.getInstance().send(CommandBuilder.buildEffect3d(AppState.getInstance().effect3d));
            }
        }
    };

    /**
     * Marks exactly one layout as selected when efxMode is in 0–8, and none for any other
     * value.
     */
    private void highlightSelected() {
        // Each layout is compared with the current efxMode, so the highlight follows AppState
        // rather than the view that was clicked.
        for (int i = 0; i < efxLayouts.length; i++) {
            if (i == AppState.getInstance().efxMode)
                efxLayouts[i].setSelected(true);
            else
                efxLayouts[i].setSelected(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false; the fragment returns it, and the framework
        // adds it to the container.
        View view = inflater.inflate(R.layout.fragment_efx, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Every id used below must exist in fragment_efx, since each result is dereferenced at once to
     * set a listener.
     */
    private void bindViews(View view) {
        // Bind EFX layouts
        efxLayouts = new LinearLayout[layoutIds.length];
        efxImages = new ImageView[ivIds.length];
        efxLabels = new TextView[tvIds.length];
        
        // The loop runs over efxLayouts.length, so ivIds and tvIds must have at least that many
        // entries.
        for (int i = 0; i < efxLayouts.length; i++) {
            efxLayouts[i] = view.findViewById(layoutIds[i]);
            efxImages[i] = view.findViewById(ivIds[i]);
            efxImages[i].setOnClickListener(efxClickListener);
            efxLabels[i] = view.findViewById(tvIds[i]);
            efxLabels[i].setOnClickListener(efxClickListener);
        }
        
        // Bind Settings
        volEq1 = (StepBtnLinerLayout) view.findViewById(R.id.sbll_vol_eq_1);
        volEq1.setOnValueChangeListener(valueChangeListener);
        volEq2 = (StepBtnLinerLayout) view.findViewById(R.id.sbll_vol_eq_2);
        volEq2.setOnValueChangeListener(valueChangeListener);
        volEq3 = (StepBtnLinerLayout) view.findViewById(R.id.sbll_vol_eq_3);
        volEq3.setOnValueChangeListener(valueChangeListener);
        efxEnableDsp = (StepBtnLinerLayout) view.findViewById(R.id.sbll_efx_enable_dsp);
        efxEnableDsp.setOnValueChangeListener(valueChangeListener);
        efxEnableLoudness = (StepBtnLinerLayout) view.findViewById(R.id.sbll_efx_enable_loudness);
        efxEnableLoudness.setOnValueChangeListener(valueChangeListener);
        xbassFreq = (StepBtnLinerLayout) view.findViewById(R.id.sbll_efx_xbass_freq);
        xbassFreq.setOnValueChangeListener(valueChangeListener);
        xbassGain = (StepBtnLinerLayout) view.findViewById(R.id.sbll_efx_xbass_gain);
        xbassGain.setOnValueChangeListener(valueChangeListener);
        drcSlope = (StepBtnLinerLayout) view.findViewById(R.id.sbll_efx_drc_slope);
        drcSlope.setOnValueChangeListener(valueChangeListener);
        drcGain = (StepBtnLinerLayout) view.findViewById(R.id.sbll_efx_drc_gain);
        drcGain.setOnValueChangeListener(valueChangeListener);
        drcEnable = (StepBtnLinerLayout) view.findViewById(R.id.sbll_efx_drc);
        drcEnable.setOnValueChangeListener(valueChangeListener);
        efx3d = (StepBtnLinerLayout) view.findViewById(R.id.sbll_efx_3d);
        efx3d.setOnValueChangeListener(valueChangeListener);
        
        // Bind layout containers and tabs
        LinearLayout layoutEfx = (LinearLayout)view.findViewById(R.id.layout_efx);
        LinearLayout layoutAdvanced = (LinearLayout)view.findViewById(R.id.layout_advanced);
        // The tabs share the preset click listener, which sends them to onTabSelected with index 0
        // or 1.
        tabEfx1 = (TextView)view.findViewById(R.id.tv_efx_tab_1);
        tabEfx2 = (TextView)view.findViewById(R.id.tv_efx_tab_2);
        
        // Tab click listeners
        tabEfx1.setOnClickListener(efxClickListener);
        tabEfx2.setOnClickListener(efxClickListener);
        
        // Initialize display
        refresh();
    }
    
    // Selecting a tab only refreshes the display
    private void onTabSelected(int tabIndex) {
        refresh();
    }
    
    private void refresh() {
        // Currently does nothing
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The controls are configured in three passes keyed on the device type: the first decides
     * whether the second EQ band shows, the second sets visibility and the bass gain range, and
     * the third converts the stored bass gain back to a step.
     */
    public void loadSettings() {
        // The second EQ band is shown only for these types; every other type hides it.
        switch (AppState.getInstance().getDeviceType()) {
            case 2:
            case 8:
            case 13:
            case 169:
            case 18:
            case 19:
            case 160:
            case 161:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
                volEq2.setVisibility(View.VISIBLE);
                break;
            default:
                volEq2.setVisibility(View.GONE);
                break;
        }
        volEq1.setValue(AppState.getInstance().getEqualizer().getFirstBand());
        volEq2.setValue(AppState.getInstance().getEqualizer().getSecondBand());
        volEq3.setValue(AppState.getInstance().getEqualizer().getThirdBand());
        // Each group sets visibility only for the controls it names, so any control a group leaves
        // out keeps whatever visibility it already had.
        switch (AppState.getInstance().getDeviceType()) {
            case 2:
            case 8:
            case 13:
            case 18:
            case 19:
            case 160:
            case 164:
            case 165:
            case 166:
                efxEnableLoudness.setVisibility(View.GONE);
                // Every type capped at 3 steps stores the gain unscaled; types with a maximum of
                // 10 store three times the step, so their largest stored gain is 30.
                xbassGain.setMax(3);
                drcGain.setVisibility(View.GONE);
                drcSlope.setVisibility(View.GONE);
                drcEnable.setVisibility(View.GONE);
                break;
            case 4:
            case 12:
                efxEnableLoudness.setVisibility(View.VISIBLE);
                xbassGain.setMax(10);
                xbassFreq.setVisibility(View.GONE);
                xbassGain.setVisibility(View.GONE);
                drcEnable.setVisibility(View.GONE);
                drcSlope.setVisibility(View.GONE);
                drcGain.setVisibility(View.GONE);
                efx3d.setVisibility(View.GONE);
                break;
            case 161:
            case 162:
            case 163:
            case 167:
            case 168:
            case 169:
                efxEnableLoudness.setVisibility(View.GONE);
                xbassGain.setMax(3);
                xbassFreq.setVisibility(View.GONE);
                xbassGain.setVisibility(View.GONE);
                drcEnable.setVisibility(View.GONE);
                drcSlope.setVisibility(View.GONE);
                drcGain.setVisibility(View.GONE);
                efx3d.setVisibility(View.GONE);
                break;
            default:
                efxEnableLoudness.setVisibility(View.VISIBLE);
                xbassGain.setMax(10);
                // drcSwitchOnly picks between the single on/off switch and the slope and gain
                // pair. Both paths write drc.gain, so either view of it stays consistent.
                if (AppState.getInstance().drcSwitchOnly) {
                    drcSlope.setVisibility(View.GONE);
                    drcGain.setVisibility(View.GONE);
                    drcEnable.setVisibility(View.VISIBLE);
                } else {
                    drcSlope.setVisibility(View.VISIBLE);
                    drcGain.setVisibility(View.VISIBLE);
                    drcEnable.setVisibility(View.GONE);
                }
                break;
        }
        // The highlight is reapplied on reload, so it follows whatever efxMode currently
        // holds.
        highlightSelected();
        // Values are applied after the visibility passes, so hidden controls still get the stored
        // values.
        efxEnableDsp.setValue(AppState.getInstance().dspEnable);
        efxEnableLoudness.setValue(AppState.getInstance().loudness);
        xbassFreq.setValue(AppState.getInstance().xbassFreq);
        switch (AppState.getInstance().getDeviceType()) {
            case 2:
            case 8:
            case 13:
            case 18:
            case 19:
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 168:
            case 169:
                xbassGain.setValue(AppState.getInstance().xbassGain);
                break;
            default:
                // Integer division gives back the step: a stored 12 shows as 4, and a stored 14
                // also shows as 4.
                xbassGain.setValue(AppState.getInstance().xbassGain / 3);
                break;
        }
        // This runs after the device switch: a bass frequency of 0 hides xbassGain, and any other
        // shows it only where the switch left the frequency control shown.
        if (AppState.getInstance().xbassFreq == 0) {
            xbassGain.setVisibility(View.GONE);
        } else {
            xbassGain.setVisibility(xbassFreq.getVisibility());
        }
        drcSlope.setValue(AppState.getInstance().drc.slope);
        drcGain.setValue(AppState.getInstance().drc.gain);
        // The switch shows on for any positive gain, which covers both the 5 the switch writes and
        // any gain set through drcGain.
        if (AppState.getInstance().drc.gain > 0) {
            drcEnable.setValue(1);
        } else {
            drcEnable.setValue(0);
        }
        efx3d.setValue(AppState.getInstance().effect3d);
    }

    /**
     * Lets code outside the fragment reapply the preset highlight from the current efxMode without
     * reloading the other settings.
     */
    public void refreshSelection() {
        highlightSelected();
    }
}
