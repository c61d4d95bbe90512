package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zcm.zcm_application.R;

import java.util.ArrayList;

import app.adapter.ListAdapter;
import app.adapter.ListItem;
import app.util.AppLog;

/**
 * Dialog showing a selectable list. Positions go to the ListCallback, which must be set before an
 * item is clicked or an empty list is reported.
 */
public class ListViewDialog extends androidx.fragment.app.c {
    private static final String TAG = "ListViewDialog";

    private ListCallback listener;

    private ArrayList<ListItem> items;
    private ListAdapter adapter;
    ListAdapter.OnItemClickListener itemListener = new ListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            AppLog.log(TAG, "position: " + position);
            // The raw adapter position is passed on unchanged.
            listener.onItemSelected(position);
        }
    };

    private TextView titleView;
    private RecyclerView recyclerView;

    private void initViews(View view) {
        AppLog.log(TAG, "listViewDialogInit");
        titleView = view.findViewById(R.id.tv_list_view_title);

        // The adapter is created together with the views, so addItem, setTitle and setTitleVisible
        // only work after the view has been inflated.
        items = new ArrayList<>();
        adapter = new ListAdapter(i(), items);

        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(i()));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.c());

        androidx.recyclerview.widget.d divider = new androidx.recyclerview.widget.d(i(),
                1);
        divider.l(a.d.d.a_2.d(i(),
                R.drawable.shape_listview_divider));
        recyclerView.g(divider);

        adapter.setOnItemClickListener(itemListener);
    }

    public void addItem(int index, String item) {
        adapter.addItem(index, item);
    }

    public void setListener(ListCallback listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleVisible(boolean visible) {
        titleView.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void d0(@Nullable Bundle savedInstanceState) {
        super.d0(savedInstanceState);
    }

    @Nullable
    @Override
    public View h0(LayoutInflater inflater, @Nullable ViewGroup container,
                   @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_list_view, container, false);
        t1().requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews(view);
        return view;
    }

    @Override
    public void k0() {
        adapter.release();
        super.k0();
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
    public void y0() {
        super.y0();
        // The listener must already be set here, because onListEmpty is called whenever
        // adapter.c() returns 0.
        if (adapter.c() == 0) {
            listener.onListEmpty();
        }
    }
}
