/*
 * Drives an equalizer screen: a line chart of per-band gains, a horizontal strip of up to 40 child
 * band fragments, nine effect radio buttons, and step buttons that edit the gain, frequency or Q
 * of the selected band. onCreateView binds the views and sets up the chart for the current model
 * in initChart, then adds the band fragments. refreshAll later shows or hides bands and controls
 * for that model and reloads every band from the player state's bandGains, bandFreqIndex and
 * qValues arrays. Edits go out through the EqListener passed to setActionListener. The fields
 * paramMode, currentBand, gainValue, freq_index, freqValue and Q describe the band being edited
 * and are shared by the button, touch, chart and adjuster callbacks.
 */
package app.ui.xover;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointD;
import com.caltetor.nosio_application.service.BTService;
import com.zcm.zcm_application.R;

import java.util.ArrayList;
import java.util.List;

import app.dsp.core.config.EqPresets;
import app.control.DelayAdjustListener;
import app.control.DelayAdjuster;
import app.model.EqPoint;
import app.dsp.core.protocol.AppState;
import app.dsp.core.util.AppLog;
import app.dsp.core.util.FrequencyUtils;

/**
 * The click, touch and band callbacks call actionListener with no null check, and onDestroyView
 * clears it. setActionListener must therefore be called for each newly created view before the
 * user can interact with it.
 */
public class EQSetupFragment extends Fragment {

    // PEQ params
    private Button btnBack, btnEqLand, btnPeqUp, btnPeqDown, btnPeqSub, btnPeqAdd, btnEqReset;
    /**
     * The radio at position i stands for effect mode i. The click handler reports i, and
     * updateEfxChecks compares i with AppState's efxMode.
     */
    private RadioButton[] efxRadios;
    private TextView tvLabelQ, tvEfx, tvPeqParams;
    private LinearLayout layoutEqBottom, layoutLineChart, layoutEfxCover;
    /**
     * Nine radio ids, in the same order as the effect label string arrays that bindViews and
     * updateEfxText index by position.
     */
    private static final int[] efxRadioIds = {
            R.id.rd_efx_1,
            R.id.rd_efx_2,
            R.id.rd_efx_3,
            R.id.rd_efx_4,
            R.id.rd_efx_5,
            R.id.rd_efx_6,
            R.id.rd_efx_7,
            R.id.rd_efx_8,
            R.id.rd_efx_9
    };
    private LineChart lineChart;

    private EqListener actionListener;

    /**
     * Index of the band being edited. It starts at 0 and changes only through setCurrentBand.
     */
    private int currentBand;
    /**
     * Top of the chart's gain scale. initChart overwrites it per model with either 16 or 36, and
     * the chart touch handler clamps to it.
     */
    public int maxGain = 16;
    /**
     * Starts at EqPresets.bandCount, which also sizes the arrays below. initChart then sets a
     * per-model count, so that count must not exceed EqPresets.bandCount or the fill loop there
     * runs past the arrays.
     */
    public int bandCount = EqPresets.bandCount;
    private int bandMode = 1;
    /**
     * bandValues, bandBytes and bandValueList hold the same per-band chart values. bandValues is
     * what refreshChart plots, and bandValueList is what the chart touch handler compares against
     * to detect a change.
     */
    private int[] bandValues = new int[bandCount];
    private byte[] bandBytes = new byte[bandCount];
    private ArrayList<Integer> bandValueList = new ArrayList<>();
    private List<EqPoint> bandDataList = new ArrayList<EqPoint>();

