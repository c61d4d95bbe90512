/*
 * Shows one equalizer band as a column and forwards its touches to an EqBandListener, tagged with
 * the band's channel. The hosting page sets the listener and pushes values in through the setters.
 * Label taps and user drags of the slider go back out, while progress set by code is not echoed.
 * The setters touch views built in onCreateView, so they work only while the view exists. The
 * frequency label is built from an index through FrequencyUtils.toFreq, and the Q and gain labels
 * from the values passed in.
 */
package app.ui.xover;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caltetor.nosio_application.view.VerticalSeekBar;
import com.zcm.zcm_application.R;

import app.dsp.core.util.FrequencyUtils;

/**
 * One band column: a vertical gain slider plus gain, frequency and Q labels. The channel comes
 * from the constructor and is kept in the arguments, so a band that the system recreates through
 * the no-argument constructor gets it back in onCreate.
 */
public class EqBandFragment extends Fragment {

    private TextView channelNumLabel;
    private TextView gainLabel;
    private TextView freqLabel;
    private TextView qLabel;
    private VerticalSeekBar gainSeekBar;
    private LinearLayout bandLayout;

    /**
     * Zero-based; the channel label shows it plus one, so channel 0 reads "1".
     */
    private int channel;
    private int freqIndex = 0;
    private EqBandListener bandListener;


    /**
     * Routes a tap by comparing the clicked view with each label, so one instance serves all three
     * labels, and a tap on any other view does nothing. The listener must be set before the first
     * tap arrives.
     */
    private View.OnClickListener labelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == gainLabel) {
                bandListener.onGainClick(channel);
            } else if (v == freqLabel) {
                bandListener.onFreqClick(channel);
            } else if (v == qLabel) {
                bandListener.onQClick(channel);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user are reported. Progress set through setGainRaw or initViews
            // arrives with fromUser false and is not sent back, so values pushed in by code do not
            // loop back to the listener.
            if (fromUser) {
                bandListener.onGainChanged(channel, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };


    public EqBandFragment() {
    }

    @SuppressLint("ValidFragment")
    public EqBandFragment(int channel) {
        this.channel = channel;
        Bundle args = new Bundle();
        args.putInt("channel", channel);
        setArguments(args);
    }

    public void setFreqHighlighted(boolean isSelected) {
        freqLabel.setSelected(isSelected);
    }

    public void setGainHighlighted(boolean isSelected) {
        gainLabel.setSelected(isSelected);
    }

    public void setQHighlighted(boolean isSelected) {
        qLabel.setSelected(isSelected);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden Q label also gives up its space in the column.
     */
    public void setQVisible(boolean visible) {
        qLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setQ(double value) {
        // One decimal, so 0.71 shows "0.7".
        qLabel.setText(String.format("%.1f", value));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            channel = getArguments().getInt("channel");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eqsetup_ch, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        bandLayout = (LinearLayout) view.findViewById(R.id.layout_track_peq);

        channelNumLabel = (TextView) view.findViewById(R.id.tv_ch_num);
        channelNumLabel.setText("" + (channel + 1));

        gainLabel = (TextView) view.findViewById(R.id.tv_ch_gain);
        gainLabel.setOnClickListener(labelClickListener);
        gainLabel.setSelected(false);

        freqLabel = (TextView) view.findViewById(R.id.tv_ch_freq);
        freqLabel.setOnClickListener(labelClickListener);

        qLabel = (TextView) view.findViewById(R.id.tv_ch_q);
        qLabel.setOnClickListener(labelClickListener);
        qLabel.setSelected(false);

        gainSeekBar = (VerticalSeekBar) view.findViewById(R.id.seekbar_eq_setting);
        gainSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // The slider runs from 0 to 16 and starts at 8, its midpoint, until setGainRaw moves it.
        gainSeekBar.setMax(16);
        gainSeekBar.setProgress(8);
    }

    @Override
    public void onDestroyView() {
        // The listener is dropped along with the view, so the page must set it again for a
        // recreated view.
        bandListener = null;
        super.onDestroyView();
    }

    public void setBandSelected(boolean isSelected) {
        bandLayout.setSelected(isSelected);
    }

    public void setBandListener(EqBandListener bandListener) {
        this.bandListener = bandListener;
    }

    /**
     * Moves the slider without notifying the listener, because the change does not come from the
     * user.
     */
    public void setGainRaw(int level) {
        gainSeekBar.setProgress(level);
    }

    /**
     * Below 1000 Hz the label is whole hertz, so 250.4 shows "250". Below 10 kHz it is kHz with
     * two decimals, so 2500 shows "2.50K". Above that it is one decimal, capped at the last entry
     * of FrequencyUtils.FREQUENCIES, so 15000 shows "15.0K".
     */
    public void setFreq(int index) {
        freqIndex = index;
        double freqValue = FrequencyUtils.toFreq(index);

        if (freqValue < 100) {
            freqLabel.setText(String.format("%d", (int) freqValue));
        } else if (freqValue < 1000) {
            freqLabel.setText(String.format("%d", (int) freqValue));
        } else if (freqValue < 10000) {
            freqLabel.setText(String.format("%.2fK", freqValue / 1000));
        } else {
            double labelFreq = freqValue;
            if (freqValue > FrequencyUtils.FREQUENCIES[FrequencyUtils.FREQUENCIES.length - 1])
                labelFreq = FrequencyUtils.FREQUENCIES[FrequencyUtils.FREQUENCIES.length - 1];
            freqLabel.setText(String.format("%.1fK", labelFreq / 1000));
        }
    }


    /**
     * Whole decibels with a dB suffix, so -3 shows "-3dB". The value is shown as given, with no
     * offset applied.
     */
    public void setGainDb(int value) {
        gainLabel.setText(String.format("%ddB", value));
    }
}
