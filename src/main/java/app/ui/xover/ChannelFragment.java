/*
 * Renders one output channel's settings row and turns taps on it into ChannelSettingsListener
 * calls tagged with the row's channel index. The owner creates it with a channel and sets a
 * listener. Once the view exists, the owner pushes values in through setRouter, setDelay and the
 * other setters. The fragment keeps only the state it needs to redraw its labels: the delay, the
 * unit mode and the router index.
 */
package app.ui.xover;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.zcm.zcm_application.R;

/**
 * One channel's general row, showing name, gain, delay, routing and phase. Every click is
 * forwarded with this row's channel index.
 */
public class ChannelFragment extends Fragment {

    /**
     * Root of the row; its selected state drives the highlight set in setChannelSelected.
     */
    private LinearLayout generalLayout;
    private TextView channelLabel;
    private TextView gainLabel;
    private TextView delayMsLabel;
    private TextView delayMmLabel;
    private TextView delayInchLabel;
    private TextView routerLabel;
    private ToggleButton phaseToggle;

    /**
     * Index into R.array.track_title, restored from the arguments in onCreate.
     */
    private int channel;
    /**
     * The router index actually shown, after any fallback to 0.
     */
    private int routerIndex;
    /**
     * Picks the unit of the main delay label; see updateDelayLabels.
     */
    private int unitMode;
    /**
     * The delay as passed to setDelay, in tenths of a millisecond.
     */
    private int delayValue;

    /**
     * clickListener calls this without a null check, so it must be set before the first click.
     */
    private ChannelSettingsListener channelListener;

    /**
     * The channel name and all three delay labels open the same delay editor.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == delayMsLabel ||
                    v == delayMmLabel ||
                    v == delayInchLabel ||
                    v == channelLabel) {
                channelListener.onDelayClick(channel);
            } else if (v == gainLabel) {
                channelListener.onGainClick(channel);
            } else if (v == phaseToggle) {
                // The checked state is read after the click, so the listener receives the new
                // state.
                channelListener.onPhaseToggled(channel, phaseToggle.isChecked());
            } else if (v == routerLabel) {
                channelListener.onRouterClick(channel);
            }
        }
    };

    /**
     * delayValue counts tenths of a millisecond. For example, 25 gives "2.5MS", 85 for the CM
     * label and 33 for the INCH label. The inch figure is worked out from the already truncated
     * centimetre value.
     */
    private void updateDelayLabels() {
        double msDelay = (double) delayValue / 10;
        // Truncation happens here, before the inch conversion, so both CM labels and the inch
        // figure start from the same whole number.
        int cmDelay = (int) (34 * (double) delayValue / 10);
        // 0.393 inches per centimetre; the result is truncated only when it is formatted.
        double inchDelay = 0.393 * cmDelay;
        // unitMode 1 puts milliseconds in the main label, 2 puts inches there, and any other value
        // puts centimetres there. The other two labels always show centimetres and inches.
        if (unitMode == 1) {
            // String.format uses the default locale, so the decimal separator can be a comma.
            delayMsLabel.setText(String.format("%.1fMS", msDelay));
        } else if (unitMode == 2) {
            delayMsLabel.setText(String.format("%dINCH", (int) inchDelay));
        } else {
            delayMsLabel.setText(String.format("%dCM", cmDelay));
        }

        delayMmLabel.setText(String.format("%dCM", cmDelay));

        delayInchLabel.setText(String.format("%dINCH", (int) inchDelay));
    }

    public ChannelFragment() {
    }

    /**
     * channel indexes R.array.track_title in initViews, so it must be within that array. It is
     * kept in the arguments too, so a fragment that the system recreates through the empty
     * constructor gets its channel back in onCreate.
     */
    @SuppressLint("ValidFragment")
    public ChannelFragment(int channel) {
        // The field is also set directly, so it holds the channel even before onCreate runs.
        this.channel = channel;
        Bundle args = new Bundle();
        args.putInt("channel", channel);
        // setArguments must be called before the fragment is attached; calling it in the
        // constructor keeps that order.
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only for a fragment built through the empty constructor without
        // arguments; channel then stays 0.
        if (getArguments() != null) {
            channel = getArguments().getInt("channel");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_general_ch, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        generalLayout = view.findViewById(R.id.layout_general_ch);
        channelLabel = view.findViewById(R.id.tv_general_ch_label);
        // The default name comes from the string array; setChannelName can replace it later.
        channelLabel.setText(getResources().getStringArray(R.array.track_title)[channel]);
        channelLabel.setOnClickListener(clickListener);

        gainLabel = view.findViewById(R.id.tv_gain);
        gainLabel.setOnClickListener(clickListener);

        delayMsLabel = view.findViewById(R.id.tv_delay_ms);
        delayMsLabel.setOnClickListener(clickListener);

        delayMmLabel = view.findViewById(R.id.tv_delay_mm);
        delayMmLabel.setOnClickListener(clickListener);

        delayInchLabel = view.findViewById(R.id.tv_delay_inch);
        delayInchLabel.setOnClickListener(clickListener);

        routerLabel = view.findViewById(R.id.tv_router);
        routerLabel.setOnClickListener(clickListener);

        phaseToggle = view.findViewById(R.id.btn_phase);
        // A click listener rather than a checked-change listener, so setChecked calls from code
        // never reach channelListener.
        phaseToggle.setOnClickListener(clickListener);

    }

    @Override
    public void onDestroyView() {
        // Cleared before super, so the fragment no longer references its owner once its view is
        // gone. setChannelListener must be called again for a new view.
        channelListener = null;
        super.onDestroyView();
    }

    public void setChannelListener(ChannelSettingsListener channelListener) {
        this.channelListener = channelListener;
    }

    public void setChannelSelected(boolean isSelected) {
        // generalLayout is assigned only in initViews, so calling this before onCreateView throws
        // NullPointerException.
        generalLayout.setSelected(isSelected);
    }

    public void setChannelName(String channelName) {
        channelLabel.setText(channelName);
    }

    /**
     * Only an index at or past the end of ch_router_item falls back to entry 0.
     */
    public void setRouter(int index) {
        // The array is fetched twice from resources. For example, with four entries, index 4 or
        // index 9 shows entry 0.
        if (index >= getResources().getTextArray(R.array.ch_router_item).length) {
            routerIndex = 0;
        } else {
            routerIndex = index;
        }
        routerLabel.setText((getResources().getTextArray(R.array.ch_router_item)[routerIndex]));
    }

    /**
     * Both values are stored before the labels are redrawn. The view must already exist when this
     * is called.
     */
    public void setDelay(int delay, int unitMode) {
        this.delayValue = delay;
        this.unitMode = unitMode;
        updateDelayLabels();
    }
}
