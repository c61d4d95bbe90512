/*
 * Shows a list of ListItem rows as plain padded TextViews built in code, with no layout file. The
 * adapter keeps the very list passed to its constructor, so addItem and release also change the
 * caller's list, and row count and text are always read straight from it. A tap becomes the row's
 * current adapter position and goes to the listener set with setOnItemClickListener.
 */
package app.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A RecyclerView adapter showing one line of text per ListItem. A tap on a row reports its
 * position to the OnItemClickListener.
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.Holder> {

    /** Hears taps on rows. */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Used to build each row view and to read display metrics; release sets it to null.
     */
    private Context context;
    private ArrayList<ListItem> items;
    private OnItemClickListener listener;

    public ListAdapter(Context context, ArrayList<ListItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Appends a row showing name. */
    public void addItem(int id, String name) {
        items.add(new ListItem(id, name));
        // The new row is always last, so its position is size minus one: adding to a list of 3
        // makes the size 4 and announces position 3.
        notifyItemInserted(items.size() - 1);
    }

    /** Drops the rows, the listener and the context when the list's view goes away. */
    public void release() {
        // This also clears the caller's list, because it is the same object the constructor
        // received.
        items.clear();
        listener = null;
        context = null;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        // Converts 12 dp to pixels for the screen's density; at a density of 2.0 that is 24
        // pixels, truncated by the int cast.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        view.setPadding(pad, pad, pad, pad);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final Holder holder = new Holder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the row was bound, so rows
                // inserted above since then don't shift it. NO_POSITION comes back while the
                // holder has no valid position, and such a tap is ignored.
                int position = holder.getBindingAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // Only the name is shown; the item's id plays no part in display.
        holder.text.setText(items.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView view) {
            super(view);
            text = view;
        }
    }
}
