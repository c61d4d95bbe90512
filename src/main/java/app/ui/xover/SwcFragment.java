/*
 * Drives a page with ten key icons and two modes held in AppState.swcMode: 0 is shown as SWI, any
 * other value as SWC. A single click listener covers everything. A key icon sends a read command
 * with that key's code and remembers which key it was. Confirm and delete send download and delete
 * commands. Three mode controls change swcMode, send it, and redraw through updateSwitchMode. The
 * public show methods update the status line and the key highlights. showReadResult depends on
 * keyIndex and keyCode from the most recent key click.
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
import com.zcm.zcm_application.R;

public class SwcFragment extends Fragment {
    // key codes sent for the keys, in the order of keyIconIds
    public static final int[] swiKeyCodes = {8, 7, 11, 1, 21, 3, 2, 0, 4, 5};
    private static final int[] keyIconIds = {
            R.id.iv_swi_call_off, R.id.iv_swi_call_on, R.id.iv_swi_power,
            R.id.iv_swi_mute, R.id.iv_swi_play_pause, R.id.iv_swi_prev,
            R.id.iv_swi_next, R.id.iv_swi_src, R.id.iv_swi_vol_add,
            R.id.iv_swi_vol_sub};
    /**
     * The layout at index i wraps key icon i and is the one highlighted when a read of that key
     * succeeds.
     */
    private static final int[] keyLayoutIds = {
            R.id.layout_swc_1, R.id.layout_swc_2, R.id.layout_swc_3,
            R.id.layout_swc_4, R.id.layout_swc_5, R.id.layout_swc_6,
            R.id.layout_swc_7, R.id.layout_swc_8, R.id.layout_swc_9,
            R.id.layout_swc_10};
    ImageView[] keyIcons;
    LinearLayout[] keyLayouts;
    ImageView confirmIcon, deleteIcon;
    TextView swiSwcToggle, swiModeLabel, swcModeLabel, infoText, confirmLabel,
            deleteLabel;
    /**
     * These hold the last key clicked. Both start at 0, so before any click showReadResult
     * compares against code 0 and would highlight the first layout.
     */
    private int keyIndex;
    private int keyCode;
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // read
            for (int i = 0; i < 10; i++) {
                // After the loop, a key click matches none of the branches below and leaves
                // through the final else, so the Reading text stays and no mode redraw happens.
                if (view == keyIcons[i]) {
                    keyIndex = i;
                    keyCode = swiKeyCodes[keyIndex];
                    BluetoothController.getInstance().send(CommandBuilder.buildSwcRead(keyCode));
                    infoText.setText("Reading "
                            + getResources().getStringArray(R.array.swi_key)[keyIndex]);
                }
            }
            // download
            if (view == confirmIcon || view == confirmLabel) {
                // Confirm and delete return early, so their status text stays and updateSwitchMode
                // is skipped.
                BluetoothController.getInstance().send(CommandBuilder.buildSwcDownload());
                infoText.setText("Downloading...");
                return;
            }
            // delete
            else if (view == deleteIcon || view == deleteLabel) {
                BluetoothController.getInstance().send(CommandBuilder.buildSwcDelete());
                infoText.setText("Deleting...");
                return;
            }
            // swi/swc
            else if (view == swiSwcToggle) {
                // The toggle sends 1 when the mode is 0 and 0 for any other value.
                if (AppState.getInstance().swcMode == 0) {
                    AppState.getInstance().swcMode = 1;
                } else {
                    AppState.getInstance().swcMode = 0;
                }
                BluetoothController.getInstance().send(
                        CommandBuilder.buildSwcMode(AppState.getInstance().swcMode));
            } else if (view == swiModeLabel) {
                // Tapping the SWI label while already in SWI sends nothing and redraws nothing.
                if (AppState.getInstance().swcMode == 0) {
                    return;
                }
                AppState.getInstance().swcMode = 0;
                BluetoothController.getInstance().send(
                        CommandBuilder.buildSwcMode(AppState.getInstance().swcMode));
            } else if (view == swcModeLabel && AppState.getInstance().swcMode !=
                    1) {
                AppState.getInstance().swcMode = 1;
                BluetoothController.getInstance().send(
                        CommandBuilder.buildSwcMode(AppState.getInstance().swcMode));
            } else {
                return;
            }
            // This is reached only after one of the three mode branches has sent a new mode, and
            // clearing the status drops any old read message.
            updateSwitchMode();
            infoText.setText("");
        }
    };

    /**
     * Fills every view field and attaches the shared listener; updateSwitchMode and the show
     * methods need these fields to be set.
     */
    private void bindViews(View view) {
        infoText = (TextView) view.findViewById(R.id.tv_swi_info);
        swiSwcToggle = (TextView) view.findViewById(R.id.tv_swi_swc);
        swiSwcToggle.setOnClickListener(clickListener);
        swiModeLabel = (TextView) view.findViewById(R.id.tv_swi);
        swiModeLabel.setOnClickListener(clickListener);
        swcModeLabel = (TextView) view.findViewById(R.id.tv_swc);
        swcModeLabel.setOnClickListener(clickListener);
        keyIcons = new ImageView[10];
        for (int i = 0; i < 10; i++) {
            keyIcons[i] = (ImageView) view.findViewById(keyIconIds[i]);
            keyIcons[i].setOnClickListener(clickListener);
        }
        keyLayouts = new LinearLayout[10];
        for (int i = 0; i < 10; i++) {
            keyLayouts[i] = (LinearLayout) view.findViewById(keyLayoutIds[i]);
        }
        confirmIcon = (ImageView) view.findViewById(R.id.iv_swi_confirm);
        confirmIcon.setOnClickListener(clickListener);
        deleteIcon = (ImageView) view.findViewById(R.id.iv_swi_del);
        deleteIcon.setOnClickListener(clickListener);
        confirmLabel = (TextView) view.findViewById(R.id.tv_swi_confirm);
        confirmLabel.setOnClickListener(clickListener);
        deleteLabel = (TextView) view.findViewById(R.id.tv_swi_del);
        deleteLabel.setOnClickListener(clickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swi, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * In SWI mode the key icons and both action icons and labels are disabled and key highlights
     * are cleared. In SWC mode they are enabled and existing highlights are kept.
     */
    public void updateSwitchMode() {
        // Any value other than 0 takes the SWC branch.
        if (AppState.getInstance().swcMode == 0) {
            swiSwcToggle.setText("SWI");
            swiModeLabel.setSelected(true);
            swcModeLabel.setSelected(false);
            for (int i = 0; i < 10; i++) {
                keyIcons[i].setEnabled(false);
                keyLayouts[i].setSelected(false);
            }
            confirmIcon.setEnabled(false);
            deleteIcon.setEnabled(false);
            confirmLabel.setEnabled(false);
            deleteLabel.setEnabled(false);
        } else {
            swiSwcToggle.setText("SWC");
            swiModeLabel.setSelected(false);
            swcModeLabel.setSelected(true);
            for (int i = 0; i < 10; i++) {
                keyIcons[i].setEnabled(true);
            }
            confirmIcon.setEnabled(true);
            deleteIcon.setEnabled(true);
            confirmLabel.setEnabled(true);
            deleteLabel.setEnabled(true);
        }
    }

    public void showReadResult() {
        // The key is highlighted only when the code in AppState equals the code last requested.
        // For example, after a power read has sent 11, swcKeyCode 11 selects the third layout; any
        // other value leaves the page unchanged.
        if (keyCode == AppState.getInstance().swcKeyCode) {
            keyLayouts[keyIndex].setSelected(true);
            infoText.setText("Read "
                    + getResources().getStringArray(R.array.swi_key)[keyIndex]
                    + " successful!");
        }
    }

    public void showDeleteResult() {
        // A delete clears all ten highlights, not only the key last read.
        for (int i = 0; i < 10; i++) {
            keyLayouts[i].setSelected(false);
        }
        infoText.setText("Delete successful!");
    }

    public void showDownloadResult() {
        infoText.setText("Download successful!");
    }
}
