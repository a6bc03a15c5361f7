package com.example.wifiapdetector;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MacAddress;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.RangingResultBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvHomeStatus)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static List<WifiFeature> openedResults(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        return (List<WifiFeature>) next.getSerializableExtra("feature_list");
    }

    /** The user taps scan without the permissions, and the system answers the request. */
    private static void tapScanAndAnswer(MainActivity main, boolean grant) {
        main.findViewById(R.id.scanButtonContainer).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(main).getNextStartedActivity(); // the system's permission dialog
        if (grant) {
            TestWifi.grantScanPermissions();
        }
        int[] answers = new int[request.requestedPermissions.length];
        Arrays.fill(answers, grant ? PERMISSION_GRANTED : PERMISSION_DENIED);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
        TestWifi.idle(1500);
    }

    @Test
    public void scanAsksForPermissionsThenOpensResultsWithEveryApEvaluated() {
        TestWifi.offer(TestWifi.ap("Free WiFi", "11:22:33:44:55:01", "[ESS]", -45, 2412),
                TestWifi.ap("Free WiFi", "11:22:33:44:55:02", "[ESS]", -60, 2437),
                TestWifi.ap("HomeNet", "AC:84:C6:00:00:03", "[WPA2-PSK-CCMP][ESS]", -55, 5180));
        MainActivity main = TestWifi.launchMain();

        tapScanAndAnswer(main, true);

        List<WifiFeature> features = openedResults(main);
        assertEquals(3, features.size());
        assertEquals(main.getString(R.string.risk_level_high), features.get(0).getRiskLevel());
        assertEquals(2, features.get(1).getSameSsidCount());
        assertEquals(main.getString(R.string.risk_level_safe), features.get(2).getRiskLevel());
        assertEquals(1, features.get(2).getScanCount());
        assertEquals(main.getString(R.string.scan_completed_count, 3), status(main));
    }

    @Test
    public void deniedPermissionsNoResultsAndWifiOffEachShowTheirMessage() {
        TestWifi.offer();
        MainActivity main = TestWifi.launchMain();

        tapScanAndAnswer(main, false);
        assertEquals(main.getString(R.string.permission_denied), status(main));
        assertEquals(main.getString(R.string.permission_denied_scan), ShadowToast.getTextOfLatestToast());

        TestWifi.grantScanPermissions();
        TestWifi.tapScan(main);
        assertEquals(main.getString(R.string.no_scan_results), status(main));

        TestWifi.wifi().setWifiEnabled(false);
        TestWifi.tapScan(main);
        assertEquals(main.getString(R.string.wifi_not_enabled), status(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void leavingDuringTheDelayedReadKeepsTheButtonWorkingOnReturn() {
        TestWifi.offer(TestWifi.ap("HomeNet", "AC:84:C6:00:00:03", "[WPA2-PSK-CCMP][ESS]", -55, 5180));
        TestWifi.grantScanPermissions();
        MainActivity main = TestWifi.launchMain();
        Fragment home = main.getFragmentManager().findFragmentById(R.id.fragmentContainer);

        main.findViewById(R.id.scanButtonContainer).performClick();
        main.getFragmentManager().beginTransaction().detach(home).commitNow();
        main.getFragmentManager().beginTransaction().attach(home).commitNow();
        TestWifi.tapScan(main);

        assertEquals(1, openedResults(main).size());
    }

    @Test
    public void rttSwitchOnRangesTheResponderAndStoresItsDistance() {
        ThemePrefs.setRttDeepDetectEnabled(app, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, true);
        String responder = "ac:84:c6:00:00:07";
        TestWifi.offer(ShadowScanResult.newInstance("Office", responder, "[WPA2-PSK-CCMP][ESS]", -50, 5180, true),
                TestWifi.ap("Cafe", "ac:84:c6:00:00:08", "[WPA2-PSK-CCMP][ESS]", -70, 2437));
        TestWifi.grantScanPermissions();
        MainActivity main = TestWifi.launchMain();
        shadowOf(main.getSystemService(WifiRttManager.class)).setRangeResults(Collections.singletonList(
                new RangingResultBuilder(RangingResult.STATUS_SUCCESS, MacAddress.fromString(responder), 0, 4200).build()));

        TestWifi.tapScan(main);

        List<WifiFeature> features = openedResults(main);
        assertEquals(4200, features.get(0).getDistanceMm());
        assertTrue(features.get(0).isRttSupported());
        assertEquals(-1, features.get(1).getDistanceMm());

        // The user scans again and leaves for the Info tab while the ranging is under way.
        main.findViewById(R.id.scanButtonContainer).performClick();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            main.findViewById(R.id.tabInfo).performClick();
            main.getFragmentManager().executePendingTransactions();
        }, 1500);
        TestWifi.idle(1500);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
