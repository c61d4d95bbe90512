/*
 * Shows a modal loading indicator: a spinning icon, a tip line and a percentage line inflated from
 * the dialog layout. The tip is stored, so setTip works before or after the view exists.
 * setProgress and clearProgress act only on a live view and are dropped before onCreateView, which
 * also blanks the progress line.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zcm.zcm_application.R;

public class LoadingDialogFragment extends DialogFragment {

    private ImageView loadingIcon;
    private TextView tipView;
    private TextView progressView;
    private Context context;
    /**
     * Held so that a tip set before the view is built is applied in onCreateView; if setTip was
     * never called it is null, which TextView shows as empty text.
     */
    private String tip;

    public LoadingDialogFragment() {
    }

    /**
     * Only this constructor sets context. onCreateView loads the spinner animation from the
     * fragment's own context, so a dialog that the system recreates through the no-argument
     * constructor loads it too.
     */
    public @SuppressLint("ValidFragment") LoadingDialogFragment(Context context) {
        this.context = context;
    }

    public void clearProgress() {
        if (progressView != null) {
            progressView.setText("");
        }
    }

    /**
     * Shows the integer followed by a percent sign, so 42 becomes "42%"; the value is not
     * range-checked.
     */
    public void setProgress(int value) {
        if (progressView != null) {
            progressView.setText(value + "%");
        }
    }

    public void setTip(String tip) {
        this.tip = tip;
        if (tipView != null) {
            tipView.setText(tip);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading,
                container, false);

        // The no-title feature has to be requested before the dialog's content is set, which
        // DialogFragment does only after onCreateView returns.
        requireDialog().requestWindowFeature(
                Window.FEATURE_NO_TITLE);

        /**
         * Assign variables to related views
         */
        loadingIcon = (ImageView) view.findViewById(R.id.iv_loading);
        tipView = (TextView) view.findViewById(R.id.tv_tip);
        progressView = (TextView) view.findViewById(R.id.tv_progress);

        tipView.setText(tip);
        progressView.setText("");

        // load the animation
        Animation animation = AnimationUtils.loadAnimation(requireContext(), R.anim.loading_animation);
        loadingIcon.startAnimation(animation);

        return view;

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

    }
}
