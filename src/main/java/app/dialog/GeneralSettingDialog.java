/*
 * Shows one value in a dialog, either a gain or a delay in one of two units, and lets the user
 * change it with a seek bar or by holding minus and plus buttons. Callers set the mode, titles,
 * callback and starting values before showing it; onStart then sizes the seek bar and picks the
 * visible texts through refreshView. Both the seek bar and the DelayAdjuster write the value for
 * the current mode, refresh the texts and send the value to the DelayController at once. The
 * button path moves the seek bar in code, which the seek bar listener ignores, so each step is
 * sent once.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zcm.zcm_application.R;

import app.control.DelayAdjustListener;
import app.control.DelayAdjuster;
import app.dsp.core.protocol.AppState;
import app.dsp.core.util.AppLog;

public class GeneralSettingDialog extends DialogFragment {
    private static final String TAG = "GeneralSettingDialog";

    private String chineseTitle;
    private String title;
    // mode: 0 gain, 1 delay in 1/48 ms steps, 2 delay in 0.1 ms steps
    private int mode;
    /**
     * Only the field that matches mode is read or written after setup. Ranges: gain 0..60,
     * distance 0..960, delay 0..180 or 0..200 depending on device type.
     */
    private int gainValue;
    private int distanceValue;
    private int delayValue;
    /**
     * Called on every change without a null check, so it must be set before the user touches the
     * controls.
     */
    private DelayController callback;

    private TextView chineseTitleView;
    private TextView titleView;
    private Button subButton;
    private Button addButton;
    private LinearLayout gainTextLayout;
    private LinearLayout delayTextLayout;
    private TextView gainText;
    private TextView delayMsText;
    private TextView delayMmText;
    private TextView delayInchText;
    private SeekBar seekBar;
    private DelayAdjuster delayAdjuster;

    /**
     * Titles are applied here, so setTitles must be called before the view is created. The sub and
     * add buttons use touch listeners rather than clicks, so that press and release can start and
     * stop repeated changes.
     */
    private void initViews(View view) {
        AppLog.log(TAG, "delaySettingDialogInit");
        chineseTitleView = view.findViewById(R.id.tv_title_ch);
        chineseTitleView.setText(chineseTitle);
        titleView = view.findViewById(R.id.tv_title);
        titleView.setText(title);
        subButton = view.findViewById(R.id.btn_sub);
        subButton.setOnTouchListener(touchListener);
        addButton = view.findViewById(R.id.btn_add);
        addButton.setOnTouchListener(touchListener);

        delayTextLayout = view.findViewById(R.id.layout_delay_text);
        gainTextLayout = view.findViewById(R.id.layout_gain_text);
        gainText = view.findViewById(R.id.tv_gain);
        delayMsText = view.findViewById(R.id.tv_delay_ms);
        delayMmText = view.findViewById(R.id.tv_delay_mm);
        delayInchText = view.findViewById(R.id.tv_delay_inch);

        seekBar = view.findViewById(R.id.seekbar_dialog);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        // A new adjuster is created for each view, and its steps come back through adjustListener.
        delayAdjuster = new DelayAdjuster();
        delayAdjuster.setListener(adjustListener);
    }

    /**
     * Mode 1 turns 1/48 ms steps into thousandths of a millisecond, rounded to a whole number: 96
     * steps give 96 * 1000 / 48 = 2000, that is 2 ms. Modes 0 and 2 send the stored value
     * unchanged.
     */
    private void applyValue() {
        if (mode == 0) {
            callback.onGainChanged(gainValue);
        } else if (mode == 1) {
            double ratio = 1000.0;
            double delay = distanceValue * ratio / 48.0;
            callback.onDistanceChanged((int) Math.round(delay));
        } else if (mode == 2) {
            callback.onDelayChange(delayValue);
        }
    }

    /**
     * Mode 1 uses the same rounded value as applyValue: for 96 steps that is 2000, shown as
     * 2.000MS, 2000 * 346 / 10000 = 69.20CM and 69.2 * 0.3937 = 27.24INCH. Mode 2 counts tenths of
     * a millisecond at 34 cm per millisecond and truncates to whole units, so 25 gives 2.5MS, 85CM
     * and 85 * 0.393 = 33.4, shown as 33INCH.
     */
    private void updateDisplay() {
        if (mode == 0) {
            gainText.setText(String.format("%d", gainValue));
        } else if (mode == 1) {
            double ratio = 1000.0;
            double delay = distanceValue * ratio / 48.0;
            double ms = Math.round(delay) / ratio;
            double cm = Math.round(delay) * 346.0 / 100.0 / 100.0;
            double inch = cm * 0.3937;
            delayMsText.setText(String.format("%.3fMS", ms));
            delayMmText.setText(String.format("%.2fCM", cm));
            delayInchText.setText(String.format("%.2fINCH", inch));
        } else if (mode == 2) {
            double ms = delayValue / 10.0;
            double cm = delayValue * 34.0 / 10.0;
            int wholeCm = (int) cm;
            double inch = wholeCm * 0.393;
            int wholeInch = (int) inch;
            delayMsText.setText(String.format("%.1fMS", ms));
            delayMmText.setText(String.format("%dCM", wholeCm));
            delayInchText.setText(String.format("%dINCH", wholeInch));
        }
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are applied. setProgress calls from refreshView and adjustListener
            // report fromUser as false and are skipped, so no value is sent twice.
            if (fromUser) {
                if (mode == 0) {
                    gainValue = progress;
                } else if (mode == 1) {
                    distanceValue = progress;
                } else if (mode == 2) {
                    delayValue = progress;
                }
                updateDisplay();
                applyValue();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // On press, the adjuster gets the same range the seek bar uses for this mode and
            // starts from the value on screen.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (view == subButton || view == addButton) {
                    if (mode == 0) {
                        delayAdjuster.setMin(0);
                        delayAdjuster.setMax(60);
                        delayAdjuster.setValue(gainValue);
                    } else if (mode == 1) {
                        delayAdjuster.setMin(0);
                        delayAdjuster.setMax(960);
                        delayAdjuster.setValue(distanceValue);
                    } else if (mode == 2) {
                        delayAdjuster.setMin(0);
                        // Device types 161, 163 and 168 allow up to 200 tenths of a millisecond,
                        // others 180; refreshView uses the same check for the seek bar.
                        int type = AppState.getInstance().getDeviceType();
                        if (type == 161
                                || type == 163
                                || type == 168) {
                            delayAdjuster.setMax(200);
                        } else {
                            delayAdjuster.setMax(180);
                        }
                        delayAdjuster.setValue(delayValue);
                    }
                    if (view == subButton) {
                        delayAdjuster.start(1);
                    } else {
                        delayAdjuster.start(0);
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (view == subButton || view == addButton) {
                    delayAdjuster.stop();
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (view == subButton || view == addButton) {
                    delayAdjuster.stop();
                }
            }
            // Returning false leaves the button's own touch handling, such as its pressed state,
            // in place.
            return false;
        }
    };

    /**
     * Each adjuster step stores the value and moves the seek bar, which does not apply it again
     * because fromUser is false, then redraws the texts and sends the value.
     */
    private DelayAdjustListener adjustListener = new DelayAdjustListener() {
        @Override
        public void onValueChanged(int value) {
            if (mode == 0) {
                gainValue = value;
                seekBar.setProgress(gainValue);
            } else if (mode == 1) {
                distanceValue = value;
                seekBar.setProgress(distanceValue);
            } else if (mode == 2) {
                delayValue = value;
                seekBar.setProgress(delayValue);
            }
            updateDisplay();
            applyValue();
        }
    };

    /**
     * The setters only store values. The screen shows them at the next refreshView, which onStart
     * calls, so call the setters before showing the dialog.
     */
    public void setDelayValue(int value) {
        delayValue = value;
    }

    public void setDistanceValue(int value) {
        distanceValue = value;
    }

    public void setTitles(String title, String chineseTitle) {
        this.title = title;
        this.chineseTitle = chineseTitle;
    }

    public void setGainValue(int value) {
        gainValue = value;
    }

    public void setCallback(DelayController callback) {
        this.callback = callback;
    }

    /**
     * Selects which value the controls edit; a value outside 0..2 matches no branch, so nothing is
     * shown or sent.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Needs the views from onCreateView. Sizes the seek bar for the mode, sets its progress from
     * the stored value and switches between the gain and delay text groups.
     */
    public void refreshView() {
        if (mode == 0) {
            seekBar.setMax(60);
            seekBar.setProgress(gainValue);
            gainTextLayout.setVisibility(View.VISIBLE);
            delayTextLayout.setVisibility(View.INVISIBLE);
        } else if (mode == 1) {
            seekBar.setMax(960);
            seekBar.setProgress(distanceValue);
            gainTextLayout.setVisibility(View.INVISIBLE);
            delayTextLayout.setVisibility(View.VISIBLE);
            // Mode 1 shows all three texts, which mode 2 may have hidden.
            delayMsText.setVisibility(View.VISIBLE);
            delayMmText.setVisibility(View.VISIBLE);
            delayInchText.setVisibility(View.VISIBLE);
        } else if (mode == 2) {
            int type = AppState.getInstance().getDeviceType();
            if (type == 161
                    || type == 163
                    || type == 168) {
                seekBar.setMax(200);
            } else {
                seekBar.setMax(180);
            }
            seekBar.setProgress(delayValue);
            gainTextLayout.setVisibility(View.INVISIBLE);
            delayTextLayout.setVisibility(View.VISIBLE);

            delayMsText.setVisibility(View.GONE);
            delayMmText.setVisibility(View.GONE);
            delayInchText.setVisibility(View.GONE);
            // only the text for the selected delay unit is shown
            switch (AppState.getPlayerState().delayUnit) {
                case 0:
                    delayMmText.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    delayMsText.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    delayInchText.setVisibility(View.VISIBLE);
                    break;
            }
        }
        updateDisplay();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_general_setting, container, false);
        // The title feature must be requested before the dialog content is set, which
        // DialogFragment does after onCreateView.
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
        // Runs on every start, so a dialog shown again picks up any mode and values set since it
        // was last shown.
        refreshView();
    }
}
