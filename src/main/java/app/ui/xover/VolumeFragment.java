/*
 * Shows main volume, sub volume and three equalizer bands as five KnobFragment children, each with
 * a text label beside it. Turning a knob writes the value into the AppState singleton and raises
 * that value's change flag (needVolumeSync, subVolumeChanged or a band flag) for other code to act
 * on. It also echoes the value to the knob text and label. The reverse path is updateVisibility:
 * it reads the device type to show or hide the sub-volume and second-band rows and set the sub
 * knob's maximum, then pushes the stored values back into the knobs. initViews must have run,
 * through onCreateView, before updateVisibility is called.
 */
package app.ui.xover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caltetor.nosio_application.service.BTService;
import com.zcm.zcm_application.R;

import app.dsp.core.protocol.AppState;

public class VolumeFragment extends Fragment {
    private RelativeLayout volSubLayout;

    private KnobFragment volMainSlider;

    private KnobFragment volSubSlider;

    private TextView volMainText;

    private TextView volSubText;

    /**
     * Containers of the three band rows; updateVisibility switches the visibility of index 1 only.
     */
    private RelativeLayout[] eqLayouts;

    private KnobFragment[] eqSliders;

    private TextView[] eqTexts;

    /**
     * Resource ids looked up by index 0..2, matching the positions in eqSliders and eqTexts.
     */
    private static final int[] eqLayoutIds =
        new int[]{R.id.layout_eq_1, R.id.layout_eq_2, R.id.layout_eq_3};

    private static final int[] eqVolumeTextIds =
        new int[]{R.id.tv_vol_eq_1, R.id.tv_vol_eq_2, R.id.tv_vol_eq_3};

    /**
     * Stores the new main volume and flags it for syncing; the labels read the value back from
     * AppState rather than using newValue.
     */
    KnobListener mainVolumeListener = new KnobListener() {
        @Override
        public void onKnobValueChanged(int newValue) {
            AppState.getInstance().mainVolume = newValue;
            AppState.getInstance().needVolumeSync = true;
            volMainSlider.setValueText(String.format("%d", AppState.getInstance().mainVolume));
            volMainText.setText(String.format("%d", AppState.getInstance().mainVolume));
        }
    };

    /**
     * Sub volume listener; the number shown depends on the device type, as in updateVolume.
     */
    KnobListener subVolumeListener = new KnobListener() {
        @Override
        public void onKnobValueChanged(int newValue) {
            AppState.getInstance().subVolume = newValue;
            AppState.getInstance().subVolumeChanged = true;
            // Four device types show the stored value as is. Every other type shows it minus 8,
            // e.g. a stored 8 shows as 0 and 16 as 8.
            switch (AppState.getInstance().getDeviceType()) {
                case 0xa0: // 160
                    volSubSlider.setValueText(String.format("%d", AppState.getInstance().subVolume));
                    volSubText.setText(String.format("%d", AppState.getInstance().subVolume));
                    break;
                case 0xa4: // 164
                    volSubSlider.setValueText(String
                        .format("%d", AppState.getInstance().subVolume));
                    volSubText.setText(String
                        .format("%d", AppState
                        .getInstance().subVolume));
                    break;
                case 0xa5:
                case 0xa6:
                    volSubSlider.setValueText(String.format("%d", AppState.getInstance().subVolume));
                    volSubText.setText(String.format("%d", AppState.getInstance().subVolume));
                    break;
                default:
                    // other sources show the sub volume with an offset of 8
                    volSubSlider.setValueText(String
                        .format("%d", AppState
                        .getInstance().subVolume - 8));
                    volSubText.setText(String
                        .format("%d", AppState.getInstance()
                        .subVolume - 8));
                    break;
            }
        }
    };

