/*
 * Checks, under Robolectric, that each row on the info tab starts its own screen: the settings row
 * opens SettingsActivity and the RTT row opens RttConfigActivity.
 */
package com.example.wifiapdetector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

    @Test
    public void rowsOpenSettingsAndRttConfig() {
        MainActivity main = TestWifi.launchMain();
        main.findViewById(R.id.tabInfo).performClick();
        // Runs any main-looper work that the tab click posted, so the info rows exist before they
        // are clicked.
        TestWifi.idle(0);

        main.findViewById(R.id.rowInfoSettings).performClick();
        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // start from the RTT row.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.rowInfoRtt).performClick();
        assertEquals(RttConfigActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
