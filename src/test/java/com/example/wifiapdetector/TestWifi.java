package com.example.wifiapdetector;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.Arrays;

/** The Wi-Fi hardware and the user's gestures, as the tests drive them. */
final class TestWifi {

    private TestWifi() {
    }

    static ScanResult ap(String ssid, String bssid, String capabilities, int level, int frequency) {
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, frequency, false);
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** Wi-Fi on, with these results for the next scan. */
    static void offer(ScanResult... results) {
        wifi().setWifiEnabled(true);
        shadowOf(wifi()).setScanResults(Arrays.asList(results));
    }

    static void grantScanPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
    }

    static MainActivity launchMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the home tab's scan button and lets the delayed result read run. */
    static void tapScan(MainActivity main) {
        main.findViewById(R.id.scanButtonContainer).performClick();
        idle(1500);
    }

    /** In scan order: two open "Free WiFi" twins (high risk), a hidden WPA2 AP (suspicious), "HomeNet" (safe). */
    static ScanResult[] fourAps(int homeNetLevel) {
        return new ScanResult[]{
                ap("Free WiFi", "11:22:33:44:55:01", "[ESS]", -45, 2412),
                ap("Free WiFi", "11:22:33:44:55:02", "[ESS]", -80, 2437),
                ap("", "AC:84:C6:00:00:04", "[WPA2-PSK-CCMP][ESS]", -58, 2412),
                ap("HomeNet", "AC:84:C6:00:00:03", "[WPA2-PSK-CCMP][ESS]", homeNetLevel, 5180)};
    }

    /** Scans the four APs from the home tab and opens the result screen that the scan started. */
    static ResultActivity scanAndOpenResults() {
        offer(fourAps(-60));
        grantScanPermissions();
        MainActivity main = launchMain();
        tapScan(main);
        return Robolectric.buildActivity(ResultActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger pulls the view down by 400 px from near its top. */
    static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 220, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 420, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 420, 0));
    }
}
