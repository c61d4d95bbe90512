/*
 * Shows a main screen of four page tabs and a grid of fifteen entries, and forwards taps to a
 * MainEntryListener. bindViews builds parallel arrays from the id tables, so one index names the
 * same entry in every array, and the click listener maps a tapped view back to that index by
 * reference. The host drives the rest: refreshEntryStates enables or greys out views from
 * AppState, relayoutGrid places the entries flagged by setEntryEnabled, and selectEntry highlights
 * one entry and restarts the icon shake. The shaking flag is shared between stopShake and the
 * animator's end listener, which loops the wobble while the flag is set.
 */
package app.ui.xover;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dsp.core.util.AppLog;
import app.dsp.core.protocol.AppState;

import com.caltetor.nosio_application.service.BTService;
import com.zcm.zcm_application.R;

public class MainFragment extends Fragment {
    /**
     * Receiver of selections; null until setListener runs and again after onDestroyView.
     */
    private MainEntryListener listener;
    private LinearLayout[] pageLayouts;
    private ImageView[] pageIcons;
    private TextView[] pageTexts;
    private LinearLayout[] entryLayouts;
    private ImageView[] entryIcons;
    private TextView[] entryTexts;
    private GridLayout mainGrid;
    private LinearLayout[] emptyLayouts;
    /**
     * Grid membership per entry, set by setEntryEnabled and read only by relayoutGrid; it is
     * separate from availability, which only greys views out.
     */
    private boolean[] entryEnabled;
    /**
     * Read by the animator end listener to decide whether to run another cycle.
     */
    private boolean shaking = false;
    private final Handler shakeHandler = new Handler();
    /**
     * -1 means nothing is selected, so the first selectEntry call always goes through.
     */
    private int selectedEntry = -1;
    /**
     * Tab order here fixes the page number passed to onPageSelected, from 1 for the first tab to 4
     * for the last.
     */
    private static final int[] pageLayoutIds = {
        R.id.layout_page_general,
        R.id.layout_page_eq,
        R.id.layout_page_xover,
        R.id.layout_page_efx
    };
    private static final int[] pageIconIds = {
        R.id.iv_page_general,
        R.id.iv_page_eq,
        R.id.iv_page_xover,
        R.id.iv_page_efx
    };
    private static final int[] pageTextIds = {
        R.id.tv_page_general,
        R.id.tv_page_eq,
        R.id.tv_page_xover,
        R.id.tv_page_efx
    };
    /**
     * The position of an id in this table is the entry index used everywhere else:
     * isEntryAvailable and selectEntry switch on it, and onEntrySelected receives it. The icon and
     * text tables must keep the same order.
     */
    private static final int[] entryLayoutIds = {
        R.id.layout_main_entry_radio,
        R.id.layout_main_entry_bt,
        R.id.layout_main_entry_usb,
        R.id.layout_main_entry_sd,
        R.id.layout_main_entry_aux,
        R.id.layout_main_entry_disc,
        R.id.layout_main_entry_dab,
        R.id.layout_main_entry_rgb,
        R.id.layout_main_entry_nav,
        R.id.layout_main_entry_swi,
        R.id.layout_main_entry_audio,
        R.id.layout_main_entry_setting,
        R.id.layout_main_entry_opt,
        R.id.layout_main_entry_cox,
        R.id.layout_main_entry_high
    };
    private static final int[] entryIconIds = {
        R.id.iv_main_entry_radio,
        R.id.iv_main_entry_bt,
        R.id.iv_main_entry_usb,
        R.id.iv_main_entry_sd,
        R.id.iv_main_entry_aux,
        R.id.iv_main_entry_disc,
        R.id.iv_main_entry_dab,
        R.id.iv_main_entry_rgb,
        R.id.iv_main_entry_nav,
        R.id.iv_main_entry_swi,
        R.id.iv_main_entry_audio,
        R.id.iv_main_entry_setting,
        R.id.iv_main_entry_opt,
        R.id.iv_main_entry_cox,
        R.id.iv_main_entry_high
    };
    private static final int[] entryTextIds = {
        R.id.tv_main_entry_radio,
        R.id.tv_main_entry_bt,
        R.id.tv_main_entry_usb,
        R.id.tv_main_entry_sd,
        R.id.tv_main_entry_aux,
        R.id.tv_main_entry_disc,
        R.id.tv_main_entry_dab,
        R.id.tv_main_entry_rgb,
        R.id.tv_main_entry_nav,
        R.id.tv_main_entry_swi,
        R.id.tv_main_entry_audio,
        R.id.tv_main_entry_setting,
        R.id.tv_main_entry_opt,
        R.id.tv_main_entry_cox,
        R.id.tv_main_entry_high
    };
    /**
     * Spare cells used only as grid padding; their count caps how many spacers relayoutGrid can
     * add.
     */
    private static final int[] emptyLayoutIds = {
        R.id.layout_main_empty_1,
        R.id.layout_main_empty_2,
        R.id.layout_main_empty_3,
        R.id.layout_main_empty_4
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The listener is dropped before delegating to super. The shake stops with the views: a
        // pending start is removed and a running cycle ends at rotation 0.
        this.listener = null;
        stopShake();
        this.shakeHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Must run before any public method that touches the arrays. Every id in the tables has to
     * exist in the layout, since the listener calls dereference each lookup. Entry taps are caught
     * on the icon and text, while page taps are caught on the whole tab layout. All entries start
     * flagged for the grid.
     */
    private void bindViews(View v) {
        this.pageLayouts = new LinearLayout[4];
        this.pageIcons = new ImageView[4];
        this.pageTexts = new TextView[4];
        for (int i = 0; i < 4; i++) {
            this.pageLayouts[i] = (LinearLayout) v.findViewById(pageLayoutIds[i]);
            this.pageLayouts[i].setOnClickListener(this.clickListener);
            this.pageIcons[i] = (ImageView) v.findViewById(pageIconIds[i]);
            this.pageTexts[i] = (TextView) v.findViewById(pageTextIds[i]);
        }
        this.mainGrid = (GridLayout) v.findViewById(R.id.layout_main_grid);
        this.entryLayouts = new LinearLayout[15];
        this.entryIcons = new ImageView[15];
        this.entryTexts = new TextView[15];
        this.entryEnabled = new boolean[15];
        for (int i = 0; i < 15; i++) {
            this.entryLayouts[i] = (LinearLayout) v.findViewById(entryLayoutIds[i]);
            this.entryIcons[i] = (ImageView) v.findViewById(entryIconIds[i]);
            this.entryIcons[i].setOnClickListener(this.clickListener);
            this.entryTexts[i] = (TextView) v.findViewById(entryTextIds[i]);
            this.entryTexts[i].setOnClickListener(this.clickListener);
            this.entryEnabled[i] = true;
        }
        this.emptyLayouts = new LinearLayout[4];
        for (int i = 0; i < 4; i++) {
            this.emptyLayouts[i] = (LinearLayout) v.findViewById(emptyLayoutIds[i]);
        }
    }

    /**
     * Changes only the flag; the grid shows the change after the next relayoutGrid call. idx must
     * be 0 to 14.
     */
    public void setEntryEnabled(int idx, boolean enabled) {
        this.entryEnabled[idx] = enabled;
    }

    /**
     * INVISIBLE keeps the grid's space in the layout, unlike GONE.
     */
    public void setGridVisible(boolean visible) {
        this.mainGrid.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Page tabs are reported 1-based
            for (int i = 0; i < 4; i++) {
                if (v == MainFragment.this.pageLayouts[i]) {
                    MainFragment.this.listener.onPageSelected(i + 1);
                    break;
                }
            }
            // A view matches at most one table, so each loop stops at its first hit. Availability
            // is re-read from AppState at click time instead of relying on the view state set by
            // the last refresh.
            for (int i = 0; i < 15; i++) {
                if (v == MainFragment.this.entryIcons[i] || v == MainFragment.this.entryTexts[i]) {
                    if (MainFragment.this.isEntryAvailable(i)) {
                        MainFragment.this.listener.onEntrySelected(i);
                    }
                    break;
                }
            }
        }
    };

