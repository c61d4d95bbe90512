/*
 * Confirmation dialog that shows a message with yes and no buttons. Each tap is reported, with the
 * index given by setSelectedIndex, to the MessageCallback from setListener. The message is stored,
 * so setMessage works before the view exists and bindViews applies it once the layout is inflated.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zcm.zcm_application.R;

public class MessageDialogFragment extends DialogFragment {
    private MessageCallback listener;
    /**
     * Echoed back unchanged in every callback, so a caller reusing one callback can tell which
     * question was answered; 0 unless set.
     */
    private int selectedIndex = 0;

    TextView titleView;
    Button yesButton;
    Button noButton;

    private String message;

    public MessageDialogFragment() {
    }

    private void bindViews(View view) {
        /**
         * Assign variables to related views
         */
        titleView = (TextView) view.findViewById(R.id.tv_message_title);
        yesButton = (Button) view.findViewById(R.id.btn_msg_yes);
        yesButton.setOnClickListener(clickListener);
        noButton = (Button) view.findViewById(R.id.btn_msg_no);
        noButton.setOnClickListener(clickListener);
        titleView.setText(message);
    }


    /**
     * The dialog never dismisses itself; the callback decides. setListener must have been called
     * before either button is tapped.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == yesButton) {
                listener.onResult(selectedIndex, true);
            } else if (view == noButton) {
                listener.onResult(selectedIndex, false);
            }
        }
    };

    public void setListener(MessageCallback listener) {
        this.listener = listener;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void setMessage(String message) {
        this.message = message;
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);

        // Requested before DialogFragment sets the dialog's content, which happens after
        // onCreateView returns.
        requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        bindViews(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