    /**
     * Each band listener stores the value through the equalizer setter and flags the band. It then
     * reads the value back and shows it minus 7 in dB, e.g. a stored 7 shows "0dB" and 14 shows
     * "7dB".
     */
    KnobListener eq1Listener = new KnobListener() {
        @Override
        public void onKnobValueChanged(int newValue) {
            AppState.getInstance().getEqualizer().setFirstBand(newValue);
            AppState.getInstance().firstBandChanged = true;
            eqSliders[0].setValueText(String
                .format("%d", AppState
                .getInstance().getEqualizer().getFirstBand() - 7));
            eqTexts[0].setText(String
                .format("%ddB", AppState
                .getInstance().getEqualizer().getFirstBand() - 7));
        }
    };

    /**
     * Same pattern as eq1Listener for the second band, at index 1 in the arrays.
     */
    KnobListener eq2Listener = new KnobListener() {
        @Override
        public void onKnobValueChanged(int newValue) {
            AppState.getInstance().getEqualizer().setSecondBand(newValue);
            AppState.getInstance().secondBandChanged = true;
            eqSliders[1].setValueText(String.format("%d", AppState.getInstance().getEqualizer().getSecondBand() - 7));
            eqTexts[1].setText(String.format("%ddB", AppState.getInstance().getEqualizer().getSecondBand() - 7));
        }
    };

    /**
     * Same pattern for the third band, at index 2.
     */
    KnobListener eq3Listener = new KnobListener() {
        @Override
        public void onKnobValueChanged(int newValue) {
            AppState.getInstance().getEqualizer().setThirdBand(newValue);
            AppState.getInstance().thirdBandChanged = true;
            eqSliders[2].setValueText(String.format("%d", AppState.getInstance().getEqualizer().getThirdBand() - 7));
            eqTexts[2].setText(String.format("%ddB", AppState.getInstance().getEqualizer().getThirdBand() - 7));
        }
    };

    /**
     * Pushes the stored band values into the knobs and shows each minus 7, the same offset the
     * band listeners use, so a knob and its label agree whichever side changed last.
     */
    private void updateEqualizer() {

        // eq1
        eqSliders[0].setValue(AppState.getInstance().getEqualizer().getFirstBand());
        eqSliders[0].setValueText(String.format("%d", AppState.getInstance().getEqualizer().getFirstBand() - 7));
        eqTexts[0].setText(String.format("%ddB", AppState.getInstance().getEqualizer().getFirstBand() - 7));

        // eq2
        eqSliders[1].setValue(AppState.getInstance().getEqualizer().getSecondBand());
        eqSliders[1].setValueText(String.format("%d", AppState.getInstance().getEqualizer().getSecondBand() - 7));
        eqTexts[1].setText(String.format("%ddB", AppState.getInstance().getEqualizer().getSecondBand() - 7));

        // eq3
        eqSliders[2].setValue(AppState.getInstance().getEqualizer().getThirdBand());
        eqSliders[2].setValueText(String.format("%d", AppState.getInstance().getEqualizer().getThirdBand() - 7));
        eqTexts[2].setText(String.format("%ddB", AppState.getInstance().getEqualizer().getThirdBand() - 7));
    }

    /**
     * Reapplies mainVolumeMax before the value, since initViews read it only once at creation;
     * updateVisibility sets the sub knob's maximum.
     */
    private void updateVolume() {
        volMainSlider.setMaxValue(AppState.getInstance().mainVolumeMax);
        volMainSlider.setValue(AppState.getInstance().mainVolume);
        volMainSlider.setValueText(String.format("%d", AppState.getInstance().mainVolume));
        volMainText.setText(String.format("%d", AppState.getInstance().mainVolume));

        volSubSlider.setValue(AppState.getInstance().subVolume);
        // Same device-type offset as subVolumeListener: raw for the four listed types, minus 8 for
        // all others.
        switch (AppState.getInstance().getDeviceType()) {
            case 0xa0: // 160
                volSubSlider.setValueText(String.format("%d", AppState.getInstance().subVolume));
                volSubText.setText(String
                    .format("%d", AppState.getInstance().subVolume));
                break;
            case 0xa4: // 164
                volSubSlider.setValueText(String.format("%d", AppState.getInstance().subVolume));
                volSubText.setText(String.format("%d", AppState
                    .getInstance().subVolume));
                break;
            case 0xa5:
            case 0xa6:
                volSubSlider.setValueText(String.format("%d", AppState.getInstance().subVolume));
                volSubText.setText(String
                    .format("%d", AppState
                    .getInstance().subVolume));
                break;
            default:
                volSubSlider.setValueText(String
                    .format("%d", AppState
                    .getInstance().subVolume - 8));
                volSubText.setText(String.format("%d", AppState.getInstance()
                    .subVolume - 8));
                break;
        }
    }

