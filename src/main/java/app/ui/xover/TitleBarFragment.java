/*
 * Title bar with back, page volume and device connect controls, which reports each tap as a
 * numeric code to a single ActionListener. onDestroyView clears the listener, so the host must set
 * it again after each new view. setDevConnected keeps the toggle in step with the connection and
 * shows the mode text and the volume button only while connected.
 */
package app.ui.xover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.zcm.zcm_application.R;

public class TitleBarFragment extends Fragment {

    private TextView modeText;
    private Button pageVolButton;
    private Button backButton;
    private ToggleButton devConnectButton;
    private LinearLayout selfLayout;

    private ActionListener actionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_title_bar, container, false);
        selfLayout = (LinearLayout) v.findViewById(R.id.layout_self);
        backButton = (Button) v.findViewById(R.id.btn_back);
        backButton.setOnClickListener( clickListener);
        pageVolButton = (Button) v.findViewById(R.id.btn_page_vol);
        pageVolButton.setOnClickListener( clickListener);
        modeText = (TextView)v.findViewById(R.id.tv_curr_mode);
        devConnectButton = (ToggleButton)v.findViewById(R.id.btn_dev_connect);
        devConnectButton.setOnClickListener(clickListener);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Drops the host reference together with the view; a recreated view needs
        // setActionListener again.
        actionListener = null;
        super.onDestroyView();
    }

    public void setModeText(String text) {
        modeText.setText(text);
    }

    public void setDevConnected(boolean  isConnected){
        // Calling setChecked from code does not fire the click listener, so syncing the toggle
        // sends no action back to the host.
        devConnectButton.setChecked(isConnected);
        if(isConnected){
            setPageVolVisible(true);
            modeText.setVisibility(View.VISIBLE);
        }else {
            setPageVolVisible(false);
            // INVISIBLE keeps the mode text's space in the bar, whereas the volume button uses
            // GONE and gives its space up.
            modeText.setVisibility(View.INVISIBLE);
        }
    }
    public void setSelfLayoutVisible(boolean isVisible) {
        if (isVisible) {
            selfLayout.setVisibility(View.VISIBLE);
        } else {
            selfLayout.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                actionListener.onAction(0, false);
            } else if (v == devConnectButton) {
                // A ToggleButton flips its checked state before calling the click listener, so the
                // value passed is the new state the user chose.
                actionListener.onAction(1, devConnectButton.isChecked());
            } else if (v == pageVolButton) {
                actionListener.onAction(2, false);
            }
        }
    };

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setPageVolVisible(boolean isVisible) {
        if (isVisible) {
            pageVolButton.setVisibility(View.VISIBLE);
        } else {
            pageVolButton.setVisibility(View.GONE);
        }
    }


}
