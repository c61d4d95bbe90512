/*
 * Starts the app with device type 2 and checks every fragment in the activity's manager. Each
 * fragment must have a view, and only the title bar and the main page may be visible while all
 * others are hidden. Counting at least 14 fragments checks that every page is created at launch,
 * and the app must still be unconnected.
 */
package com.caltetor.nosio_application.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.caltetor.nosio_application.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ui.xover.MainFragment;
import app.ui.xover.TitleBarFragment;

/** The start: the title bar and the main page show, and every page's view is created. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartTest {

    @Test
    public void startsWithTitleBarAndMainPageAndEveryPageBuilt() {
        AppHarness h = AppHarness.start(2, true);
        int pages = 0;
        for (Fragment f : h.activity.getSupportFragmentManager().getFragments()) {
            // The simple class name is the failure message, so a failing page is named in the
            // report.
            assertNotNull(f.getClass().getSimpleName(), f.getView());
            boolean shown = f instanceof TitleBarFragment || f instanceof MainFragment;
            // Passes only when a title bar or main fragment is not hidden, or any other fragment
            // is hidden.
            assertTrue(f.getClass().getSimpleName(), shown != f.isHidden());
            pages++;
        }
        assertTrue(pages >= 14);
        assertTrue(h.findFragment(TitleBarFragment.class).getView().isShown());
        assertTrue(h.findFragment(MainFragment.class).getView().isShown());
        assertFalse(h.service.isConnected());
        h.stop();
    }
}
