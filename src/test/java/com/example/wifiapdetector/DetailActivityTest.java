package com.example.wifiapdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    private static String text(DetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /** Scans, then taps the "HomeNet" row (the fourth) of the results. */
    private static DetailActivity openHomeNetDetail() {
        ResultActivity result = TestWifi.scanAndOpenResults();
        ListView list = result.findViewById(R.id.listViewResult);
        list.performItemClick(null, 3, 3);
        Intent next = shadowOf(result).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DetailActivity.class, next).setup().get();
    }

    @Test
    public void tappedRowShowsItsFieldsAndPullToRefreshBindsANewScan() {
        DetailActivity detail = openHomeNetDetail();
        assertEquals("HomeNet", text(detail, R.id.tvDetailTitle));
        assertEquals(detail.getString(R.string.detail_bssid, "AC:84:C6:00:00:03"), text(detail, R.id.tvDetailBssid));
        assertEquals(detail.getString(R.string.detail_oui, "AC:84:C6"), text(detail, R.id.tvDetailOui));
        assertEquals(detail.getString(R.string.detail_rssi, -60), text(detail, R.id.tvDetailRssi));
        assertEquals(detail.getString(R.string.detail_band, "5 GHz"), text(detail, R.id.tvDetailBand));
        assertEquals(detail.getString(R.string.detail_risk_level, detail.getString(R.string.risk_level_safe)),
                text(detail, R.id.tvDetailRiskLevel));
        assertEquals(detail.getString(R.string.detail_scan_count, 1), text(detail, R.id.tvDetailScanCount));

        TestWifi.offer(TestWifi.fourAps(-50));
        SwipeRefreshLayout swipe = detail.findViewById(R.id.swipeRefreshDetail);
        TestWifi.pullDown(swipe);
        TestWifi.idle(1500);

        assertFalse(swipe.isRefreshing());
        assertEquals(detail.getString(R.string.refresh_success), ShadowToast.getTextOfLatestToast());
        assertEquals(detail.getString(R.string.detail_rssi, -50), text(detail, R.id.tvDetailRssi));
        assertEquals(detail.getString(R.string.detail_scan_count, 2), text(detail, R.id.tvDetailScanCount));
    }

    @Test
    public void silentRefreshEveryTwoSecondsAndAnApGoneFromTheScan() {
        DetailActivity detail = openHomeNetDetail();
        TestWifi.offer(TestWifi.fourAps(-50));
        TestWifi.idle(2000 + 1200);
        assertEquals(detail.getString(R.string.detail_rssi, -50), text(detail, R.id.tvDetailRssi));

        TestWifi.offer(TestWifi.ap("Other", "AC:84:C6:00:00:09", "[WPA2-PSK-CCMP][ESS]", -40, 2412));
        TestWifi.pullDown(detail.findViewById(R.id.swipeRefreshDetail));
        TestWifi.idle(1500);
        assertEquals(detail.getString(R.string.current_ap_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(detail.getString(R.string.detail_rssi, -50), text(detail, R.id.tvDetailRssi));
    }
}