    /**
     * Routes clicks from the effect radios and the plain buttons. Each radio reports its position,
     * and the up and down buttons cycle paramMode and refresh the highlight and the parameter text
     * for the current band.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            for (int i = 0; i < efxRadios.length; i++) {
                if (v == efxRadios[i]) {
                    actionListener.onEfxSelected(i);
                }
            }
            if (v == btnEqReset) {
                actionListener.resetAll();
            } else if (v == btnBack) {
                actionListener.onBack();
            } else if (v == btnEqLand) {
                actionListener.openStyleDialog();
            } else if (v == btnPeqUp) {
                // The wrap bounds are 1 and 2 while PARAM_FREQ is 0. So up goes 1 to 0 to 2 (gain
                // to Q) and 2 to 1 (Q to gain), and from 0 it lands on 2. Both buttons therefore
                // alternate between gain and Q.
                paramMode--;
                if (paramMode < 1) {
                    paramMode = 2;
                }
                updateBandIndicators(currentBand, true, paramMode);
                updateParamText(paramMode);
            } else if (v == btnPeqDown) {
                paramMode++;
                if (paramMode > 2) {
                    paramMode = 1;
                }
                updateBandIndicators(currentBand, true, paramMode);
                updateParamText(paramMode);
            }
        }
    };

    /**
     * On press, sets the adjuster's range and start value from the current parameter, then starts
     * it with 1 for the minus button or 0 for the plus button. Release or cancel stops it. The
     * adjuster reports each new value to eqParamListener.
     */
    private View.OnTouchListener peqTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v == btnPeqSub || v == btnPeqAdd) {
                    if (paramMode == PARAM_GAIN) {
                        // Ranges per parameter: raw gain is 0..36 (18 shows as 0 dB), frequency is
                        // an index into FrequencyUtils.FREQUENCIES, and Q runs from 1 to 20.
                        eqController.setMin(0);
                        eqController.setMax(36);
                        eqController.setValue(gainValue);
                    } else if (paramMode == PARAM_FREQ) {
                        eqController.setMin(0);
                        eqController.setMax(FrequencyUtils.FREQUENCIES.length - 1);
                        eqController.setValue(freq_index);
                    } else if (paramMode == PARAM_Q) {
                        eqController.setMin(1);
                        eqController.setMax(20);
                        eqController.setValue(Q);
                    }
                    if (v == btnPeqSub) {
                        eqController.start(1);
                    } else {
                        eqController.start(0);
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (v == btnPeqSub || v == btnPeqAdd) {
                    eqController.stop();
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (v == btnPeqSub || v == btnPeqAdd) {
                    eqController.stop();
                }
            }
            // Returning false leaves the event unconsumed, so the button still gets its normal
            // press handling.
            return false;
        }
    };
    /**
     * Forty containers, one per possible band fragment. setupPeqViews and refreshAll index them in
     * parallel with peqFragments and peqLayouts.
     */
    private static final int[] peqLayoutIds = {
            R.id.layout_track_peq_1,
            R.id.layout_track_peq_2,
            R.id.layout_track_peq_3,
            R.id.layout_track_peq_4,
            R.id.layout_track_peq_5,
            R.id.layout_track_peq_6,
            R.id.layout_track_peq_7,
            R.id.layout_track_peq_8,
            R.id.layout_track_peq_9,
            R.id.layout_track_peq_10,
            R.id.layout_track_peq_11,
            R.id.layout_track_peq_12,
            R.id.layout_track_peq_13,
            R.id.layout_track_peq_14,
            R.id.layout_track_peq_15,
            R.id.layout_track_peq_16,
            R.id.layout_track_peq_17,
            R.id.layout_track_peq_18,
            R.id.layout_track_peq_19,
            R.id.layout_track_peq_20,
            R.id.layout_track_peq_21,
            R.id.layout_track_peq_22,
            R.id.layout_track_peq_23,
            R.id.layout_track_peq_24,
            R.id.layout_track_peq_25,
            R.id.layout_track_peq_26,
            R.id.layout_track_peq_27,
            R.id.layout_track_peq_28,
            R.id.layout_track_peq_29,
            R.id.layout_track_peq_30,
            R.id.layout_track_peq_31,
            R.id.layout_track_peq_32,
            R.id.layout_track_peq_33,
            R.id.layout_track_peq_34,
            R.id.layout_track_peq_35,
            R.id.layout_track_peq_36,
            R.id.layout_track_peq_37,
            R.id.layout_track_peq_38,
            R.id.layout_track_peq_39,
            R.id.layout_track_peq_40
    };
    private EqBandFragment[] peqFragments;
    private LinearLayout[] peqLayouts;
    private HorizontalScrollView peqScrollView;
    /**
     * Width of one band view, measured once in the first global layout pass. It stays 0 until
     * then, so scrollToBand scrolls to 0 before layout.
     */
    private int bandWidth;
    private int scrollWindowWidth;
    private int scrollMaxWidth;
    /**
     * These values are both the paramMode states and the case labels in updateParamText,
     * updateBandIndicators and the adjuster callbacks. An unknown value matches none of them, so
     * nothing is highlighted or sent.
     */
    private static final int PARAM_GAIN = 1;
    private static final int PARAM_FREQ = 0;
    private static final int PARAM_Q    = 2;
    private int paramMode  = PARAM_GAIN;
    /**
     * Raw gain for the current band. updateParamText shows it as gainValue - 18, so the starting
     * 18 reads as 0 dB.
     */
    private int gainValue  = 18;
    private int freq_index = 0;
    private double freqValue = FrequencyUtils.FREQUENCIES[freq_index];
    /**
     * Starts at 1, which equals the minimum the touch handler gives the adjuster for Q.
     */
    private int Q          = 1;
    private DelayAdjuster eqController;
    /**
     * Receives each value the adjuster steps to. It stores the value into the field for the active
     * parameter and sends it through applyParam. Nothing happens while an effect mode other than 0
     * is selected, which matches updateEfxText hiding the EQ controls in that case.
     */
    private DelayAdjustListener eqParamListener = new DelayAdjustListener() {
        @Override
        public void onValueChanged(int newValue) {
            if (AppState.getInstance().efxMode == 0) {
                if (paramMode == PARAM_GAIN) {
                    switch (AppState.getPlayerState().getModel()) {
                        case 2:
                        case 19:
                        case 160:
                        case 164:
                        case 165:
                        case 166:
                        case 168:
                            // gain is limited to 10..26 on these models
                            if (newValue > 26) {
                                // Example: on model 2, a step to 30 is stored as 26 and a step to
                                // 4 is stored as 10. Both then go to applyParam clamped.
                                gainValue = 26;
                            } else if (newValue < 10) {
                                gainValue = 10;
                            } else {
                                gainValue = newValue;
                            }
                            break;
                        default:
                            gainValue = newValue;
                            break;
                    }
                } else if (paramMode == PARAM_FREQ) {
                    freq_index = newValue;
                    // newValue is used directly as an array index. It stays valid because the
                    // adjuster's range for this mode is 0..FREQUENCIES.length - 1.
                    freqValue = FrequencyUtils.FREQUENCIES[freq_index];
                    AppLog.log("EQSetupFragment", "freq_index: " + freq_index);
                } else if (paramMode == PARAM_Q) {
                    Q = newValue;
                }
                applyParam();
            }
        }
    };

    public void onBandChanged(int index) {
    }

    public void onServiceBound(BTService service) {
    }

    @Override
    public void onDestroyView() {
        // Dropping the listener keeps this fragment from reaching the host once its view is gone.
        // Any callback that arrives after this point will find actionListener null.
        actionListener = null;
        super.onDestroyView();
    }

    public void setActionListener(EqListener l) {
        this.actionListener = l;
    }

    /**
     * Formats the active parameter for tvPeqParams. Gain shows as dB relative to raw 18, for
     * example 24 becomes "6dB". Frequency below 1000 shows as whole Hz, for example 250.7 becomes
     * "250Hz". Q shows with one decimal, for example 5 becomes "5.0".
     */
    private void updateParamText(int mode) {
        switch (mode) {
            case PARAM_GAIN:
                tvPeqParams.setText(String.format("%ddB", gainValue - 18));
                break;
            case PARAM_FREQ:
                if (freqValue < 100) {
                    tvPeqParams.setText(String.format("%dHz", (int) freqValue));
                } else if (freqValue < 1000) {
                    tvPeqParams.setText(String.format("%dHz",  (int) freqValue));
                } else if (freqValue < 10000) {
                    // Between 1 and 10 kHz two decimals are kept, so 2500 becomes "2.50kHz". At 10
                    // kHz and above one decimal is used, after capping at the last table
                    // frequency.
                    double valueF = freqValue / 1000;
                    tvPeqParams.setText(String.format("%.2fkHz",  valueF));
                } else {
                    double maxFreq = freqValue;
                    if (maxFreq > FrequencyUtils.FREQUENCIES[FrequencyUtils.FREQUENCIES.length - 1])
                        maxFreq = FrequencyUtils.FREQUENCIES[FrequencyUtils.FREQUENCIES.length - 1];
                    double valueF = maxFreq / 1000;
                    tvPeqParams.setText(String.format("%.1fkHz",  valueF));
                }
                break;
            case PARAM_Q:
                tvPeqParams.setText(String.format("%.1f", (double)Q));
                break;
        }
    }

    /**
     * Configures the gain chart with zoom, drag, highlight, legend and description turned off.
     * Touches are still received, so a tap or drag sets the gain of the nearest band directly.
     */
    private void setupChart(View view) {

        lineChart = (LineChart) view.findViewById(R.id.eqChartView_LineChart);

        lineChart.setBackgroundColor(Color.TRANSPARENT); // Set màu nền chart

        lineChart.setDragEnabled(false);        // Không cho phép kéo
        lineChart.setDoubleTapToZoomEnabled(false);      // Tắt zoom 2 lần khi click
        lineChart.setPinchZoom(false);         // Tắt zoom khi pinch
        lineChart.setScaleEnabled(false);       // Tắt zoom
        lineChart.setHighlightPerTapEnabled(false);    //không đổi màu khi click
        lineChart.setHighlightPerDragEnabled(false);   // Không đổi màu khi kéo điểm

        lineChart.getAxisRight().setEnabled(false);
        lineChart.getLegend().setEnabled(false);
        lineChart.getDescription().setEnabled(false);

        lineChart.setTouchEnabled(true); // Bật chạm để tương tác
        lineChart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent me) {

                /*begin Change value of touched point*/
                MPPointD touchPoint = lineChart.getValuesByTouchPoint(me.getX(), me.getY(), YAxis.AxisDependency.LEFT);
                // Touch coordinates are converted to chart values on the left axis and rounded to
                // the nearest band and whole gain step. Example: a touch at x = 3.6, y = 17.2 with
                // maxGain 16 gives band 4 and gain 16.
                int band =  (int)Math.round(touchPoint.x);
                // Clamping to bandCount - 1 keeps bandValueList.get in range, since initChart
                // fills that list with exactly bandCount entries.
                if (band > bandCount-1) band=bandCount-1;
                else if (band < 0) band = 0;

                int gain =  (int)Math.round(touchPoint.y);
                if (gain > maxGain) gain=maxGain;
                else if (gain < 0) gain = 0;

                // Only a changed value is written, so a drag that stays on one value sends a
                // single onGainChanged rather than one per move event.
                if (bandValueList.get(band) != gain) { //nếu giá trị thay đổi thì mới set vào
                    // All three per-band stores are updated together, so the redraw and any later
                    // comparison see the new gain.
                    bandValueList.set(band, gain);
                    bandValues[band] = gain;
                    bandBytes[band] = (byte) gain;

                    refreshChart(); //refresh sau khi đổi giá trị điểm

                    AppLog.log("EQSetupFragment", "band: "+ band +"  gain: "+ gain);

                    // The gain sent here is on the chart scale, 0..maxGain.
                    // peqCallback.onGainChanged shows that some models keep a 10-higher raw value,
                    // so any translation to a stored gain happens beyond this call.
                    if (gain >= 0) actionListener.onGainChanged(band, gain);
                }
                /*end Change value of touched point*/
                return false;
            }
        });
    }


    /**
     * Clears the selection flag and all three parameter highlights on every one of the 40 band
     * fragments, including hidden ones.
     */
    private void deselectAllBands() {
        for (int i = 0; i < peqFragments.length; i++) {
            peqFragments[i].setBandSelected(false);
            updateBandIndicators(i, false, paramMode);
        }
    }

    /**
     * Deselecting everything first guarantees exactly one band shows as selected, with only the
     * active parameter highlighted.
     */
    private void selectBand(int index) {
        deselectAllBands();
        peqFragments[index].setBandSelected(true);
        updateBandIndicators(index, true, paramMode);
    }

    /**
     * Callbacks from the child band fragments. A tap on a band's frequency, gain or Q field
     * chooses the parameter to edit and makes that band current. A drag in a band's gain control
     * sends the new gain.
     */
    EqBandListener peqCallback = new EqBandListener() {
        @Override
        public void onFreqClick(int index) {
            // When bandMode is 1 the tapped field becomes the edited parameter. Otherwise every
            // tap falls back to gain.
            paramMode = (bandMode == 1) ? PARAM_FREQ : PARAM_GAIN;
            setCurrentBand(index);
        }
        @Override
        public void onGainClick(int index) {
            paramMode = PARAM_GAIN;
            setCurrentBand(index);
        }
        @Override
        public void onGainChanged(int index, int gain) {
            switch (AppState.getPlayerState().getModel()) {
                case 2:
                case 19:
                case 160:
                case 164:
                case 165:
                case 166:
                case 168:
                    // For these models the band control's value is shifted up by 10 into the
                    // stored raw range. For example, 8 becomes 18, which displays as 0 dB. This
                    // mirrors the subtraction of 10 in loadAllBands.
                    gain = gain + 10;
                    break;
            }
            if (index != currentBand) {
                setCurrentBand(index);
            }
            actionListener.onBandGainSet(gain);
            // The dB label is refreshed from AppState's bandGains, not from gain, and the raw
            // control is left alone so it is not reset while it is being dragged.
            updateBandGain(currentBand, false);
        }

        @Override
        public void onQClick(int index) {
            paramMode = (bandMode == 1) ? PARAM_Q : PARAM_GAIN;
            setCurrentBand(index);
        }
    };
    /**
     * The order matters: the highlight uses the new currentBand, loadBandSettings pulls that
     * band's stored values into the edit fields before the parameter text is drawn, and only then
     * is the listener told which band is active.
     */
    private void setCurrentBand(int index) {
        currentBand = index;
        selectBand(index);
        loadBandSettings(index);
        actionListener.onChannelSelected(index);
    }
    /**
     * Reads the band's raw gain, frequency index and Q from the player state. Later adjuster steps
     * start from these values, and the parameter text shows them.
     */
    private void loadBandSettings(int index) {
        gainValue = AppState.getPlayerState().bandGains[index];
        freq_index = AppState.getPlayerState().bandFreqIndex[index];
        freqValue = FrequencyUtils.FREQUENCIES[freq_index];
        Q = AppState.getPlayerState().qValues[index];
        updateParamText(paramMode);
    }

    /**
     * Sends the active parameter for the current band to the listener and updates its band view.
     * Gain goes as the raw value, for example 18. Frequency goes as the log2Freq code of
     * freqValue. Q goes as is.
     */
    private void applyParam() {

        if (paramMode == PARAM_GAIN) {
            actionListener.onBandGainSet(gainValue);
            // Band labels and the chart are read back from AppState, so they show the new gain
            // only once the player state holds it.
            updateBandGain(currentBand, true);
            loadAllBands();
        } else if (paramMode == PARAM_FREQ) {
            int freqCode = FrequencyUtils.log2Freq(freqValue);
            actionListener.onBandFreqSet(freqCode);
            peqFragments[currentBand].setFreq(freqCode);
        } else if (paramMode == PARAM_Q) {
            actionListener.onQChanged(Q);
            updateBandQ(currentBand);
        }
        updateParamText(paramMode);
    }

    /**
     * Creates or reuses the 40 band fragments, adds the new ones to their containers in one
     * transaction, and creates the adjuster that the step buttons drive. It must run after
     * bindViews, which creates the views the step buttons use, and before any step button is
     * pressed.
     */
    public void setupPeqViews(View view) {

        peqScrollView = (HorizontalScrollView) view.findViewById(R.id.peq_scrollview);

        ViewTreeObserver vto = peqScrollView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the widths are measured once,
                // from the first complete layout, when the band fragments have their views.
                peqScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                bandWidth = peqFragments[0].getView().getWidth();
                scrollWindowWidth = peqScrollView.getWidth();
                // The scroll extent counts EqPresets.bandCount bands of equal width, measured
                // from the first band view.
                scrollMaxWidth = bandWidth * EqPresets.bandCount;

                AppLog.log("EQSetupFragment", "widthPEQFragment: " + bandWidth);
                AppLog.log("EQSetupFragment", "widthScrollViewWindow: " + scrollWindowWidth);
                AppLog.log("EQSetupFragment", "widthScrollViewMax: " + scrollMaxWidth);
            }
        });

        peqLayouts = new LinearLayout[peqLayoutIds.length];
        peqFragments = new EqBandFragment[peqLayoutIds.length];
        // One band fragment is created per container, all 40 regardless of model. refreshAll later
        // hides the extra containers per model. Bands that the child manager still holds, when
        // only the view is recreated, are reused rather than added again.
        for (int i = 0; i < peqFragments.length; i++) {
            // After the view is recreated, the child fragment manager may still hold the earlier
            // band fragments by container id. Looking them up first avoids adding a second
            // fragment to the same container.
            peqFragments[i] = (EqBandFragment) getChildFragmentManager().findFragmentById(peqLayoutIds[i]);
            if (peqFragments[i] == null) {
                peqFragments[i] = new EqBandFragment(i);
            }
            // The callback is set on reused fragments as well, so they report to this instance's
            // peqCallback.
            peqFragments[i].setBandListener(peqCallback);
            peqLayouts[i] = view.findViewById(peqLayoutIds[i]);
        }
        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
        for (int i = 0; i < peqFragments.length; i++) {
            if (!peqFragments[i].isAdded()) {
                ft.add(peqLayoutIds[i], peqFragments[i]);
            }
        }
        // Containers past EqPresets.bandCount are hidden at setup. The default branch in
        // refreshAll shows them all again before hiding per model.
        for (int i = EqPresets.bandCount; i < peqFragments.length; i++) {
            peqLayouts[i].setVisibility(View.GONE);
        }
        ft.commit();

        // A new adjuster is made for each view, and eqParamListener becomes the only receiver of
        // its stepped values.
        eqController = new DelayAdjuster();
        eqController.setListener(eqParamListener);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews runs before setupPeqViews, so the chart and step buttons exist before the band
        // strip is built. refreshAll is needed afterwards to apply the model-specific visibility
        // and values.
        View view = inflater.inflate(R.layout.fragment_eqsetup, container, false);
        bindViews(view);
        setupPeqViews(view);
        return view;
    }

    /**
     * Finds the fixed controls and attaches the shared click and touch handlers, then builds the
     * chart. Model 168 takes its effect names from a different string array, which must hold at
     * least nine entries like the default one.
     */
    public void bindViews(View view) {
        btnBack = (Button) view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(buttonClickListener);

        btnEqLand = (Button) view.findViewById(R.id.btn_eq_land);
        btnEqLand.setOnClickListener(buttonClickListener);

        efxRadios = new RadioButton[efxRadioIds.length];
        for (int i = 0; i < efxRadios.length; i++) {
            efxRadios[i] = (RadioButton) view.findViewById(efxRadioIds[i]);
            // The model is read on each pass of the loop, so the labels follow whatever the player
            // state reports while the view is being built.
            if (AppState.getPlayerState().getModel() == 168) {
                efxRadios[i].setText(getResources().getStringArray(R.array.eq_efx_1)[i]);
            } else {
                efxRadios[i].setText(getResources().getStringArray(R.array.eq_efx)[i]);
            }
            efxRadios[i].setOnClickListener(buttonClickListener);
        }
        tvLabelQ = (TextView) view.findViewById(R.id.tv_label_q);
        layoutEqBottom = (LinearLayout) view.findViewById(R.id.layout_eq_bottom);
        layoutLineChart = (LinearLayout) view.findViewById(R.id.layout_line_chart);
        layoutEfxCover = (LinearLayout) view.findViewById(R.id.layout_efx_cover);
        tvEfx = (TextView) view.findViewById(R.id.tv_efx);

        btnEqReset = (Button) view.findViewById(R.id.btn_eq_reset);
        btnEqReset.setOnClickListener(buttonClickListener);

        btnPeqUp = (Button) view.findViewById(R.id.btn_peq_up);
        btnPeqUp.setOnClickListener(buttonClickListener);
        btnPeqDown = (Button) view.findViewById(R.id.btn_peq_down);
        btnPeqDown.setOnClickListener(buttonClickListener);
        btnPeqSub = (Button) view.findViewById(R.id.btn_peq_sub);
        btnPeqSub.setOnTouchListener(peqTouchListener);
        btnPeqAdd = (Button) view.findViewById(R.id.btn_peq_add);
        btnPeqAdd.setOnTouchListener(peqTouchListener);

        tvPeqParams = (TextView) view.findViewById(R.id.tv_peq_params);

        setupChart(view); //line chart
        initChart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets the band count and gain scale for the player's model, resets every visible band to
     * mid-scale, and writes that model's default frequency index table into the shared player
     * state. It then sets up the axes. Example: model 168 gives 14 bands with maxGain 16, so each
     * band starts at 8. A model with maxGain 36 starts at 18, the raw value shown as 0 dB.
     */
    public void initChart() {

        switch (AppState.getPlayerState().getModel()) {
            case 2:
            case 19:
                bandCount = 30;
                maxGain = 16;
                break;
            case 4:
            case 12:
            case 162:
                bandCount = 32;
                maxGain = 36;
                break;
            case 160:
            case 164:
            case 165:
            case 166:
                bandCount = 28;
                maxGain = 16;
                break;
            case 161:
            case 163:
            case 167:
            case 169:
                bandCount = 28;
                maxGain = 36;
                break;
            case 168:
                bandCount = 14;
                maxGain = 16;
                break;
            default:
                bandCount = EqPresets.bandCount;
                maxGain = 36;
                break;
        }

        // Clearing first keeps bandValueList at exactly bandCount entries, which the chart touch
        // handler relies on for its index range.
        bandValueList.clear();

        for (int i = 0; i < bandCount; i++) {

            /*begin create points on chart */
            byte constByte = (byte) (maxGain / 2);
            bandBytes[i] = constByte;
            bandValues[i] = constByte;
            bandValueList.add((int) bandBytes[i]);     // add to bandvalue List

            EqPoint eqPoint = new EqPoint();
            eqPoint.setIndex(i);
            switch (AppState.getPlayerState().getModel()) {
                case 4:
                case 12:
                case 162:
                    // This overwrites AppState's bandFreqIndex for every band up to bandCount. Any
                    // per-band frequencies held there beforehand are replaced by the model's
                    // preset table.
                    AppState.getPlayerState().bandFreqIndex[i] = EqPresets.freqIndexes32[i];
                    break;
                case 2:
                case 19:
                    AppState.getPlayerState().bandFreqIndex[i] = EqPresets.freqIndexes30[i];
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
            eqPoint.setLabel(formatFreq(AppState.getPlayerState().bandFreqIndex[i]));
            eqPoint.setValue(bandBytes[i]);
            bandDataList.add(eqPoint);
        }


        YAxis eqLEftAxis = lineChart.getAxisLeft();
        eqLEftAxis.mAxisMaximum = maxGain;
        // The axis tops out one unit above maxGain, so a band set to the maximum still sits below
        // the chart's upper edge.
        eqLEftAxis.setAxisMaximum(maxGain+1);
        eqLEftAxis.setAxisMinimum(0);

        eqLEftAxis.setSpaceTop(5);
        eqLEftAxis.setSpaceBottom(5);

        eqLEftAxis.setDrawAxisLine(false);
        eqLEftAxis.setDrawGridLines(false);

        XAxis eqXAxis = lineChart.getXAxis();

        eqXAxis.setAvoidFirstLastClipping(true);
        eqXAxis.setTextSize(1f);
        eqXAxis.setAxisLineWidth(0.5f);

        eqXAxis.setGridLineWidth(0.5f);
        eqXAxis.setGridColor(Color.GRAY);
        // The x axis spans band positions 0..bandCount - 1, one grid line per band because the
        // granularity is 1.
        eqXAxis.setAxisMaximum(bandCount-1);
        eqXAxis.setAxisMinimum(0);

        eqXAxis.setAvoidFirstLastClipping(true);
        eqXAxis.setAxisLineColor(56);
        eqXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        eqXAxis.setDrawGridLines(true);
        eqXAxis.setGranularity(1f);
        eqXAxis.setTextSize(2f);

        eqXAxis.setLabelCount(bandCount, false);
        eqXAxis.setTextColor(Color.WHITE);

        eqXAxis.setValueFormatter(new ValueFormatter() { // label tần số bên dưới chart
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Axis values are truncated to a band index, which then selects that band's
                // frequency label from the player state.
                return formatFreq(AppState.getPlayerState().bandFreqIndex[(int)value]);
            }
        });
    }

    /**
     * Builds the short axis label for a frequency table index. The value first goes through
     * log2Freq and back through toFreq, so the label shows the frequency that the sent code stands
     * for. Labels carry no unit beyond "k", for example a resulting 2500 gives "2.50k".
     */
    private String formatFreq(int index) {
        double freq = FrequencyUtils.FREQUENCIES[index];
        freq = FrequencyUtils.toFreq(FrequencyUtils.log2Freq(freq));
        if (freq < 100) {
            return String.format("%d", (int) freq);
        } else if (freq < 1000) {
            return String.format("%d", (int) freq);
        } else if (freq < 10000) {
            double valueF = freq / 1000;
            return String.format("%.2fk",  valueF);
        } else {
            double maxFreq = freq;
            if (maxFreq > FrequencyUtils.FREQUENCIES[FrequencyUtils.FREQUENCIES.length - 1])
                maxFreq = FrequencyUtils.FREQUENCIES[FrequencyUtils.FREQUENCIES.length - 1];
            double valueF = maxFreq / 1000;
            return String.format("%.1fk",  valueF);
        }
    }

    /**
     * Rebuilds the single line data set from bandValues on every call and replaces the chart's
     * data. It plots every slot of bandValues, while the x axis set in initChart spans only
     * 0..bandCount - 1.
     */
    private void refreshChart() {
        if (bandValueList == null) return;

        List<Entry> valsComp1 = new ArrayList<>();//Create an ArrayList of chart entries
        LineDataSet setComp1;

        for (int i= 0; i<bandValues.length; i++){
            Entry v1e1 = new Entry(i, bandValues[i]);
            valsComp1.add(v1e1);
        }

        setComp1 = new LineDataSet(valsComp1, "");

        setComp1.setColor(Color.WHITE);
        setComp1.setLineWidth(1f);
        setComp1.setDrawCircles(false);

        setComp1.setDrawValues(false);
        setComp1.setDrawFilled(true);

        int[] colorList = new int[5];
        colorList[0] = Color.RED;
        colorList[1] = Color.GREEN;
        colorList[2] = Color.BLUE;
        colorList[3] = 0xFFFFF700; // Yellow
        colorList[4] = 0xFFFC9303;

        // đổ màu gradient
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colorList);
        // An alpha of 150 out of 255 keeps the filled area partly transparent.
        gd.setAlpha(150);
        setComp1.setFillDrawable(gd);
        setComp1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

        setComp1.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                // The fill is drawn down to -maxGain, below the axis minimum of 0, so the colored
                // area always reaches the bottom edge of the visible chart.
                return -maxGain;
            }
        });

        LineData data = new LineData(setComp1);

        lineChart.setData(data);
        lineChart.invalidate(); // refresh
    }

    /**
     * Shows the current effect name and swaps the EQ controls for the cover view when an effect
     * other than 0 is active. INVISIBLE rather than GONE keeps the layout from shifting when the
     * mode changes.
     */
    private void updateEfxText() {
        int efxIndex = AppState.getInstance().efxMode;
        if (AppState.getPlayerState().getModel() == 168) {
            tvEfx.setText(getResources().getStringArray(R.array.eq_efx_1)[efxIndex]);
        } else {
            tvEfx.setText(getResources().getStringArray(R.array.eq_efx)[efxIndex]);
        }

        if (AppState.getInstance().efxMode == 0) {
            layoutEfxCover.setVisibility(View.INVISIBLE);
            layoutLineChart.setVisibility(View.VISIBLE);
            layoutEqBottom.setVisibility(View.VISIBLE);
        } else {
            layoutEfxCover.setVisibility(View.VISIBLE);
            layoutLineChart.setVisibility(View.INVISIBLE);
            layoutEqBottom.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * All three highlights are cleared first, so exactly one field is lit for a selected band and
     * none for a deselected band. The paramMode parameter shadows the field of the same name.
     */
    private void updateBandIndicators(int index, boolean isSelected, int paramMode) {
        peqFragments[index].setGainHighlighted(false);
        peqFragments[index].setFreqHighlighted(false);
        peqFragments[index].setQHighlighted(false);
        if (isSelected) {
            switch (paramMode) {
                case PARAM_FREQ:
                    peqFragments[index].setFreqHighlighted(true);
                    break;
                case PARAM_GAIN:
                    peqFragments[index].setGainHighlighted(true);
                    break;
                case PARAM_Q:
                    peqFragments[index].setQHighlighted(true);
                    break;
            }
        }
    }

    /**
     * Reapplies everything model-dependent and reloads from the player state: which effect radios
     * and band containers are visible, whether Q is shown, each band's gain, frequency and Q, the
     * current band selection, the effect views and the chart. It assumes onCreateView has already
     * run.
     */
    public void refreshAll() {
        // Every radio is made visible first, so hiding per model works the same no matter which
        // model was shown before.
        for (int i = 0; i < efxRadios.length; i++) {
            efxRadios[i].setVisibility(View.VISIBLE);
        }
        switch (AppState.getPlayerState().getModel()) {
            case 164:
                efxRadios[7].setVisibility(View.GONE);
                break;
            case 168:
                efxRadios[3].setVisibility(View.GONE);
                efxRadios[6].setVisibility(View.GONE);
                efxRadios[7].setVisibility(View.GONE);
                efxRadios[8].setVisibility(View.GONE);
                break;
        }
        switch (AppState.getPlayerState().getModel()) {
            case 4:
            case 12:
                // Models 4 and 12 show 32 bands with no Q. Model 162 also shows 32 bands but goes
                // through the default branch, which hides Q for it and then hides containers from
                // index 32 on.
                for (int i = 0; i < peqLayouts.length; i++) {
                    peqLayouts[i].setVisibility(i < 32 ? View.VISIBLE : View.GONE);
                }
                for (int i = 0; i < peqFragments.length; i++) {
                    peqFragments[i].setQVisible(false);
                }
                tvLabelQ.setVisibility(View.GONE);
                break;
            default:
                // Every container is shown before the model's trailing bands are hidden. The same
                // tvLabelQ visibility is set on every pass for a given model.
                for (int i = 0; i < peqLayouts.length; i++) {
                    peqLayouts[i].setVisibility(View.VISIBLE);
                    switch (AppState.getPlayerState().getModel()) {
                        case 161:
                        case 162:
                        case 163:
                        case 167:
                        case 169:
                            peqFragments[i].setQVisible(false);
                            tvLabelQ.setVisibility(View.GONE);
                            break;
                        default:
                            peqFragments[i].setQVisible(true);
                            tvLabelQ.setVisibility(View.VISIBLE);
                            break;
                    }
                }
                switch (AppState.getPlayerState().getModel()) {
                    case 2:
                    case 19:
                        for (int i = 30; i < 40; i++) {
                            peqLayouts[i].setVisibility(View.GONE);
                        }
                        break;
                    case 160:
                    case 161:
                    case 163:
                    case 164:
                    case 165:
                    case 166:
                    case 167:
                    case 169:
                        for (int i = 28; i < 40; i++) {
                            peqLayouts[i].setVisibility(View.GONE);
                        }
                        break;
                    case 162:
                        for (int i = 32; i < 40; i++) {
                            peqLayouts[i].setVisibility(View.GONE);
                        }
                        break;
                    case 168:
                        for (int i = 14; i < 40; i++) {
                            peqLayouts[i].setVisibility(View.GONE);
                        }
                        break;
                }
                break;
        }

        // Only the first EqPresets.bandCount bands are refreshed from AppState.
        for (int i = 0; i < EqPresets.bandCount; i++) {
            updateBandGain(i, true);
            updateBandFreq(i);
            updateBandQ(i);
        }
        // setCurrentBand runs only when paramMode is one of the three known parameters. It
        // reselects the band and notifies the listener again.
        switch (paramMode) {
            case PARAM_FREQ:
            case PARAM_GAIN:
            case PARAM_Q:
                setCurrentBand(currentBand);
                break;
        }
        updateEfxText();
        updateEfxChecks();
        loadAllBands();
    }

    /**
     * Checks only the radio whose position equals efxMode. If efxMode is 9 or more, every radio
     * ends up unchecked.
     */
    public void updateEfxChecks() {
        for (int i = 0; i < efxRadios.length; i++) {
            if (i == AppState.getInstance().efxMode) {
                efxRadios[i].setChecked(true);
            } else {
                efxRadios[i].setChecked(false);
            }
        }
    }

    /**
     * Scrolls so the band's left edge is at the window's left. For example, with 120-pixel bands,
     * index 5 scrolls to x = 600.
     */
    public void scrollToBand(int index) {
        setCurrentBand(index);
        peqScrollView.scrollTo(bandWidth * index, 0);
    }

    /**
     * Copies stored gains into bandValues on the chart scale and redraws. Other models use the raw
     * gain directly.
     */
    private void loadAllBands() {
        for (int i = 0; i < EqPresets.bandCount; i++) {
            int gain = AppState.getPlayerState().bandGains[i];
            switch (AppState.getPlayerState().getModel()) {
                case 2:
                case 19:
                case 160:
                case 164:
                case 165:
                case 166:
                case 168:
                    // clamp to 10..26 and shift to the chart's 0..16 range
                    if (gain > 26) {
                        gain = 26;
                    } else if (gain < 10) {
                        gain = 10;
                    }
                    // Example: a stored 18 plots at 8, the middle of the 0..16 scale, and a stored
                    // 30 is capped to 26 and plots at 16.
                    gain = gain - 10;
                    break;
            }
            bandValues[i] = gain;
        }
        refreshChart();
        updateEfxText();
    }

    /**
     * The stored index is turned into a table frequency and then into its log2Freq code, the same
     * form applyParam sends, before it is given to the band view.
     */
    public void updateBandFreq(int index) {
        int freqCode = AppState.getPlayerState().bandFreqIndex[index];
        freqCode = FrequencyUtils.log2Freq(FrequencyUtils.FREQUENCIES[freqCode]);
        peqFragments[index].setFreq(freqCode);
    }
    /**
     * The dB label is the raw gain minus 18, for example 24 shows 6. isRaw also moves the band's
     * raw control, which onGainChanged skips while the user is dragging it.
     */
    public void updateBandGain(int index, boolean isRaw) {
        peqFragments[index].setGainDb(AppState.getPlayerState().bandGains[index] - 18);
        if (isRaw) peqFragments[index].setGainRaw(AppState.getPlayerState().bandGains[index]);
    }
    /**
     * Shows the band's stored Q value as is.
     */
    public void updateBandQ(int index) {
        peqFragments[index].setQ(AppState.getPlayerState().qValues[index]);
    }
}
