/*
 * Warning dialog whose text comes entirely from its layout. Tapping yes or no passes the index
 * from setSelectedIndex and the answer to the WarnCallback from setListener, and the dialog leaves
 * dismissing to that callback.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.zcm.zcm_application.R;

public class WarnDialogFragment extends DialogFragment {
    private WarnCallback listener;
    /**
     * Returned unchanged with each answer so the caller can tell which warning it came from;
     * defaults to 0.
     */
    private int selectedIndex = 0;

    Button yesButton;
    Button noButton;

    public WarnDialogFragment() {
    }

    private void bindViews(View view) {
    /*
     * Assign variables to related views
     */
        yesButton = (Button) view.findViewById(R.id.btn_warn_yes);
        yesButton.setOnClickListener(clickListener);
        noButton = (Button) view.findViewById(R.id.btn_warn_no);
        noButton.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Buttons are matched by identity against the views bound in bindViews; setListener
            // must have been called before a tap arrives.
            if (view == yesButton) {
                listener.onResult(selectedIndex, true);
            } else if (view == noButton) {
                listener.onResult(selectedIndex, false);
            }
        }
    };

    public void setListener(WarnCallback listener) {
        this.listener = listener;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_warn, container, false);

        // Must precede setting the dialog content, which DialogFragment does after this method
        // returns.
        requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        bindViews(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
