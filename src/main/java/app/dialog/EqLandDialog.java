/*
 * Shows the equalizer as a line chart of per-band levels that the user edits by touching the
 * chart, with buttons to close, cycle the effect mode and request a reset. When the view is
 * created, initViews wires the buttons and sets up the chart. initChartData then picks the band
 * count and frequency table for the current device type and writes the table into the shared
 * player state, which the axis labels read. On every start, loadSavedValues copies the saved band
 * gains into three local level copies and redraws. Touches update those copies, rebuild the chart
 * and report band and level to the EqController; effect-mode and reset clicks are also forwarded
 * to it.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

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
import com.zcm.zcm_application.R;

import java.util.ArrayList;
import java.util.List;

import app.dsp.core.config.EqPresets;
import app.model.EqPoint;
import app.dsp.core.protocol.AppState;
import app.dsp.core.util.AppLog;
import app.dsp.core.util.FrequencyUtils;

/**
 * Call setListener before the user touches the chart or buttons, because the touch and click
 * handlers call the listener without a null check.
 */
public class EqLandDialog extends DialogFragment {
    private static final String TAG = "EQLandDialog";

    private EqController listener;

    private LineChart lineChart;
    /**
     * Top of the level range: touches clamp to 0..maxLevel, new bands start at maxLevel / 2 and
     * the y axis ends one step above it.
     */
    public int maxLevel = 16;
    /**
     * Starts as EqPresets.bandCount and is replaced in initChartData by the count for the device
     * type; every later loop over bands and the x-axis range use the replaced value.
     */
    public int pointCount = EqPresets.bandCount;
    /**
     * Three copies of the per-band levels are kept in step: pointValues feeds the chart entries,
     * pointValueList is what the touch handler compares against, and pointBytes holds the byte
     * form.
     */
    private int[] pointValues = new int[pointCount];
    private ArrayList<Integer> pointValueList = new ArrayList<>();
    private byte[] pointBytes = new byte[pointCount];
    /**
     * Gets one EqPoint per band, with its index, frequency label and starting level, each time
     * initChartData runs.
     */
    private List<EqPoint> pointList = new ArrayList<>();

    private Button backButton;
    private Button efxModeButton;
    private Button resetButton;
    private LinearLayout chartContainer;
    private LinearLayout efxCoverLayout;
    private TextView efxLabel;

