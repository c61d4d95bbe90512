/*
 * Shows a rotary knob with a progress bar and a value label, mapping the knob's angle linearly
 * onto the range 0 to maxValue. Turning the knob converts the angle to an integer value, updates
 * the bar and reports the value to the KnobListener. setValue works the other way, turning a value
 * into an angle. The layout is chosen by knob type, and the knob's own angle limits are read once
 * the view exists, so setValue, setMaxValue and setValueText need a created view.
 */
package app.ui.xover;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caltetor.nosio_application.view.ProgressBarView;
import com.zcm.zcm_application.R;

import app.dsp.core.util.AppLog;
import pro.usura.usuraknob.AngleListener;
import pro.usura.usuraknob.KnobView;

public class KnobFragment extends Fragment {

    private TextView valueLabel;
    private KnobView knobView;
    private ProgressBarView progressBar;

    private float minAngle;
    private float maxAngle;
    private float currentAngle;

    private int value = 0;
    private int maxValue = 66;
    private int knobType = 0;

    private KnobListener knobListener;

    /**
     * A linear map that truncates toward zero. With limits 30 to 330 and maxValue 66, an angle of
     * 180 gives 150/300*66 = 33, and 181 gives 33.22, which is stored as 33.
     */
    private int angleToValue(float angle) {
        return (int) ((angle - minAngle) / (maxAngle - minAngle) * maxValue);
    }

    /**
     * The inverse of angleToValue, worked in float. With the same limits, 33 gives 0.5*300+30 =
     * 180. Converting a value to an angle and back can lose a step to truncation.
     */
    private float valueToAngle(int value) {
        float fraction = (float) value / maxValue;
        return fraction * (maxAngle - minAngle) + minAngle;
    }

    private AngleListener angleListener = new AngleListener() {
        @Override
        public void onAngleChanged(float angle) {
            AppLog.log("KnobFragment", "angle: " + angle);
            value = angleToValue(angle);
            progressBar.setProgress(value);
            // The listener set by setKnobListener must be present before the knob is turned.
            knobListener.onKnobValueChanged(value);
        }
    };

    public KnobFragment() {
    }

    /**
     * Type and maximum are kept in the arguments too, so a fragment that the system recreates
     * through the empty constructor gets them back in onCreate.
     */
    @SuppressLint("ValidFragment")
    public KnobFragment(int type, int maxVal) {
        this.knobType = type;
        this.maxValue = maxVal;
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("max", maxVal);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            knobType = getArguments().getInt("type");
            maxValue = getArguments().getInt("max");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Types 1 and 2 pick their own layouts. Any other type, including the default 0, uses the
        // plain layout.
        if (knobType == 1) {
            view = inflater.inflate(R.layout.fragment_knob_1, container, false);
        } else if(knobType == 2) {
            view = inflater.inflate(R.layout.fragment_knob_2, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_knob, container, false);
        }


        valueLabel = (TextView) view.findViewById(R.id.tv_knob_value);

        knobView = (KnobView) view.findViewById(R.id.knob);
        knobView.setListener(angleListener);

        progressBar = (ProgressBarView) view.findViewById(R.id.progressbar_view);
        progressBar.setMax(maxValue);
        progressBar.setProgress(value);

        // The limits must be read before valueToAngle runs, because it uses them to place the knob
        // at the current value.
        minAngle = knobView.getMinAngle();
        maxAngle = knobView.getMaxAngle();

        currentAngle = valueToAngle(value);
        knobView.setCurrentAngle(currentAngle);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The listener is set once, by the page that builds the knob, so it is kept while only the
     * view is recreated and dropped with the fragment.
     */
    @Override
    public void onDestroy() {
        knobListener = null;
        super.onDestroy();
    }

    public void setKnobListener(KnobListener knobListener) {
        this.knobListener = knobListener;
    }

    /**
     * Changes only the bar's maximum. The knob angle is worked out from the new maximum on the
     * next setValue or knob turn.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        progressBar.setMax(maxValue);
    }


    /**
     * Sets the angle directly on the knob, and invalidate asks the knob to redraw at the new
     * angle.
     */
    public void setValue(int value) {
        this.value = value;
        progressBar.setProgress(value);

        currentAngle = valueToAngle(this.value);
        knobView.setCurrentAngle(currentAngle);
        knobView.invalidate();

    }

    public void setValueText(String text) {
        valueLabel.setText(text);
    }
}