    /**
     * Looks up the layouts and labels, creates the five knobs with their listeners, and adds them
     * in one transaction as child fragments inside their container layouts.
     */
    private void initViews(View view) {
        volSubLayout = (RelativeLayout)view.findViewById(R.id.layout_vol_sub);

        eqLayouts = new RelativeLayout[3];
        for (int i = 0; i < 3; i++) {
            eqLayouts[i] = (RelativeLayout)view.findViewById(eqLayoutIds[i]);
        }

        // The main knob is built with mainVolumeMax as read at this moment; updateVolume applies
        // it again later.
        volMainSlider = new KnobFragment(1, AppState.getInstance().mainVolumeMax);
        volMainSlider.setKnobListener(mainVolumeListener);

        volSubSlider = new KnobFragment(1, 16);
        volSubSlider.setKnobListener(subVolumeListener);

        volMainText = (TextView)view.findViewById(R.id.tv_vol_1);
        volSubText = (TextView)view.findViewById(R.id.tv_vol_2);

        eqSliders = new KnobFragment[3];
        eqTexts = new TextView[3];

        // All three band knobs are created with the same arguments; index i pairs eqSliders[i]
        // with eqTexts[i] and eqLayouts[i].
        for (int i = 0; i < 3; i++) {
            eqSliders[i] = new KnobFragment(2, 14);
            eqTexts[i] = (TextView)view.findViewById(eqVolumeTextIds[i]);
        }

        eqSliders[0].setKnobListener(eq1Listener);
        eqSliders[1].setKnobListener(eq2Listener);
        eqSliders[2].setKnobListener(eq3Listener);

        // The child fragment manager ties the knobs to this fragment's lifecycle; the container
        // ids belong to the inflated layout.
        androidx.fragment.app.FragmentTransaction transaction =
            getChildFragmentManager().beginTransaction();
        transaction.add(R.id.layout_vol_1, volMainSlider);
        transaction.add(R.id.layout_vol_2, volSubSlider);
        transaction.add(R.id.layout_vol_eq_1, eqSliders[0]);
        transaction.add(R.id.layout_vol_eq_2, eqSliders[1]);
        transaction.add(R.id.layout_vol_eq_3, eqSliders[2]);
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_vol, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void setBtService(BTService btService) {
    }

    /**
     * Adjusts the layout to the connected device type and then refreshes every knob and label,
     * bringing the whole screen in line with AppState.
     */
    public void updateVisibility() {
        // The listed device types hide the sub-volume row; all other types show it.
        switch (AppState.getInstance().getDeviceType()) {
            case 0x0004:
            case 0x000c:
            case 0x00a7:
            case 0xa2:
            case 0xa3:
                volSubLayout.setVisibility(View.GONE);
                break;
            default:
                volSubLayout.setVisibility(View.VISIBLE);
                break;
        }

        // The listed types show the second band row and cap the sub knob at 8; any other type
        // hides that row and uses 16. The maximum is set here, before updateVolume applies the
        // value.
        switch (AppState.getInstance().getDeviceType()) {
            case 0x0002:
            case 0x0008:
            case 0x000d:
            case 0xa0:
            case 0x12:
            case 0x13:
                eqLayouts[1].setVisibility(View.VISIBLE);
                volSubSlider.setMaxValue(8);
                break;
            case 0xa4:
            case 0xa5:
            case 0xa6:
                eqLayouts[1].setVisibility(View.VISIBLE);
                volSubSlider.setMaxValue(8);
                break;
            default:
                eqLayouts[1].setVisibility(View.GONE);
                volSubSlider.setMaxValue(16);
                break;
        }
        updateVolume();
        updateEqualizer();
    }
}
