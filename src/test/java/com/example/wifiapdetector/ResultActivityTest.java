/*
 * Exercises ResultActivity on the four access points that TestWifi.scanAndOpenResults scans, with
 * HomeNet at -60 dBm. The tests check the summary counts and the first rows, the three sort
 * options picked from the sort dialog, and a pull-to-refresh that scans the same access points
 * again. The helpers read a view's text and reduce the list to the last two characters of each
 * BSSID, so an ordering reads, for example, as "01 04 03 02".
 */
package com.example.wifiapdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The last octet of each row's BSSID, in row order. */
    private static String order(ResultActivity result) {
        ListView list = result.findViewById(R.id.listViewResult);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            String bssid = ((WifiFeature) list.getItemAtPosition(i)).getBssid();
            // For the four test BSSIDs, the two-character tail tells the rows apart: 01 and 02 are
            // the Free WiFi twins, 04 is the hidden AP and 03 is HomeNet.
            order.append(bssid.substring(bssid.length() - 2)).append(' ');
        }
        return order.toString().trim();
    }

    private static void sortBy(ResultActivity result, int option) {
        result.findViewById(R.id.btnSort).performClick();
        // The option is the item's index in the latest AlertDialog, so these indices depend on the
        // order in which the dialog lists its choices.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    @Test
    public void summaryAndRowsMatchTheScannedList() {
        ResultActivity result = TestWifi.scanAndOpenResults();
        View summary = result.getWindow().getDecorView();
        // The two open twins count as high risk, the hidden WPA2 AP counts as suspicious and
        // HomeNet counts as safe, which gives 1 + 1 + 2 out of 4.
        assertEquals("4", text(summary, R.id.tvTotal));
        assertEquals("1", text(summary, R.id.tvSafeCount));
        assertEquals("1", text(summary, R.id.tvSuspiciousCount));
        assertEquals("2", text(summary, R.id.tvHighCount));

        ListView list = result.findViewById(R.id.listViewResult);
        WifiFeature first = (WifiFeature) list.getItemAtPosition(0);
        // With a null convertView the adapter inflates a fresh row, so the texts show how position
        // 0 is bound, with no scrolling needed.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Free WiFi", text(row, R.id.tvItemSsid));
        assertEquals(result.getString(R.string.item_bssid_format, "11:22:33:44:55:01"), text(row, R.id.tvItemBssid));
        assertEquals(result.getString(R.string.item_risk_level_format, result.getString(R.string.risk_level_high)),
                text(row, R.id.tvItemRiskLevel));
        assertEquals(result.getString(R.string.item_risk_score_format, first.getRiskScore()), text(row, R.id.tvItemRiskScore));
        // Only the metre unit is checked, because the number comes from the distance estimate.
        assertTrue(text(row, R.id.tvItemEstimatedDistance).contains(" m"));
        // Row 2 is the hidden AP, and its empty SSID is shown as the hidden_ssid_short string.
        assertEquals(result.getString(R.string.hidden_ssid_short), text(list.getAdapter().getView(2, null, list), R.id.tvItemSsid));
    }

    @Test
    public void sortsByRiskBySignalAndByDistance() {
        ResultActivity result = TestWifi.scanAndOpenResults();
        sortBy(result, 1);
        // Option 1 puts the strongest signal first: -45, -58, -60, -80 dBm.
        assertEquals("01 04 03 02", order(result));
        sortBy(result, 2);
        // Option 2 moves HomeNet (03, 5180 MHz, -60) ahead of the stronger hidden AP (04, 2412
        // MHz, -58), so this order is not by signal.
        assertEquals("01 03 04 02", order(result));
        sortBy(result, 0);
        // Option 0 lists the two high-risk twins first, then the suspicious hidden AP, then the
        // safe HomeNet.
        assertEquals("01 02 04 03", order(result));
    }

    @Test
    public void pullToRefreshScansAgainAndComparesEachApWithItsLastSighting() {
        ResultActivity result = TestWifi.scanAndOpenResults();
        SwipeRefreshLayout swipe = result.findViewById(R.id.swipeRefreshResult);

        TestWifi.pullDown(swipe);
        assertTrue(swipe.isRefreshing());
        // The pull starts refreshing at once; 1500 ms of looper time covers the delayed read of
        // the results, after which the spinner must be off.
        TestWifi.idle(1500);

        assertFalse(swipe.isRefreshing());
        ListView list = result.findViewById(R.id.listViewResult);
        assertEquals(4, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            WifiFeature feature = (WifiFeature) list.getItemAtPosition(i);
            // Each AP was also seen in the first scan, so every row now counts two sightings and
            // none is flagged as a new BSSID.
            assertEquals(2, feature.getScanCount());
            assertFalse(feature.isNewBssidFlag());
        }
    }
}
