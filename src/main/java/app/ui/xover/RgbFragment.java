/*
 * Shows the RGB lighting page: eight colour buttons and three mode labels, all sharing one click
 * listener. A click stores the choice in AppState, sends a colour or mode command through
 * BluetoothController, and redraws the selection state. highlightColor marks one of the eight
 * colour containers as selected. updateModeState shows the dynamic row when rgbDynamic is set,
 * locks the colour buttons while a mode above 0 is active, and chooses what to highlight.
 * bindViews fills the view arrays from the id tables and has to run before the listener or either
 * update method.
 */
package app.ui.xover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dsp.core.protocol.AppState;
import app.dsp.core.protocol.BluetoothController;
import app.dsp.core.protocol.CommandBuilder;
import com.zcm.zcm_application.R;

public class RgbFragment extends Fragment {
    /**
     * The colour tables run in parallel: index i in colorLayoutIds and colorButtonIds is the same
     * colour, and i is the rgbColor value that gets sent.
     */
    private static final int[] colorLayoutIds = {
            R.id.layout_color_1, R.id.layout_color_2, R.id.layout_color_3,
            R.id.layout_color_4, R.id.layout_color_5, R.id.layout_color_6,
            R.id.layout_color_7, R.id.layout_color_8};
    private static final int[] colorButtonIds = {
            R.id.btn_auto, R.id.btn_red, R.id.btn_green, R.id.btn_blue,
            R.id.btn_yellow, R.id.btn_cyan, R.id.btn_fuchsine, R.id.btn_white};
    /**
     * The position in this table is the rgbMode value sent for that label, from 0 to 2.
     */
    private static final int[] modeTextIds = {
            R.id.tv_rgb_mode_1, R.id.tv_rgb_mode_2, R.id.tv_rgb_mode_3};
    String TAG = this.getClass().getSimpleName();
    BluetoothController sender = BluetoothController.getInstance();
    AppState appState = AppState.getInstance();
    LinearLayout[] colorLayouts;
    ImageButton[] colorButtons;
    TextView[] modeTexts;
    LinearLayout dynamicLayout;
    View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The bounds 8 and 3 match the table lengths. A view matches at most one entry, so
            // only one command is sent per click.
            for (int i = 0; i < 8; i++) {
                if (view == colorButtons[i]) {
                    AppState.getInstance().rgbColor = i;
                    sendMessage(CommandBuilder.buildRgbColor(AppState.getInstance().rgbColor));
                    highlightColor(AppState.getInstance().rgbColor);
                    break;
                }
            }
            for (int i = 0; i < 3; i++) {
                if (view == modeTexts[i]) {
                    AppState.getInstance().rgbMode = i;
                    sendMessage(CommandBuilder.buildRgbMode(AppState.getInstance().rgbMode));
                    // Redrawing after the mode change updates both which label is selected and
                    // whether the colour buttons stay clickable.
                    updateModeState();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rgb, container, false);
        bindViews(view);
        return view;
    }

    public void bindViews(View view) {
        colorLayouts = new LinearLayout[8];
        colorButtons = new ImageButton[8];
        modeTexts = new TextView[3];
        for (int i = 0; i < 8; i++) {
            colorLayouts[i] = (LinearLayout) view
                    .findViewById(colorLayoutIds[i]);
            colorButtons[i] = (ImageButton) view
                    .findViewById(colorButtonIds[i]);
            colorButtons[i].setOnClickListener(colorClickListener);
        }
        for (int i = 0; i < 3; i++) {
            modeTexts[i] = (TextView) view.findViewById(modeTextIds[i]);
            modeTexts[i].setOnClickListener(colorClickListener);
        }
        dynamicLayout = (LinearLayout) view
                .findViewById(R.id.layout_rgb_dynamic);
    }

    /**
     * Selects the container at index and clears all the others. An index outside 0 to 7, such as
     * 255, clears all eight.
     */
    public void highlightColor(int index) {
        for (int i = 0; i < 8; i++) {
            if (i == index) {
                colorLayouts[i].setSelected(true);
            } else {
                colorLayouts[i].setSelected(false);
            }
        }
    }

    public void updateModeState() {
        if (AppState.getInstance().rgbDynamic) {
            dynamicLayout.setVisibility(View.VISIBLE);
            // While a dynamic mode above 0 is active, the colour buttons stop responding; mode 0
            // makes them clickable again.
            if (AppState.getInstance().rgbMode > 0) {
                for (int i = 0; i < 8; i++) {
                    colorButtons[i].setClickable(false);
                }
            } else {
                for (int i = 0; i < 8; i++) {
                    colorButtons[i].setClickable(true);
                }
            }
            for (int i = 0; i < 3; i++) {
                modeTexts[i].setSelected(false);
            }
            // rgbMode is used as an array index here, so it must lie between 0 and 2 whenever
            // rgbDynamic is true.
            modeTexts[AppState.getInstance().rgbMode].setSelected(true);
        } else {
            dynamicLayout.setVisibility(View.GONE);
        }

        // 255 matches no color, so nothing is highlighted in a dynamic mode
        int index;
        // For example, with rgbDynamic true and rgbMode 2, index becomes 255 and nothing is
        // highlighted. With rgbMode 0, or rgbDynamic false, the stored rgbColor is highlighted.
        if (AppState.getInstance().rgbDynamic && AppState.getInstance().rgbMode > 0) {
            index = 255;
        } else {
            index = AppState.getInstance().rgbColor;
        }
        highlightColor(index);
    }

    public void sendMessage(byte[] message) {
        sender.send(message);
    }
}
