/*
 * Shows a titled vertical list in a dialog and passes the position of a tapped item to a
 * ListCallback. The list starts empty each time the view is created. On start, if it is still
 * empty, the callback's populateItems is asked to fill it, which it can do through addItem. The
 * caller sets the title text and its visibility once the view exists.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zcm.zcm_application.R;

import java.util.ArrayList;

import app.adapter.ListAdapter;
import app.adapter.ListItem;
import app.dsp.core.util.AppLog;

public class ListViewDialog extends DialogFragment {
    private static final String TAG = "ListViewDialog";

    private ListCallback listener;

    private ArrayList<ListItem> items;
    private ListAdapter adapter;
    /**
     * Passes on the adapter position unchanged. The listener must be set before any item can be
     * tapped, because it is called without a null check.
     */
    ListAdapter.OnItemClickListener itemListener = new ListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            AppLog.log(TAG, "position: " + position);
            listener.onItemSelected(position);
        }
    };

    private TextView titleView;
    private RecyclerView recyclerView;

    private void initViews(View view) {
        AppLog.log(TAG, "listViewDialogInit");
        titleView = view.findViewById(R.id.tv_list_view_title);

        // A new empty list and adapter are created each time the view is created, so items added
        // to an earlier view are not kept.
        items = new ArrayList<>();
        adapter = new ListAdapter(getActivity(), items);

        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Items are separated by the shape_listview_divider drawable instead of the default
        // divider.
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getActivity(),
                R.drawable.shape_listview_divider));
        recyclerView.addItemDecoration(divider);

        adapter.setOnItemClickListener(itemListener);
    }

    /**
     * Works only after onCreateView, where adapter is created; the index goes to the adapter as
     * given.
     */
    public void addItem(int index, String item) {
        adapter.addItem(index, item);
    }

    public void setListener(ListCallback listener) {
        this.listener = listener;
    }

    /**
     * Needs titleView, like setTitleVisible, and titleView exists only after the view is created.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleVisible(boolean visible) {
        // GONE removes the title's space from the layout, unlike INVISIBLE.
        titleView.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                   @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_list_view, container, false);
        requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The adapter is released before the view is destroyed; a later view gets a new adapter
        // from initViews.
        adapter.release();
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
        // The listener must already be set here, because populateItems is called whenever
        // adapter.getItemCount() returns 0.
        if (adapter.getItemCount() == 0) {
            listener.populateItems();
        }
    }
}
