/*
 * Shows a DAB tuner screen: a three-column grid of 41 channel labels paired by index with
 * frequency strings, four control buttons, and text, SNR and scan-progress readouts. Taps on
 * buttons or grid cells become byte commands from CommandBuilder, which are handed to the shared
 * BluetoothController singleton. Display state flows the other way: refreshDisplay reads the tuner
 * status from the AppState singleton. updateDisplay writes it into the views, highlights the grid
 * cell whose frequency matches, and opens or closes a progress dialog during a scan. initViews
 * runs from onCreateView, so refreshDisplay only works once the view exists.
 */
package app.ui.xover;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caltetor.nosio_application.view.ScrollTextView;
import com.zcm.zcm_application.R;

import java.util.ArrayList;

import app.dsp.core.protocol.AppState;
import app.dsp.core.protocol.BluetoothController;
import app.dsp.core.protocol.ChannelMap;
import app.dsp.core.protocol.CommandBuilder;
import app.xover.core.model.ChannelInfo;

public class DabFragment extends Fragment {
    /**
     * Channel labels; position i here belongs with frequencies[i]. initViews walks both arrays by
     * the length of this one, so the two must stay equal in length (41 each).
     */
    private String[] bandLabels;

    /**
     * Frequency strings in the same "ddd.ddd" form that updateDisplay builds from the tuner
     * frequency, which is how the tuned channel is matched to a grid cell. They carry no unit; the
     * "MHz" suffix is added only for the grid text.
     */
    private String[] frequencies;

    /**
     * Shared controller that every outgoing command goes through via sendCommand.
     */
    BluetoothController radioController = BluetoothController.getInstance();

    /**
     * Shared state singleton that refreshDisplay reads; set in the constructor.
     */
    AppState radioState;

    private TextView bandIndexText;

    private Button bandButton;

    private Button scanButton;

    private ScrollTextView ptyText;

    private ScrollTextView nameText;

    private ScrollTextView dlsText;

    private ScrollTextView ensNameText;

    private ScrollTextView channelText;

    private ChannelAdapter channelAdapter;

    private ImageButton prevButton;

    private ImageButton nextButton;

    private ImageView snrImage;

    private GridView channelGrid;

    /**
     * Grid items built from bandLabels and frequencies in initViews; the adapter holds this same
     * list.
     */
    private ArrayList<ChannelInfo> channels;

    /**
     * Created lazily the first time a scan reports progress, then kept for reuse.
     */
    private AlertDialog scanDialog;

    /**
     * Views inside the scan dialog layout that updateDisplay writes the percentage into.
     */
    private ScanHolder scanHolder;

    /**
     * Grid adapter that renders each ChannelInfo as two text lines and paints the highlight
     * drawable only behind the cell at selectedIndex.
     */
    private class ChannelAdapter extends BaseAdapter {
        ArrayList<ChannelInfo> items;

        Drawable highlightBg;

        /**
         * Position of the highlighted cell, starting at 0. Any value outside 0..getCount()-1, such
         * as the 255 that updateDisplay uses, leaves every cell unhighlighted.
         */
        int selectedIndex;

        public ChannelAdapter(ArrayList<ChannelInfo> items) {
            this.items = items;
            // Loaded once here; getView checks it for null and falls back to no background.
            highlightBg = getResources().getDrawable(R.drawable.dab_channel_highlight_bg);
        }

        /**
         * Redraws the whole grid via notifyDataSetChanged, so the previously highlighted cell is
         * repainted too.
         */
        public void setSelectedIndex(final int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ChannelHolder holder;
            // Row height of 60 dp converted to pixels for this screen, e.g. 120 px at a density of
            // 2.0.
            float gridHeight = 60;
            DisplayMetrics metrics =
                DabFragment.this.getActivity().getResources().getDisplayMetrics();
            int itemHeight = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, gridHeight, metrics);
            // A null view means no recycled row is available, so one is inflated, given a fixed
            // height and tagged with its cached text views. Otherwise the holder stored in the tag
            // is reused.
            if (view == null) {
                holder = new ChannelHolder();
                view = DabFragment.this.getLayoutInflater().inflate(R.layout.item_grid_dab_channel, null);

                holder.freqText = (TextView)view.findViewById(R.id.tv_freq);
                holder.channelText = (TextView)view.findViewById(R.id.tv_channel);

                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
                view.setLayoutParams(params);

                view.setTag(holder);
            }
            else {
                holder = (ChannelHolder)view.getTag();
            }

            // The background is set on both branches because a recycled view may still carry the
            // highlight from another position.
            if (position == selectedIndex && highlightBg != null) {
                view.setBackground(highlightBg);
            }
            else {
                view.setBackground(null);
            }

            holder.freqText.setText(items.get(position).getTitle());
            holder.channelText.setText(items.get(position).getSubtitle());

