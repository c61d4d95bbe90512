/*
 * Settings page built from stepper rows: a value change on a row stores the value in the shared
 * AppState singleton and sends a command built by CommandBuilder through the BluetoothController
 * singleton. The clock and date setting rows instead open pickers and only change the text they
 * display, storing and sending nothing. refreshItems chooses the visible rows from the device
 * model code and loads the rows from AppState, so bindViews, run by onCreateView, must come first.
 * Factory reset is confirmed through a MessageDialogFragment and sent only when yes is pressed.
 */
package app.ui.xover;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.caltetor.nosio_application.view.StepBtnLinerLayout;
import com.zcm.zcm_application.R;

import app.dsp.core.protocol.AppState;
import app.dsp.core.protocol.BluetoothController;
import app.dsp.core.protocol.ChannelMap;
import app.dsp.core.protocol.CommandBuilder;
import app.dialog.MessageCallback;
import app.dialog.MessageDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Layout view for setup screen for settings
 */
public class SettingsFragment extends Fragment {

    /**
     * Stepper rows; each reports value changes to valueChangeListener, which bindViews registers
     * on all ten.
     */
    private StepBtnLinerLayout languageItem;
    private StepBtnLinerLayout clockFormatItem;
    private StepBtnLinerLayout clockSettingsItem;
    private StepBtnLinerLayout dateFormatItem;
    private StepBtnLinerLayout dateSettingsItem;
    private StepBtnLinerLayout animationItem;
    private StepBtnLinerLayout demoModeItem;
    private StepBtnLinerLayout tabletOutputItem;
    private StepBtnLinerLayout tabletParkingItem;
    private StepBtnLinerLayout tabletLanguageItem;

    private Button factoryResetButton;

    /**
     * Rows that refreshItems shows or hides by model; the language, clock settings and date
     * settings rows are only looked up locally in bindViews and are never hidden by this class.
     */
    private RelativeLayout clockFormatLayout;
    private RelativeLayout dateFormatLayout;
    private RelativeLayout animationLayout;
    private RelativeLayout demoModeLayout;

    private RelativeLayout tabletOutputLayout;
    private RelativeLayout tabletParkingLayout;
    private RelativeLayout tabletLanguageLayout;
    private LinearLayout factoryResetLayout;

    /**
     * At most one confirmation dialog is kept; null when none is open, and a new one is built on
     * the next request.
     */
    private MessageDialogFragment messageDialog;

    /**
     * Read from getActivity in bindViews and used as the context of the time and date pickers.
     */
    private Activity activity;

    BluetoothController connection;