    /**
     * Must run after initChart, because it configures lineChart's axes. It sets pointCount from
     * the device type, resets every band to the middle level, fills the shared bandFreqIndex table
     * and lines up x positions 0..pointCount-1 with the bands.
     */
    private void initChartData() {
        int type = AppState.getInstance().getDeviceType();
        int count;

        // number of EQ bands depends on the device type
        switch (type) {
            case 2:
            case 19:
                count = 30;
                break;
            case 4:
            case 12:
            case 162:
                count = 32;
                break;
            case 160:
            case 161:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 169:
                count = 28;
                break;
            case 168:
                count = 14;
                break;
            default:
                count = EqPresets.bandCount;
                break;
        }
        pointCount = count;

        // Cleared first so that, after the loop, the touch handler's list has exactly pointCount
        // entries indexed by band.
        pointValueList.clear();
        for (int i = 0; i < pointCount; i++) {
            // Each band starts at maxLevel / 2, so a maxLevel of 16 gives 8, the middle of the
            // range.
            pointBytes[i] = (byte) (maxLevel / 2);
            pointValues[i] = pointBytes[i];
            pointValueList.add((int) pointBytes[i]);

            EqPoint eqPoint = new EqPoint();
            eqPoint.setIndex(i);
            // Device types with the same band count can use different tables: of the 28-band
            // types, 160, 164, 165 and 166 take freqIndexes28A and 161, 163, 167 and 169 take
            // freqIndexes28B. The result is stored in the shared player state, where the axis
            // formatter reads it.
            switch (AppState.getInstance().getDeviceType()) {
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
            eqPoint.setLabel(formatFrequency(AppState.getPlayerState().bandFreqIndex[i]));
            eqPoint.setValue(pointBytes[i]);
            pointList.add(eqPoint);
        }

        YAxis axisLeft = lineChart.getAxisLeft();
        axisLeft.mAxisMaximum = maxLevel;
        // Leaves one step of room above the highest level, so the axis runs to 17 when maxLevel is
        // 16.
        axisLeft.setAxisMaximum(maxLevel + 1);
        axisLeft.setAxisMinimum(0f);
        axisLeft.setSpaceTop(5f);
        axisLeft.setSpaceBottom(5f);
        axisLeft.setDrawAxisLine(false);
        axisLeft.setDrawGridLines(false);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setTextSize(1f);
        xAxis.setAxisLineWidth(0.5f);
        xAxis.setGridLineWidth(0.5f);
        xAxis.setGridColor(Color.GRAY);
        // With granularity 1 and one label per band, each integer x from 0 to pointCount - 1 gets
        // one label; 30 bands give an axis from 0 to 29.
        xAxis.setAxisMaximum(pointCount - 1);
        xAxis.setAxisMinimum(0f);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setAxisLineColor(56);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);
        xAxis.setGranularity(1f);
        xAxis.setTextSize(2f);
        xAxis.setLabelCount(pointCount, false);
        xAxis.setTextColor(Color.WHITE);
        // Labels are looked up in bandFreqIndex when the axis is drawn, so they follow the table
        // last stored for the device type; the float x is truncated to a band index.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return formatFrequency(AppState.getPlayerState().bandFreqIndex[(int) value]);
            }
        });
    }

    /**
     * Turns off every built-in drag, zoom and highlight gesture, so a touch only moves a band
     * level through the listener below.
     */
    private void initChart(View view) {
        lineChart = view.findViewById(R.id.eqChartView_LineChart);
        lineChart.setBackgroundColor(Color.TRANSPARENT);
        lineChart.setDragEnabled(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setPinchZoom(false);
        lineChart.setScaleEnabled(false);
        lineChart.setHighlightPerTapEnabled(false);
        lineChart.setHighlightPerDragEnabled(false);

        lineChart.getAxisRight().setEnabled(false);
        lineChart.getLegend().setEnabled(false);
        lineChart.getDescription().setEnabled(false);

        lineChart.setTouchEnabled(true);
        lineChart.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // map the touch position to the nearest band and level
                MPPointD touchPoint = lineChart.getValuesByTouchPoint(motionEvent.getX(), motionEvent.getY(), YAxis.AxisDependency.LEFT);
                int band = (int) Math.round(touchPoint.x);
                // A touch outside the plotting area maps to values outside the data range, so
                // clamping keeps band within 0..pointCount-1 and level within 0..maxLevel. For
                // example, x 3.6 and y 17.4 round to 4 and 17 and end as band 4, level 16.
                band = (band > pointCount - 1) ? pointCount - 1 : (band < 0) ? 0 : band;
                int level = (int) Math.round(touchPoint.y);
                level = (level > maxLevel) ? maxLevel : (level < 0) ? 0 : level;
                // Only a change of level redraws and notifies, so moving a finger within the same
                // band and level does not resend the same gain.
                if (pointValueList.get(band) != level) {
                    pointValueList.set(band, level);
                    pointValues[band] = level;
                    pointBytes[band] = (byte) level;
                    updateChartData();
                    AppLog.log(TAG, "band: " + band + "  level: " + level);
                    if (level >= 0) listener.onGainChanged(band, level);
                }
                // Returning false lets the chart's own touch handling run after this listener.
                return false;
            }
        });
    }

    /**
     * clickListener is already assigned here because field initializers run at construction.
     * initChart must come before initChartData, which reads the chart's axes.
     */
    private void initViews(View view) {
        AppLog.log(TAG, "eqLandDialogInit");
        backButton = view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        efxModeButton = view.findViewById(R.id.btn_efx_mode);
        efxModeButton.setOnClickListener(clickListener);
        // The button text is the eq_efx entry at the current shared efxMode index.
        efxModeButton.setText(getResources().getStringArray(R.array.eq_efx)[AppState.getInstance().efxMode]);
        resetButton = view.findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(clickListener);

        chartContainer = view.findViewById(R.id.layout_line_chart);
        efxCoverLayout = view.findViewById(R.id.layout_efx_cover);
        efxLabel = view.findViewById(R.id.tv_efx);

        initChart(view);
        initChartData();
    }

    /**
     * Turns a frequency-table index into an axis label. FrequencyUtils normalizes and rounds the
     * table value, which is then shown as whole hertz below 1000, as kilohertz with two decimals
     * below 10000, and otherwise as kilohertz with one decimal, capped at the table's last entry.
     * For example, 2500 gives 2.50kHz and 12500 gives 12.5kHz. String.format uses the default
     * locale, so the decimal separator can differ.
     */
    private String formatFrequency(int index) {
        double[] freqs = FrequencyUtils.FREQUENCIES;
        double value = FrequencyUtils.roundFrequency(FrequencyUtils.normalizeFrequency(freqs[index]));
        if (value < 100) {
            return String.format("%dHz", (int) value);
        }
        if (value < 1000) {
            return String.format("%dHz", (int) value);
        }
        if (value < 10000) {
            return String.format("%.2fkHz", value / 1000);
        }
        value = value > freqs[freqs.length - 1] ? freqs[freqs.length - 1] : value;
        return String.format("%.1fkHz", value / 1000);
    }

    /**
     * Saved levels are offset by 10. They are clamped to 10..26 and shifted to 0..16, so 30 draws
     * as 16, 5 as 0 and 18 as 8. These bounds are fixed and match the chart range only while
     * maxLevel is 16. The device type's pointCount bands are loaded, into every copy that the
     * touch handler compares and stores.
     */
    private void loadSavedValues() {
        int[] savedPoints;
        savedPoints = AppState.getPlayerState().bandGains;

        for (int i = 0; i < pointCount; i++) {
            int point = savedPoints[i];
            point = (point > 26) ? 26 : (point < 10) ? 10 : point;
            point = point - 10;
            pointValues[i] = point;
            pointValueList.set(i, point);
            pointBytes[i] = (byte) point;
        }
        // Called after all bands are copied, so the mode label and view visibility match the
        // shared efxMode each time values are loaded.
        updateChartData();
        updateEfxMode();
    }

    /**
     * The whole data set is rebuilt from the device type's pointCount bands of pointValues on
     * every change and then invalidated so the chart redraws.
     */
    private void updateChartData() {
        if (pointValueList != null) {
            ArrayList<Entry> entries = new ArrayList<>();
            for (int i = 0; i < pointCount; i++) {
                entries.add(new Entry(i, pointValues[i]));
            }

            LineDataSet set = new LineDataSet(entries, "");
            set.setColor(Color.WHITE);
            set.setLineWidth(1f);
            set.setDrawCircles(false);
            set.setDrawValues(false);
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Color.RED, 0xFFFC9303, 0xFFFFF700, Color.GREEN, Color.BLUE, 0xFF562F7E});
            gradientDrawable.setAlpha(150);
            set.setFillDrawable(gradientDrawable);
            set.setDrawFilled(true);
            set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

            // The fill baseline is -maxLevel, below the axis minimum of 0, so the gradient fills
            // from the curve down past the bottom of the visible range.
            set.setFillFormatter(new IFillFormatter() {
                @Override
                public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider provider) {
                    return -maxLevel;
                }
            });
            lineChart.setData(new LineData(set));
            lineChart.invalidate();
        }
    }

    /**
     * Mode 0 shows the editable chart and the reset button. Any other mode hides them with
     * INVISIBLE, which keeps their layout space, and shows the cover layout instead.
     */
    private void updateEfxMode() {
        int mode = AppState.getInstance().efxMode;
        efxLabel.setText(getResources().getStringArray(R.array.eq_efx)[mode]);

        if (AppState.getInstance().efxMode == 0) {
            efxCoverLayout.setVisibility(View.INVISIBLE);
            chartContainer.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);
        } else {
            efxCoverLayout.setVisibility(View.VISIBLE);
            chartContainer.setVisibility(View.INVISIBLE);
            resetButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Effect-mode clicks step the shared efxMode through the eq_efx entries and wrap to 0, so with
     * three entries 2 goes to 0. Reset only notifies the listener and does not change the levels
     * shown here; reloadValues reads them again from the player state.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == backButton) {
                dismiss();
            } else if (view == efxModeButton) {
                AppState.getInstance().efxMode++;
                if (AppState.getInstance().efxMode >= getResources().getStringArray(R.array.eq_efx).length) {
                    AppState.getInstance().efxMode = 0;
                }
                updateEfxMode();
                efxModeButton.setText(getResources().getStringArray(R.array.eq_efx)[AppState.getInstance().efxMode]);
                listener.onEfxModeChanged();
            } else if (view == resetButton) {
                listener.onReset();
            }
        }
    };

    public void setListener(EqController listener) {
        this.listener = listener;
    }

    /**
     * Rereads bandGains and efxMode from the shared state; it updates the chart and views, so the
     * view must already exist.
     */
    public void reloadValues() {
        loadSavedValues();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_eq_land, container, false);
        // requireDialog works here because a DialogFragment creates its dialog before
        // onCreateView, and the title feature has to be requested before the dialog's content is
        // set.
        requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AppLog.log(TAG, "onCancel");
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AppLog.log(TAG, "onDismiss");
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, so each time the dialog is shown it displays the saved gains
        // rather than levels left from an earlier showing.
        reloadValues();
    }
}
