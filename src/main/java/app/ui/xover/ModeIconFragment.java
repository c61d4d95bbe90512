/*
 * Shows the icon and label for the active input source in the fragment_aux layout. showMode fills
 * the views that bindViews found in onCreateView, so it must run after the view exists.
 */
package app.ui.xover;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zcm.zcm_application.R;

public class ModeIconFragment extends Fragment {

    private ImageView iconImage;
    private TextView nameText;

    private void bindViews(View view) {
        iconImage = (ImageView) view.findViewById(R.id.iv_icon);
        nameText = (TextView) view.findViewById(R.id.tv_icon_name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_aux, container, false);
        bindViews(view);
        return view;
    }

    // 1: optical, 2: coaxial, 3: high-level input; any other value shows AUX
    public void showMode(int activeSource) {
        // The default branch is written first, but a switch matches cases by value regardless of
        // order, so 0 or 5 fall through to AUX while 2 still picks coaxial.
        Bitmap iconBitmap;
        String text;
        switch (activeSource) {
            default:
                // Every call decodes a new bitmap from the resources instead of reusing an earlier
                // one.
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.main_aux_icon_s);
                iconImage.setImageBitmap(iconBitmap);
                nameText.setText(getResources().getString(R.string.main_entry_aux));
                break;
            case 2:
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.main_coax_icon_s);
                iconImage.setImageBitmap(iconBitmap);
                nameText.setText(getResources().getString(R.string.main_entry_cox));
                break;
            case 1:
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.main_opt_icon_s);
                iconImage.setImageBitmap(iconBitmap);
                nameText.setText(getResources().getString(R.string.main_entry_opt));
                break;
            case 3:
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.main_high_icon_s);
                iconImage.setImageBitmap(iconBitmap);
                nameText.setText(getResources().getString(R.string.main_entry_high));
                break;
        }
    }

}
