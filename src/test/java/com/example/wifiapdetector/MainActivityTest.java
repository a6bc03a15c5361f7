/*
 * Drives MainActivity's tabs under Robolectric. Clicking a tab puts its fragment in
 * fragmentContainer, colours that tab's label with accent_primary, and turns the other label to
 * text_secondary. The second test selects the info tab, recreates the activity through its
 * controller, and checks that the restored fragment and the highlighted label still agree.
 */
package com.example.wifiapdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnHomeAndTabsSwapFragmentsWithAccentOnTheSelectedTab() {
        MainActivity main = TestWifi.launchMain();
        TextView home = main.findViewById(R.id.tvTabHome);
        TextView info = main.findViewById(R.id.tvTabInfo);
        // Both colours are resolved through the activity, with its theme, so they can be compared
        // directly with each label's current text colour.
        int accent = main.getColor(R.color.accent_primary);
        int secondary = main.getColor(R.color.text_secondary);

        Fragment shown = main.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(shown instanceof HomeFragment);
        // The scan button is looked up inside the fragment's own view, which proves the home
        // layout is inflated and not just the fragment class attached.
        assertNotNull(shown.getView().findViewById(R.id.scanButtonContainer));
        assertEquals(accent, home.getCurrentTextColor());

        main.findViewById(R.id.tabInfo).performClick();
        // Framework fragment commits are applied later rather than at once, so the looper is run
        // before the container is queried.
        TestWifi.idle(0);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof InfoFragment);
        assertEquals(accent, info.getCurrentTextColor());
        assertEquals(secondary, home.getCurrentTextColor());

        main.findViewById(R.id.tabHome).performClick();
        TestWifi.idle(0);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof HomeFragment);
        assertEquals(accent, home.getCurrentTextColor());
    }

    @Test
    public void recreationKeepsTheHighlightOnTheRestoredTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.tabInfo).performClick();
        TestWifi.idle(0);

        // recreate destroys and rebuilds the activity from its saved state, and get then returns
        // the new instance, so every view must be looked up again.
        MainActivity main = controller.recreate().get();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof InfoFragment);
        assertEquals(main.getColor(R.color.accent_primary), ((TextView) main.findViewById(R.id.tvTabInfo)).getCurrentTextColor());
        assertEquals(main.getColor(R.color.text_secondary), ((TextView) main.findViewById(R.id.tvTabHome)).getCurrentTextColor());
    }
}