    public SettingsFragment() {
        // The connection singleton is fetched once, when the fragment is constructed.
        connection = BluetoothController.getInstance();
    }

    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == factoryResetButton) {
                // Index 0 tags this as the factory reset question; dialogCallback only acts on
                // that index.
                showMessageDialog(0, getResources().getString(R.string.reset_factory));
            }
        }
    };

    StepBtnLinerLayout.OnValueChangeListener valueChangeListener = new StepBtnLinerLayout.OnValueChangeListener() {

        @Override
        public void onValueChanged(int value, String name, String[] items,
                                   StepBtnLinerLayout layout) {
            // Rows are told apart by view id; an id with no case is ignored.
            switch (layout.getId()) {
                case R.id.sbll_language:
                    // AppState is written before the command is sent, so a later refreshItems
                    // shows the new value.
                    AppState.getInstance().language = value;
                    sendCommand(CommandBuilder.build(ChannelMap.MessageType.MSG_LANGUAGE.getCode(),
                            AppState.getInstance().language));
                    break;
                case R.id.sbll_clock_format:
                    AppState.getInstance().clockFormat = value;
                    sendCommand(CommandBuilder.build(ChannelMap.MessageType.MSG_CLOCK_FORMAT.getCode(),
                            AppState.getInstance().clockFormat));
                    break;
                case R.id.sbll_clock_settings:
                    // The stepper value is ignored here: a 24-hour time picker opens at the
                    // current time and the choice is only displayed.
                    final Calendar now = Calendar.getInstance();
                    TimePickerDialog timePickerDialog = new TimePickerDialog(activity,
                            new TimePickerDialog.OnTimeSetListener() {

                                @Override
                                public void onTimeSet(TimePicker view, int hour,
                                                      int minute) {
                                    // Zero-padded, so hour 9 and minute 5 read "09:05".
                                    String time = String.format("%02d:%02d", hour,
                                            minute);
                                    clockSettingsItem.setItemNames(new String[]{time});
                                }
                            }, now.get(Calendar.HOUR_OF_DAY),
                            now.get(Calendar.MINUTE), true);
                    timePickerDialog.show();
                    break;
                case R.id.sbll_date_format:
                    AppState.getInstance().dateFormat = value;
                    sendCommand(CommandBuilder.build(ChannelMap.MessageType.MSG_DATE_FORMAT.getCode(),
                            AppState.getInstance().dateFormat));
                    break;
                case R.id.sbll_date_settings:
                    // Like the clock row, the value is ignored and the chosen date is only
                    // displayed.
                    final Calendar cldr = Calendar.getInstance();
                    DatePickerDialog datePickerDialog = new DatePickerDialog(
                            activity,
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int month, int day) {
                                    final Calendar c = Calendar.getInstance();
                                    // The picker reports zero-based months, the same convention
                                    // Calendar.set uses, so month 0 is printed as 01.
                                    c.set(year, month, day);
                                    // Day and month are printed as two digits and the year as
                                    // four, separated by slashes.
                                    String currentDateString = new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
                                    dateSettingsItem.setItemNames(new String[]{currentDateString});
                                }
                            }, cldr.get(Calendar.YEAR),
                            cldr.get(Calendar.MONTH),
                            cldr.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                    break;
                case R.id.sbll_animation:
                    AppState.getInstance().animationTime = value;
                    sendCommand(CommandBuilder.build(ChannelMap.MessageType.MSG_ANIMATION_TIME.getCode(),
                            AppState.getInstance().animationTime));
                    break;
                case R.id.sbll_demo_mode:
                    AppState.getInstance().demoMode = value;
                    sendCommand(CommandBuilder.build(ChannelMap.MessageType.MSG_DEMO_ON_OFF.getCode(),
                            AppState.getInstance().demoMode));
                    break;
                // The tablet rows use buildTablet with TabletMessage codes, while the rows above
                // use build with MessageType codes.
                case R.id.sbll_tablet_output:
                    AppState.getInstance().tabletOutput = value;
                    sendCommand(CommandBuilder.buildTablet(ChannelMap.TabletMessage.MSG_OUTPUT.getCode(),
                            AppState.getInstance().tabletOutput));
                    break;
                case R.id.sbll_tablet_parking:
                    AppState.getInstance().tabletParking = value;
                    sendCommand(CommandBuilder.buildTablet(ChannelMap.TabletMessage.MSG_PARKING.getCode(),
                            AppState.getInstance().tabletParking));
                    break;
                case R.id.sbll_tablet_language:
                    AppState.getInstance().tabletLanguage = value;
                    sendCommand(CommandBuilder.buildTablet(ChannelMap.TabletMessage.MSG_LANGUAGE.getCode(),
                            AppState.getInstance().tabletLanguage));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLayoutAction(StepBtnLinerLayout layout) {
        }

    };

    /**
     * The dialog is dismissed on either answer; only a yes to question index 0 sends the tablet
     * factory reset command, with value 1.
     */
    MessageCallback dialogCallback = new MessageCallback() {
        @Override
        public void onResult(int selectedIndex, boolean yes) {
            dismissMessageDialog();
            if (selectedIndex == 0 && yes) {
                sendCommand(CommandBuilder.buildTablet(
                        ChannelMap.TabletMessage.MSG_FACTORY_RESET.getCode(),
                        1));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container,
                false);
        bindViews(view);
        return view;
    }

    /**
     * Runs from onCreateView and rebinds the row and layout fields to the given view; the click
     * and value listeners are the same instances each time.
     */
    public void bindViews(View parent) {
        activity = getActivity();
        RelativeLayout languageLayout = (RelativeLayout) parent.findViewById(R.id.layout_sbll_language);
        clockFormatLayout = (RelativeLayout) parent.findViewById(R.id.layout_sbll_clock_format);
        RelativeLayout clockSettingsLayout = (RelativeLayout) parent.findViewById(R.id.layout_sbll_clock_settings);
        dateFormatLayout = (RelativeLayout) parent.findViewById(R.id.layout_sbll_date_format);
        RelativeLayout dateSettingsLayout = (RelativeLayout) parent.findViewById(R.id.layout_sbll_date_settings);
        animationLayout = (RelativeLayout) parent.findViewById(R.id.layout_sbll_animation);
        demoModeLayout = (RelativeLayout) parent.findViewById(R.id.layout_sbll_demo_mode);

        tabletOutputLayout = (RelativeLayout) parent.findViewById(R.id.layout_sbll_tablet_output);
        tabletParkingLayout = (RelativeLayout) parent.findViewById(R.id.layout_sbll_tablet_parking);
        tabletLanguageLayout = (RelativeLayout) parent.findViewById(R.id.layout_sbll_tablet_language);
        factoryResetLayout = (LinearLayout) parent.findViewById(R.id.layout_tablet_factory_reset);

        factoryResetButton = (Button) parent.findViewById(R.id.btn_tablet_factory_reset);
        factoryResetButton.setOnClickListener(resetClickListener);

        languageItem = (StepBtnLinerLayout) parent.findViewById(R.id.sbll_language);
        clockFormatItem = (StepBtnLinerLayout) parent.findViewById(R.id.sbll_clock_format);
        clockSettingsItem = (StepBtnLinerLayout) parent.findViewById(R.id.sbll_clock_settings);
        dateFormatItem = (StepBtnLinerLayout) parent.findViewById(R.id.sbll_date_format);
        dateSettingsItem = (StepBtnLinerLayout) parent.findViewById(R.id.sbll_date_settings);
        animationItem = (StepBtnLinerLayout) parent.findViewById(R.id.sbll_animation);
        demoModeItem = (StepBtnLinerLayout) parent.findViewById(R.id.sbll_demo_mode);

        tabletOutputItem = (StepBtnLinerLayout) parent.findViewById(R.id.sbll_tablet_output);
        tabletParkingItem = (StepBtnLinerLayout) parent.findViewById(R.id.sbll_tablet_parking);
        tabletLanguageItem = (StepBtnLinerLayout) parent.findViewById(R.id.sbll_tablet_language);

        languageItem.setOnValueChangeListener(valueChangeListener);
        clockFormatItem.setOnValueChangeListener(valueChangeListener);
        clockSettingsItem.setOnValueChangeListener(valueChangeListener);
        dateFormatItem.setOnValueChangeListener(valueChangeListener);
        dateSettingsItem.setOnValueChangeListener(valueChangeListener);
        animationItem.setOnValueChangeListener(valueChangeListener);
        demoModeItem.setOnValueChangeListener(valueChangeListener);
        tabletOutputItem.setOnValueChangeListener(valueChangeListener);
        tabletParkingItem.setOnValueChangeListener(valueChangeListener);
        tabletLanguageItem.setOnValueChangeListener(valueChangeListener);
    }

    /**
     * Three model groups: 4, 12, 162, 167 and 168 show clock format without demo or tablet rows;
     * 164 shows only the tablet rows and factory reset; every other model shows clock format, date
     * format, animation and demo mode.
     */
    public void refreshItems() {
        // visible rows depend on the connected device model code
        if (AppState.getInstance().getModel() == 4 ||
                AppState.getInstance().getModel() == 12 ||
                AppState.getInstance().getModel() == 162 ||
                AppState.getInstance().getModel() == 167 ||
                AppState.getInstance().getModel() == 168) {
            clockFormatLayout.setVisibility(View.VISIBLE);
            // Within that group only model 168 also gets the date format and animation rows.
            if (AppState.getInstance().getModel() == 168) {
                dateFormatLayout.setVisibility(View.VISIBLE);
                animationLayout.setVisibility(View.VISIBLE);
            } else {
                dateFormatLayout.setVisibility(View.GONE);
                animationLayout.setVisibility(View.GONE);
            }
            // Demo mode is hidden for this whole group, 168 included.
            demoModeLayout.setVisibility(View.GONE);
            tabletOutputLayout.setVisibility(View.GONE);
            tabletParkingLayout.setVisibility(View.GONE);
            tabletLanguageLayout.setVisibility(View.GONE);
            factoryResetLayout.setVisibility(View.GONE);
        } else if (AppState.getInstance().getModel() == 164) {
            clockFormatLayout.setVisibility(View.GONE);
            dateFormatLayout.setVisibility(View.GONE);
            animationLayout.setVisibility(View.GONE);
            demoModeLayout.setVisibility(View.GONE);
            tabletOutputLayout.setVisibility(View.VISIBLE);
            tabletParkingLayout.setVisibility(View.VISIBLE);
            tabletLanguageLayout.setVisibility(View.VISIBLE);
            factoryResetLayout.setVisibility(View.VISIBLE);
        } else {
            clockFormatLayout.setVisibility(View.VISIBLE);
            dateFormatLayout.setVisibility(View.VISIBLE);
            animationLayout.setVisibility(View.VISIBLE);
            demoModeLayout.setVisibility(View.VISIBLE);
            tabletOutputLayout.setVisibility(View.GONE);
            tabletParkingLayout.setVisibility(View.GONE);
            tabletLanguageLayout.setVisibility(View.GONE);
            factoryResetLayout.setVisibility(View.GONE);
        }

        // Stored values are loaded into every row, hidden ones included; the clock and date
        // setting rows are not loaded.
        languageItem.setValue(AppState.getInstance().language);
        clockFormatItem.setValue(AppState.getInstance().clockFormat);
        dateFormatItem.setValue(AppState.getInstance().dateFormat);
        animationItem.setValue(AppState.getInstance().animationTime);
        demoModeItem.setValue(AppState.getInstance().demoMode);
        tabletOutputItem.setValue(AppState.getInstance().tabletOutput);
        tabletParkingItem.setValue(AppState.getInstance().tabletParking);
        tabletLanguageItem.setValue(AppState.getInstance().tabletLanguage);
    }

    /**
     * Send command bytes through the connection
     */
    public void sendCommand(byte[] data) {
        // Every command from this page goes out here unchanged.
        connection.send(data);
    }

    /**
     * Nulling the field makes showMessageDialog build a fresh dialog next time.
     */
    private void dismissMessageDialog() {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    private void showMessageDialog(int selectedIndex, String message) {
        // Non-cancelable, so the back key and outside touches do not close it and only the yes or
        // no buttons end it.
        if (messageDialog == null) {
            messageDialog = new MessageDialogFragment();
            messageDialog.setListener(dialogCallback);
            messageDialog.setCancelable(false);
        }
        // The isAdded check keeps a second tap from showing the same fragment twice.
        if (!messageDialog.isAdded()) {
            // The tag "message_dialog" names the dialog in the fragment manager returned by
            // getFragmentManager.
            messageDialog.show(getFragmentManager(), "message_dialog");
        }
        messageDialog.setSelectedIndex(selectedIndex);
        // Setting the text after show still reaches the screen, as setMessage stores it and
        // bindViews applies it when the dialog view is built.
        messageDialog.setMessage(message);
    }
}
