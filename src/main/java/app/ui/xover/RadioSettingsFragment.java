/*
 * Shows the radio settings page as seven step switches backed by fields of the shared AppState
 * singleton. A value change is written to AppState first, and then one command built from that
 * field is sent through BluetoothController. The PTY switch can also open a ListViewDialog, whose
 * callback stores the chosen item the same way and pushes it back into the switch. refresh copies
 * all seven AppState values into the switches and sets their visibility from the device type and
 * the rds flag. bindViews, run from onCreateView, has to fill the switch fields before refresh or
 * any listener uses them.
 */
package app.ui.xover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.dialog.ListCallback;
import app.dialog.ListViewDialog;
import app.dsp.core.protocol.AppState;
import app.dsp.core.protocol.BluetoothController;
import app.dsp.core.protocol.ChannelMap;
import app.dsp.core.protocol.CommandBuilder;
import com.caltetor.nosio_application.view.StepBtnLinerLayout;
import com.zcm.zcm_application.R;

public class RadioSettingsFragment extends Fragment {

    /**
     * These switch fields are assigned in bindViews and stay null until onCreateView has run, so
     * refresh and the listeners need the view to exist.
     */
    private StepBtnLinerLayout regionalSwitch;
    private StepBtnLinerLayout rdsSwitch;
    private StepBtnLinerLayout taSwitch;
    private StepBtnLinerLayout afSwitch;
    private StepBtnLinerLayout eonSwitch;
    private StepBtnLinerLayout piRegionalSwitch;
    private StepBtnLinerLayout ptySwitch;
    /**
     * The controller singleton is looked up once, when the fragment is constructed, and
     * sendMessage reuses it for every command.
     */
    BluetoothController sender = BluetoothController.getInstance();
    /**
     * All seven switches share this one listener, and it tells them apart by view id, so the ids
     * here must match the ones used in bindViews.
     */
    StepBtnLinerLayout.OnValueChangeListener switchListener = new StepBtnLinerLayout.OnValueChangeListener() {
        @Override
        public void onLayoutAction(StepBtnLinerLayout sbll) {
            // Only the PTY switch reacts to a layout action; for any other id nothing happens.
            if (sbll.getId() == R.id.sbll_pty) {
                // target 0 is the PTY list
                showPtyDialog(0);
            }

        }

        @Override
        public void onValueChanged(int value, String name, String[] names,
                StepBtnLinerLayout sbll) {
            // Every case follows the same order: store the value in AppState, build a command from
            // that AppState field and the message code, then send it; ids not listed here are
            // ignored.
            switch (sbll.getId()) {
                case R.id.sbll_regional:
                    // Stored before build, because the message takes its value from
                    // AppState rather than from the parameter.
                    AppState.getInstance().regional = value;
                    sendMessage(CommandBuilder.build(
                            ChannelMap.MessageType.MSG_REGIONAL.getCode(),
                            AppState.getInstance()
                                    .regional));
                    break;
                case R.id.sbll_rds:
                    // The stored rds value also drives the visibility below, and refresh later
                    // makes the same 0 test on it.
                    AppState.getInstance().rds = value;
                    sendMessage(CommandBuilder.build(
                            ChannelMap.MessageType.MSG_RDS_ON_OFF.getCode(), AppState
                                    .getInstance().rds));
                    // With RDS off, the five dependent switches are hidden and the RDS switch
                    // itself stays. Only rds is checked here; the project-id rule is applied in
                    // refresh.
                    if (AppState.getInstance()
                            .rds == 0) {
                        taSwitch.setVisibility(View.GONE);
                        afSwitch
                                .setVisibility(View.GONE);
                        eonSwitch
                                .setVisibility(View.GONE);
                        piRegionalSwitch
                                .setVisibility(View.GONE);
                        ptySwitch
                                .setVisibility(View.GONE);
                    } else {
                        taSwitch.setVisibility(View.VISIBLE);
                        afSwitch
                                .setVisibility(View.VISIBLE);
                        eonSwitch
                                .setVisibility(View.VISIBLE);
                        piRegionalSwitch
                                .setVisibility(View.VISIBLE);
                        ptySwitch
                                .setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.sbll_ta:
                    AppState.getInstance().ta = value;
                    sendMessage(CommandBuilder.build(
                            ChannelMap.MessageType.MSG_TA_ON_OFF.getCode(), AppState
                                    .getInstance().ta));
                    break;
                case R.id.sbll_af:
                    AppState.getInstance().af = value;
                    sendMessage(CommandBuilder.build(
                            ChannelMap.MessageType.MSG_AF_ON_OFF.getCode(), AppState
                                    .getInstance().af));
                    break;
                case R.id.sbll_eon:
                    AppState.getInstance().eon = value;
                    sendMessage(CommandBuilder.build(
                            ChannelMap.MessageType.MSG_EON_ON_OFF.getCode(), AppState
                                    .getInstance().eon));
                    break;
                case R.id.sbll_pi_regioal:
                    AppState.getInstance().piRegional = value;
                    // The message code and the id spelling both come from the shared enum and
                    // layout and are used as they stand.
                    sendMessage(CommandBuilder.build(
                            ChannelMap.MessageType.MSG_PI_REGIOAL_ON_OFF.getCode(),
                            AppState
                                    .getInstance().piRegional));
                    break;
                // Stepping the PTY switch sends the same MSG_PTY_ITEM command as picking an entry
                // in the dialog, so both paths leave AppState.pty in the same form.
                case R.id.sbll_pty:
                    AppState.getInstance().pty = value;
                    sendMessage(CommandBuilder.build(
                            ChannelMap.MessageType.MSG_PTY_ITEM.getCode(), AppState
                                    .getInstance().pty));
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The dialog is created lazily in showPtyDialog and set back to null in dismissPtyDialog, so
     * each opening after a dismissal builds a new instance.
     */
    private ListViewDialog ptyDialog;
    /**
     * Only target 0 is handled by the callbacks; with any other value, populateItems adds nothing
     * and onItemSelected only dismisses.
     */
    private int dialogTarget;
    ListCallback ptyDialogListener = new ListCallback() {
        @Override
        public void populateItems() {
            // fill the dialog with the PTY names
            if (dialogTarget == 0) {
                ptyDialog.setTitle(getResources().getString(R.string.pty));
                // The array index is passed as the item id, and onItemSelected stores whatever id
                // it gets directly as pty. For example, picking the entry at index 3 sets pty to 3
                // and sends 3.
                for (int i = 0; i < getResources().getStringArray(R.array.pty_array).length; i++) {
                    ptyDialog.addItem(i, getResources().getStringArray(R.array.pty_array)[i]);
                }
            }

        }

        @Override
        public void onItemSelected(int id) {
            if (dialogTarget == 0) {
                AppState.getInstance().pty = id;
                sendMessage(CommandBuilder.build(
                        ChannelMap.MessageType.MSG_PTY_ITEM.getCode(), AppState.getInstance().pty));
                // This keeps the switch showing the value chosen in the dialog, so the page and
                // AppState agree.
                ptySwitch.setValue(AppState.getInstance().pty);
            }
            // The dialog is dismissed after any selection, even one whose target is not handled.
            dismissPtyDialog();
        }
    };

    private void dismissPtyDialog() {
        // The null check makes repeated dismiss calls do nothing once the dialog is gone.
        if (ptyDialog != null) {
            ptyDialog.dismiss();
            ptyDialog = null;
        }
    }

    private void showPtyDialog(int target) {
        // Set before the dialog is shown, so populateItems and onItemSelected read the target for
        // this opening.
        dialogTarget = target;
        if (ptyDialog == null) {
            ptyDialog = new ListViewDialog();

            ptyDialog.setListener(ptyDialogListener);
        }

        // This guard stops the same dialog instance from being shown a second time while it is
        // still attached.
        if (!ptyDialog.isAdded()) {
            ptyDialog.show(getFragmentManager(), "dialog_style");
        }

    }

    /**
     * Pushes the current AppState values into all seven switches, then recomputes visibility; call
     * it only after onCreateView has bound the switches.
     */
    public void refresh() {
        regionalSwitch.setValue(AppState.getInstance().regional);
        rdsSwitch.setValue(AppState.getInstance().rds);
        taSwitch.setValue(AppState.getInstance().ta);
        afSwitch.setValue(AppState.getInstance().af);
        eonSwitch.setValue(AppState.getInstance().eon);
        piRegionalSwitch.setValue(AppState.getInstance().piRegional);
        ptySwitch.setValue(AppState.getInstance().pty);

        // these project ids have no RDS settings
        int projectId = AppState.getInstance().getDeviceType();
        // For these ids the RDS switch is hidden along with its five dependents, whatever rds
        // holds. Only the regional switch stays visible.
        if (projectId == 162 || projectId == 166
                || projectId == 167) {
            rdsSwitch.setVisibility(View.GONE);
            taSwitch.setVisibility(View.GONE);
            afSwitch.setVisibility(View.GONE);
            eonSwitch.setVisibility(View.GONE);
            piRegionalSwitch.setVisibility(View.GONE);
            ptySwitch.setVisibility(View.GONE);
        } else {
            // On any other device the RDS switch is shown, and the five dependents follow rds. For
            // example, rds 0 hides TA, AF, EON, PI regional and PTY, while rds 1 shows them all.
            rdsSwitch.setVisibility(View.VISIBLE);
            if (AppState.getInstance().rds == 0) {
                taSwitch.setVisibility(View.GONE);
                afSwitch.setVisibility(View.GONE);
                eonSwitch
                        .setVisibility(View.GONE);
                piRegionalSwitch
                        .setVisibility(View.GONE);
                ptySwitch.setVisibility(View.GONE);
            } else {
                taSwitch.setVisibility(View.VISIBLE);
                afSwitch.setVisibility(View.VISIBLE);
                eonSwitch.setVisibility(View.VISIBLE);
                piRegionalSwitch.setVisibility(View.VISIBLE);
                ptySwitch.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * All outgoing commands in this fragment pass through here to the shared controller.
     */
    public void sendMessage(byte[] message) {
        sender.send(message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_radio_settings,
                container, false);
        bindViews(view);
        return view;
    }

    public void bindViews(View view) {

        RelativeLayout layoutRegionalSwitch = (RelativeLayout) view.findViewById(R.id.layout_sbll_regional);
        RelativeLayout layoutRdsSwitch = (RelativeLayout) view.findViewById(R.id.layout_sbll_rds);
        RelativeLayout layoutTaSwitch = (RelativeLayout) view.findViewById(R.id.layout_sbll_ta);
        RelativeLayout layoutAfSwitch = (RelativeLayout) view.findViewById(R.id.layout_sbll_af);
        RelativeLayout layoutEonSwitch = (RelativeLayout) view.findViewById(R.id.layout_sbll_eon);
        RelativeLayout layoutPiRegionalSwitch = (RelativeLayout) view.findViewById(R.id.layout_sbll_pi_regioal);
        RelativeLayout layoutPtySwitch = (RelativeLayout) view.findViewById(R.id.layout_sbll_pty);

        regionalSwitch = (StepBtnLinerLayout) view.findViewById(R.id.sbll_regional);
        rdsSwitch = (StepBtnLinerLayout) view.findViewById(R.id.sbll_rds);
        taSwitch = (StepBtnLinerLayout) view.findViewById(R.id.sbll_ta);
        afSwitch = (StepBtnLinerLayout) view.findViewById(R.id.sbll_af);
        eonSwitch = (StepBtnLinerLayout) view.findViewById(R.id.sbll_eon);
        piRegionalSwitch = (StepBtnLinerLayout) view.findViewById(R.id.sbll_pi_regioal);
        ptySwitch = (StepBtnLinerLayout) view.findViewById(R.id.sbll_pty);

        regionalSwitch.setOnValueChangeListener(switchListener);
        rdsSwitch.setOnValueChangeListener(switchListener);
        taSwitch.setOnValueChangeListener(switchListener);
        afSwitch.setOnValueChangeListener(switchListener);
        eonSwitch.setOnValueChangeListener(switchListener);
        piRegionalSwitch.setOnValueChangeListener(switchListener);
        ptySwitch.setOnValueChangeListener(switchListener);
    }
}