    public void setListener(MainEntryListener l) {
        this.listener = l;
    }

    public void startShake(int entryIndex) {
        // The flag is set before the animation starts so the end listener of the new cycle keeps
        // looping.
        this.shaking = true;
        shakeView(this.entryIcons[entryIndex], 12.0f, 200);
    }

    public void stopShake() {
        this.shaking = false;
    }

    /**
     * angle is in degrees. One cycle runs 0 to angle, back to 0, to -angle, back to 0,
     * each leg taking duration ms; at 12 degrees and 200 ms it takes 800 ms.
     */
    private void shakeView(View v, float angle, int duration) {
        // Each leg is its own linear animator on the view's rotation property, so the set can
        // replay the same four legs.
        ObjectAnimator toAngle = ObjectAnimator.ofFloat(v, "rotation", 0.0f, angle).setDuration(duration);
        toAngle.setInterpolator(new LinearInterpolator());
        ObjectAnimator fromAngle = ObjectAnimator.ofFloat(v, "rotation", angle, 0.0f).setDuration(duration);
        fromAngle.setInterpolator(new LinearInterpolator());
        ObjectAnimator toNegative = ObjectAnimator.ofFloat(v, "rotation", 0.0f, -angle).setDuration(duration);
        toNegative.setInterpolator(new LinearInterpolator());
        ObjectAnimator fromNegative = ObjectAnimator.ofFloat(v, "rotation", -angle, 0.0f).setDuration(duration);
        fromNegative.setInterpolator(new LinearInterpolator());
        final AnimatorSet animatorSet = new AnimatorSet();
        // Chaining each leg before the next makes the four run strictly in sequence.
        animatorSet.play(toAngle).before(fromAngle);
        animatorSet.play(fromAngle).before(toNegative);
        animatorSet.play(toNegative).before(fromNegative);
        animatorSet.start();
        // Keep repeating the wobble until stopShake() clears the flag
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (MainFragment.this.shaking) {
                    animatorSet.start();
                } else {
                    animatorSet.cancel();
                }
            }
        });
    }

    // USB, SD, disc and RGB entries depend on the device state; all others are always available
    private boolean isEntryAvailable(int idx) {
        // For each dependent entry, only the state value 2 makes it available; any other value
        // does not.
        switch (idx) {
            case 2:
                if (AppState.getPlayerState().usbState == 2) {
                    return true;
                }
                return false;
            case 3:
                if (AppState.getPlayerState().sdState == 2) {
                    return true;
                }
                return false;
            case 5:
                if (AppState.getPlayerState().discState == 2) {
                    return true;
                }
                return false;
            case 7:
                if (AppState.getPlayerState().isRgbReady()) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Mode 4 or 12 relabels the first tab and hides and disables the third tab entirely; any other
     * mode restores both. Each entry's icon and text then follow isEntryAvailable, whether or not
     * the entry is in the grid.
     */
    public void refreshEntryStates() {
        int mode = AppState.getPlayerState().getMode();
        if (mode == 4 || mode == 12) {
            this.pageTexts[0].setText(getResources().getString(R.string.delay_fade));
            this.pageLayouts[2].setVisibility(View.GONE);
            this.pageLayouts[2].setEnabled(false);
            this.pageIcons[2].setEnabled(false);
            this.pageTexts[2].setEnabled(false);
        } else {
            this.pageTexts[0].setText(getResources().getString(R.string.page_delay));
            this.pageLayouts[2].setVisibility(View.VISIBLE);
            this.pageLayouts[2].setEnabled(true);
            this.pageIcons[2].setEnabled(true);
            this.pageTexts[2].setEnabled(true);
        }
        for (int i = 0; i < 15; i++) {
            if (isEntryAvailable(i)) {
                this.entryIcons[i].setEnabled(true);
                this.entryTexts[i].setEnabled(true);
            } else {
                this.entryIcons[i].setEnabled(false);
                this.entryTexts[i].setEnabled(false);
            }
        }
    }

    public void clearGrid() {
        this.mainGrid.removeAllViews();
    }

    // Lays out enabled entries three per row, then pads with empty cells up to ten, with at most
    // the four spacers there are
    public void relayoutGrid() {
        // Clearing first lets the same entry and spacer views be re-added, since a view that still
        // has a parent cannot be added again.
        this.mainGrid.removeAllViews();
        int cell = 0;
        for (int i = 0; i < 15; i++) {
            if (this.entryEnabled[i]) {
                GridLayout.LayoutParams p = new GridLayout.LayoutParams();
                // cell counts the views placed so far, so cell / 3 is the row and cell % 3 the
                // column; cell 7 lands at row 2, column 1. A weight of 1 shares space evenly.
                p.rowSpec = GridLayout.spec(cell / 3, 1.0f);
                p.columnSpec = GridLayout.spec(cell % 3, 1.0f);
                this.mainGrid.addView(this.entryLayouts[i], p);
                cell++;
            }
        }
        if (cell < 10) {
            // With 8 entries, 2 spacers fill cells 8 and 9. With 5 entries, 5 are wanted but only
            // 4 exist, so they fill cells 5 to 8. With 10 or more entries, none are added.
            int spacerCount = Math.min(10 - cell, this.emptyLayouts.length);
            for (int i = 0; i < spacerCount; i++) {
                GridLayout.LayoutParams p = new GridLayout.LayoutParams();
                p.rowSpec = GridLayout.spec(cell / 3, 1.0f);
                p.columnSpec = GridLayout.spec(cell % 3, 1.0f);
                this.mainGrid.addView(this.emptyLayouts[i], p);
                cell++;
            }
        }
    }

    public void selectEntry(final int index) {
        // Selecting the index that is already selected does nothing, so the shake is not
        // restarted.
        if (index != this.selectedEntry) {
            this.selectedEntry = index;
            // Clears every highlight before setting one, so exactly one entry is selected.
            for (int j = 0; j < 15; j++) {
                this.entryLayouts[j].setSelected(false);
            }
            this.entryLayouts[index].setSelected(true);
            // Only these indices restart the shake; indices 7 to 11 get the highlight but no shake
            // call, so any running shake continues.
            switch (index) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 12:
                case 13:
                case 14:
                    // Stopping first lets the current cycle finish without looping; the delayed
                    // start then shakes the newly selected icon.
                    stopShake();
                    AppLog.log("MainFragment", "stopMainEntryShake: " + index);
                    // shakeHandler is bound to the main Looper. The 800 ms delay equals one
                    // wobble cycle, so a cycle still running ends before the new shake starts.
                    this.shakeHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainFragment.this.startShake(index);
                            AppLog.log("MainFragment", "startMainEntryShake: " + index);
                        }
                    }, 800);
                    return;
                default:
                    return;
            }
        }
    }

    public void setBtService(BTService service) {
    }
}