            return view;
        }
    };

    /**
     * Cached text views of one grid cell, stored as the cell view's tag.
     */
    static class ChannelHolder {
        TextView freqText;
        TextView channelText;
    }

    static class ScanHolder {
        TextView processText;

        ProgressBar progressBar;
    };

    /**
     * Fills the two parallel tables and takes the AppState singleton; no views exist yet at this
     * point.
     */
    public DabFragment() {
        bandLabels =
            new String[]{"5A", "5B", "5C", "5D", "6A", "6B", "6C", "6D", "7A", "7B", "7C", "7D", "8A", "8B", "8C", "8D", "9A", "9B", "9C", "9D", "10A", "10B", "10C", "10D", "10N", "11A", "11B", "11C", "11D", "11N", "12A", "12B", "12C", "12D", "12N", "13A", "13B", "13C", "13D", "13E", "13F"};
        frequencies =
            new String[]{"174.928", "176.640", "178.352", "180.064", "181.936", "183.648", "185.360", "187.072", "188.928", "190.640", "192.352", "194.064", "195.936", "197.648", "199.360", "201.072", "202.928", "204.640", "206.352", "208.064", "209.936", "211.648", "213.360", "215.072", "210.096", "216.928", "218.640", "220.352", "222.064", "217.088", "223.936", "225.648", "227.360", "229.072", "224.096", "230.784", "232.496", "234.208", "235.776", "237.488", "239.200"};
        radioState = AppState.getInstance();
    }

    private void initViews(View view) {
        bandButton = (Button)view.findViewById(R.id.btn_band);
        bandButton.setOnClickListener(clickListener);

        scanButton = (Button)view.findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(clickListener);

        prevButton = (ImageButton)view.findViewById(R.id.ib_radio_prev);
        prevButton.setOnClickListener(clickListener);

        nextButton = (ImageButton)view.findViewById(R.id.ib_radio_next);
        nextButton.setOnClickListener(clickListener);

        ptyText = (ScrollTextView)view.findViewById(R.id.stv_pty);
        nameText = (ScrollTextView)view.findViewById(R.id.stv_name);
        dlsText = (ScrollTextView)view.findViewById(R.id.stv_dls);
        ensNameText = (ScrollTextView)view.findViewById(R.id.stv_ens_name);
        channelText = (ScrollTextView)view.findViewById(R.id.stv_channel);

        bandIndexText = (TextView)view.findViewById(R.id.tv_band_index);

        snrImage = (ImageView)view.findViewById(R.id.iv_dab_snr);

        channelGrid = (GridView)view.findViewById(R.id.gv_dab_channel);

        // One ChannelInfo per table row: the title is the label and the subtitle is the frequency
        // plus "MHz", e.g. "5A" and "174.928MHz".
        channels = new ArrayList<ChannelInfo>();
        for (int i = 0; i < bandLabels.length; i++) {
            String freqInfo = frequencies[i] + "MHz";
            channels.add(new ChannelInfo(bandLabels[i], freqInfo));
        }
        channelAdapter = new ChannelAdapter(channels);
        channelGrid.setAdapter(channelAdapter);
        // The grid position is sent as the selection id, so it equals the index into both tables.
        channelGrid.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                    sendCommand(CommandBuilder.build(
                        ChannelMap.MessageType2.MSG_DAB_SEL_ID, position));
                }
            });
        channelGrid.setNumColumns(3);
    }

    /**
     * Maps an SNR reading to one of four bar images: 11 and up is strong, 8 to 10 middle, 4 to 7
     * weak, and anything lower, including 0 or negative, none. For example, 9 gives the middle
     * image.
     */
    private Drawable getSnrDrawable(final int snr) {
        Drawable snrDrawable;
        if (snr >= 11) {
            snrDrawable =
                getActivity().getResources().getDrawable(R.drawable.dab_snr_powerful);
        }
        else if (snr >= 8) {
            snrDrawable = getActivity().getResources().getDrawable(R.drawable.dab_snr_middle);
        }
        else if (snr >= 4) {
            snrDrawable = getActivity().getResources().getDrawable(R.drawable.dab_snr_weak);
        }
        else {
            snrDrawable = getActivity().getResources().getDrawable(R.drawable.dab_snr_none);
        }
        return snrDrawable;
    }

    /**
     * Builds the scan dialog once and reuses it afterwards. It cannot be cancelled by the user, so
     * only updateDisplay or onDestroy closes it.
     */
    private void createScanDialog() {
        if (scanDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View layout = getActivity()
                              .getLayoutInflater()
                              .inflate(R.layout.dialog_dab_scan_process, null);
            if (scanHolder == null) {
                scanHolder = new ScanHolder();
            }
            // Rebinding here points the holder at this dialog's views, which updateDisplay then
            // fills on every progress report.
            scanHolder.progressBar = (ProgressBar)layout.findViewById(R.id.hpb_process);
            scanHolder.processText = (TextView)layout.findViewById(R.id.tv_process);
            builder.setView(layout);
            builder.setCancelable(false);
            scanDialog = builder.create();
        }
    }

    /**
     * Copies the tuner status into the views; every view field must already be set by initViews.
     */
    private void updateDisplay(AppState state) {
        AppState.TunerStatus status = state.getTunerStatus();
        // Station text is shown only when the tuner is tuned with a nonzero SNR. Otherwise the
        // four fields are cleared, so text from a previous station does not remain.
        if (status.isTuned() && status.getSnr() != 0) {
            ptyText.setText(status.getPty());
            nameText.setText(status.getServiceName());
            dlsText.setText(status.getDls());
            ensNameText.setText(status.getEnsembleName());
        }
        else {
            ptyText.setText("");
            nameText.setText("");
            dlsText.setText("");
            ensNameText.setText("");
        }

        // The integer frequency is split into thousands and remainder, each zero-padded to three
        // digits: 174928 gives "174.928" and 95000 gives "095.000". The same string is later
        // compared with the frequencies table.
        String channelValue =
            String.format("%03d", status.getFrequency() / 1000) + "." + String.format("%03d", status.getFrequency() % 1000);
        channelText.setText(channelValue + " MHz");

        // When the service index exceeds the count, the label keeps its previous text.
        if (status.getServiceIndex() <= status.getServiceCount()) {
            bandIndexText.setText(status.getDisplayIndex() + "/" + status.getServiceCount());
        }

        // The band index is shown one-based, e.g. 0 becomes "DAB1".
        bandButton.setText("DAB" + String.valueOf(status.getBandIndex() + 1));

        snrImage.setImageDrawable(getSnrDrawable(status.getSnr()));

        // Any positive progress keeps the dialog open and updates it; the dialog is created the
        // first time it is needed.
        if (status.getScanProgress() > 0) {
            if (scanDialog == null) {
                createScanDialog();
            }
            if (!scanDialog.isShowing()) {
                scanDialog.show();
            }
            scanHolder.processText.setText(status.getScanProgress() + "%");
            scanHolder.progressBar.setMax(100);
            scanHolder.progressBar.setProgress(status.getScanProgress());
            // At 100 the shared status is reset to 0 before dismissing, so the next refresh takes
            // the dismiss branch instead of reopening the dialog at 100%.
            if (status.getScanProgress() == 100) {
                status.setScanProgress(0);
                scanDialog.dismiss();
            }
        }
        else if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        }

        // Looks for the table row whose string equals channelValue. Each non-matching row first
        // sets the selection to 255, so if no row matches, or the tuner is not tuned with positive
        // SNR, the final selection is 255 and no cell is highlighted. A match sets that index and
        // ends the loop.
        for (int channelIndex = 0; channelIndex < frequencies.length; channelIndex++) {
            if (frequencies[channelIndex].equals(channelValue) && status.isTuned()
                && status.getSnr() > 0) {
                channelAdapter.setSelectedIndex(channelIndex);
                break;
            }
            else {
                channelAdapter.setSelectedIndex(
                    0b11111111); // 255, no highlight background
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dab, container, false);
        initViews(view);
        return view;
    }

    /**
     * Closes a scan dialog still on screen; the user cannot cancel it, so nothing else would
     * dismiss it once the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        }
    }

    /**
     * Shared by the four buttons and compares the clicked view by identity. Any other view leaves
     * MSG_DEFAULT, which sends nothing. These commands carry no payload.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ChannelMap.MessageType2 msgType = ChannelMap.MessageType2.MSG_DEFAULT;
            if (v == bandButton) {
                msgType = ChannelMap.MessageType2.MSG_DAB_BAND;
            }
            else if (v == scanButton) {
                msgType = ChannelMap.MessageType2.MSG_DAB_SCAN;
            }
            else if (v == prevButton) {
                msgType = ChannelMap.MessageType2.MSG_DAB_BACK;
            }
            else if (v == nextButton) {
                msgType = ChannelMap.MessageType2.MSG_DAB_NEXT;
            }
            if (ChannelMap.MessageType2.MSG_DEFAULT != msgType)
                sendCommand(CommandBuilder.build(msgType, null));
        }
    };

    /**
     * Public entry point for redrawing from the shared AppState; callers must wait until
     * onCreateView has built the views.
     */
    public void refreshDisplay() {
        updateDisplay(radioState);
    }

    /**
     * Hands the built bytes unchanged to the shared controller.
     */
    public void sendCommand(byte[] command) {
        this.radioController.send(command);
    }
}
