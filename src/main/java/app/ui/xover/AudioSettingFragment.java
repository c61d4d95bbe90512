/*
 * Hosts a four-tab bar over five child page fragments that it creates in fixed containers, showing
 * one page at a time. selectedTab holds a page code (1 delay, 3 xover, 4 audio). updateTabs
 * commits a child transaction that shows the page for that code, choosing the standard or
 * alternate delay or xover variant by the model code in AppState, then highlights its tab and
 * refreshes it. The EQ tab never changes the page and only notifies the EqPageListener. Apart from
 * setController and syncTab, the public methods expect onCreateView to have run.
 */
package app.ui.xover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.caltetor.nosio_application.service.BTService;
import com.zcm.zcm_application.R;

import app.dsp.core.protocol.AppState;
import app.dsp.core.ui.EqPageListener;

/**
 * Base layout view to hold elements for the set up screen
 */
public class AudioSettingFragment extends Fragment {

    public AudioSettingFragment() {

    }

    /**
     * Created anew in bindViews each time the view is built and null until then; the names ending
     * in 2 are the alternate delay and xover pages used for the model codes listed in updateTabs.
     */
    private GeneralFragment generalFragment;
    private GeneralFragment2 generalSubFragment;
    private EfxFragment efxFragment;
    private XoverFragment xoverFragment;
    private XoverFragment2 xoverSubFragment;


    /**
     * The three id arrays run in parallel by tab index: 0 delay, 1 xover, 2 audio, 3 EQ.
     */
    private static final int[] tabLayoutIds = new int[]{R.id.layout_tab_delay,
            R.id.layout_tab_xover, R.id.layout_tab_audio, R.id.layout_tab_eq};
    private static final int[] tabIconIds = new int[]{R.id.iv_tab_delay,
            R.id.iv_tab_xover, R.id.iv_tab_audio, R.id.iv_tab_eq};
    private static final int[] tabTextIds = new int[]{R.id.tv_tab_delay,
            R.id.tv_tab_xover, R.id.tv_tab_audio, R.id.tv_tab_eq};
    /**
     * Maps tab index to page code for the first three tabs only, e.g. the xover tab at index 1
     * selects page 3; the EQ tab has no page.
     */
    private static final int[] tabPages = new int[]{1, 3, 4};

    private LinearLayout[] tabLayouts;
    private ImageView[] tabIcons;
    private TextView[] tabLabels;

    /**
     * A page code from tabPages, not a tab index; starts on the delay page.
     */
    private int selectedTab = 1;

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (int index = 0; index < 4; index++) {
                if (view == tabIcons[index] || view == tabLabels[index]) {
                    if (index < 3)//tab delay, xover, audio
                    {
                        selectedTab = tabPages[index];
                        updateTabs();
                        // The controller is notified after the page switch, with the page code; it
                        // must have been set by setController.
                        controller.onTabSelected(selectedTab);
                    } else//tab EQ
                    {
                        // The EQ tab keeps selectedTab and the visible page as they are.
                        controller.onEqTabSelected();
                    }
                }
            }
        }
    };

    private BTService btService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_setting, container,
                false);
        bindViews(view);
        return view;
    }

    /**
     * Both delay variants get the service since either may be shown, then updateTabs applies the
     * page for the current model.
     */
    public void setBtService(BTService service) {
        btService = service;
        generalFragment.setBtService(service);
        generalSubFragment.setBtService(btService);
        updateTabs();
    }

    public void selectDelayMode(int mode) {
        generalFragment.selectDelayMode(mode);
        // The alternate delay page takes the same mode as its selected tab.
        generalSubFragment.setSelectedTab(mode);
    }

    public void setSelectedTab(int page) {
        selectedTab = page;
        updateTabs();
    }


    private void updateTabs() {
        for (int index = 0; index < 3; index++) {
            // Only the three page tabs are cleared; the EQ tab's layout is never marked selected
            // here.
            tabLayouts[index].setSelected(false);
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // A code other than 1, 3 or 4 falls to default: nothing is shown or hidden, the
        // transaction is never committed and no tab stays highlighted.
        switch (selectedTab) {
            // Models 2, 13, 160, 18, 19, 165 and 166 get the alternate delay page; every other
            // model gets the standard one.
            case 1: // delay
                //hide all other fragments
                if (AppState.getInstance().getModel() == 2
                        || AppState.getInstance().getModel() == 13
                        || AppState.getInstance().getModel() == 160
                        || AppState.getInstance().getModel() == 18
                        || AppState.getInstance().getModel() == 19
                        || AppState.getInstance().getModel() == 165
                        || AppState.getInstance().getModel() == 166) {
                    transaction.show(generalSubFragment);
                    transaction.hide(generalFragment);
                } else {
                    transaction.show(generalFragment);
                    transaction.hide(generalSubFragment);
                }
                transaction.hide(efxFragment);
                transaction.hide(xoverFragment);
                transaction.hide(xoverSubFragment);
                // The commit is applied asynchronously, so refreshGeneral, which updates both
                // variants, runs before the visibility change takes effect.
                transaction.commit();
                refreshGeneral();

                tabLayouts[0].setSelected(true);
                break;
            case 3: // xover
                // Same list as the delay case plus model 8, so model 8 gets the standard delay
                // page but the alternate xover page.
                if (AppState.getInstance().getModel() == 2
                        || AppState.getInstance().getModel() == 8
                        || AppState.getInstance().getModel() == 13
                        || AppState.getInstance().getModel() == 160
                        || AppState.getInstance().getModel() == 18
                        || AppState.getInstance().getModel() == 19
                        || AppState.getInstance().getModel() == 165
                        || AppState.getInstance().getModel() == 166
                ) {
                    transaction.show(xoverSubFragment);
                    transaction.hide(xoverFragment);
                } else {
                    transaction.show(xoverFragment);
                    transaction.hide(xoverSubFragment);
                }
                transaction.hide(generalFragment);
                transaction.hide(generalSubFragment);
                transaction.hide(efxFragment);
                transaction.commit();
                refreshXover();
                refreshXoverSub();
                tabLayouts[1].setSelected(true);
                break;
            case 4: //audio
                //hide all other fragments
                transaction.show(efxFragment);
                transaction.hide(generalFragment);
                transaction.hide(generalSubFragment);
                transaction.hide(xoverFragment);
                transaction.hide(xoverSubFragment);
                transaction.commit();
                refreshEfx();
                tabLayouts[2].setSelected(true);

                break;
            default:
                break;
        }
        return;
    }

    private EqPageListener controller;

    /**
     * Adds all five children to their own containers in one transaction. Both delay variants are
     * left visible and the others hidden, so both delay containers show until setBtService,
     * setSelectedTab or refreshTabs calls updateTabs.
     */
    private void bindViews(View view) {
        tabLayouts = new LinearLayout[4];
        tabIcons = new ImageView[4];
        tabLabels = new TextView[4];
        for (int index = 0; index < 4; index++) {
            tabLayouts[index] = (LinearLayout) view.findViewById(tabLayoutIds[index]);
            tabIcons[index] = (ImageView) view.findViewById(tabIconIds[index]);
            tabIcons[index].setOnClickListener(tabClickListener);
            tabLabels[index] = (TextView) view.findViewById(tabTextIds[index]);
            tabLabels[index].setOnClickListener(tabClickListener);
        }

        generalFragment = new GeneralFragment();
        generalSubFragment = new GeneralFragment2();
        efxFragment = new EfxFragment();
        xoverFragment = new XoverFragment();
        xoverSubFragment = new XoverFragment2();

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.layout_general, generalFragment);
        transaction.add(R.id.layout_general_1, generalSubFragment);
        transaction.add(R.id.layout_efx, efxFragment);
        transaction.hide(efxFragment);
        transaction.add(R.id.layout_xover, xoverFragment);
        transaction.hide(xoverFragment);
        transaction.add(R.id.layout_xover_1, xoverSubFragment);
        transaction.hide(xoverSubFragment);
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // After the view is recreated, setController must be called again before syncTab or a tab
        // tap.
        controller = null;
        super.onDestroyView();
    }

    /**
     * Model 169 has no delay tab: the tab is removed, and if the delay page is selected the xover
     * page is selected instead. The tab is shown again only when a refresh runs for a model other
     * than 169.
     */
    public void refreshTabs() {
        if (AppState.getInstance().getModel() != 169) {
            tabLayouts[0].setVisibility(View.VISIBLE);
        } else {
            tabLayouts[0].setVisibility(View.GONE);
            if (selectedTab == 1) {
                setSelectedTab(3);
            }
        }
        // Models 162, 164 and 167 label the first tab as fader instead of delay; only the text
        // changes, not the page.
        if (AppState.getInstance().getModel() == 162 ||
                AppState.getInstance().getModel() == 164 ||
                AppState.getInstance().getModel() == 167) {
            tabLabels[0].setText(getResources().getString(R.string.tab_fader));
        } else {
            tabLabels[0].setText(getResources().getString(R.string.tab_delay));
        }
        // Every child is refreshed, shown or hidden, before updateTabs picks and refreshes the
        // visible one again.
        refreshGeneral();
        refreshEfx();
        refreshXover();
        refreshXoverSub();
        // The device type may have changed since the tab was chosen: pick its page variant again.
        updateTabs();
    }

    public void refreshEfx() {
        efxFragment.loadSettings();
    }

    public void refreshEfxValues() {
        efxFragment.refreshSelection();
    }

    public void refreshGeneral() {
        generalFragment.refreshAll();
        generalSubFragment.refreshLayoutForSource();
    }

    public void refreshDelayDialog(int track) {
        generalFragment.refreshDelayDialog(track);
        generalSubFragment.refreshDialogFor(track);
    }

    public void refreshXover() {
        xoverFragment.refreshControls();
    }

    public void refreshXoverSub() {
        xoverSubFragment.refreshAll();
    }

    /**
     * Re-sends the current page code to the controller without touching tabs or pages.
     */
    public void syncTab() {
        controller.onTabSelected(selectedTab);
    }

    public void setController(EqPageListener controller) {
        this.controller = controller;
    }
}
