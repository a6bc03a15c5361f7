/*
 * Shows a detail page for one Wi-Fi access point, received as a WifiFeature in the intent extra
 * "feature_item", and keeps that page current. onCreate sets up language, night mode, layout,
 * inset padding and views, then binds the feature and starts a self-reposting 2-second loop. Both
 * pull-to-refresh and the silent loop start a scan, read results later on refreshHandler, take the
 * first result whose BSSID matches currentFeature ignoring case, and build a fresh WifiFeature.
 * That new feature carries history from the old one, has its flags and risk recomputed, and
 * replaces currentFeature before the views are rebound. All reads and writes of currentFeature run
 * on the main looper, and onDestroy drops every pending post.
 */
package com.example.wifiapdetector;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.Locale;

public class DetailActivity extends AppCompatActivity {

    private WifiManager wifiManager;
    /**
     * The access point on screen. It is null when the intent lacks the extra, and then nothing is
     * bound and the loop never starts. Each successful refresh replaces it, and the old value is
     * first passed to updateHistory on the new instance.
     */
    private WifiFeature currentFeature;

    private SwipeRefreshLayout swipeRefreshDetail;
    private ImageButton btnBack;

    private TextView tvDetailTitle;

    private TextView tvRiskLevel;
    private TextView tvRiskScore;
    private TextView tvRiskReasons;

    private TextView tvSsid;
    private TextView tvBssid;
    private TextView tvOui;
    private TextView tvRssi;
    private TextView tvFrequency;
    private TextView tvBand;
    private TextView tvCapabilities;

    private TextView tvHiddenSsid;
    private TextView tvSameSsidCount;
    private TextView tvRssiAbnormal;
    private TextView tvOuiStatus;
    private TextView tvEncryptionAbnormal;
    private TextView tvSuspiciousSsid;

    private TextView tvScanCount;
    private TextView tvRssiStd;
    private TextView tvNewBssid;
    private TextView tvChannelChangeCount;
    private TextView tvAppearDuration;

    private TextView tvLinkSpeed;
    private TextView tvRxSpeed;
    private TextView tvTxSpeed;
    private TextView tvBandwidthScore;
    private TextView tvEstimatedDistance;

    private TextView tvRtt;
    private TextView tvDistance;
    private TextView tvRttSupport;

    /**
     * Bound to the main looper, so delayed scan reads and view updates run on the UI thread. Loop
     * ticks and delayed scan reads all share this handler, which lets onDestroy cancel them with
     * one call.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());

    private Runnable autoRefreshRunnable;

    /**
     * Guards startAutoRefresh so a second call cannot post a second, parallel loop.
     */
    private boolean autoRefreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // apply saved language setting
        LanguageHelper.applyLanguage(this);

        // Runs before super.onCreate and setContentView, so the saved mode is set before the
        // layout is inflated.
        ThemePrefs.applySavedNightMode(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);

        // make detail page system bars follow selected theme
        UiStyleHelper.applySystemBars(this);

        View rootLayout = findViewById(R.id.detailRootLayout);

        // Each side gets 16 dp of padding, and the top and bottom also add the system bar insets.
        // At density 2.75 the base is 44 px, so a 66 px status bar gives 110 px of top padding.
        // The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            int padding = dpToPx(16);

            v.setPadding(
                    padding,
                    padding + systemBars.top,
                    padding,
                    padding + systemBars.bottom
            );

            return insets;
        });

        wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // initViews must run after setContentView and before applyThemeAccent and the listener
        // setup below, since all of them use the looked-up view fields.
        initViews();
        applyThemeAccent();

        // The button shrinks to 0.92 over 70 ms. The end action then starts the 100 ms scale-back
        // and calls finish straight away, without waiting for that animation to end.
        btnBack.setOnClickListener(v ->
                v.animate()
                        .scaleX(0.92f)
                        .scaleY(0.92f)
                        .setDuration(70)
                        .withEndAction(() -> {
                            v.animate()
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .setDuration(100)
                                    .start();

                            finish();
                        })
                        .start()
        );

        // Pull-to-refresh does a fresh Wi-Fi scan and then rebinds the detail page.
        swipeRefreshDetail.setOnRefreshListener(this::refreshCurrentAp);

        Intent intent = getIntent();
        // Returns null when the extra is absent. A value of another type would throw
        // ClassCastException here.
        currentFeature = (WifiFeature) intent.getSerializableExtra("feature_item");

        // Without a feature the views keep their layout defaults, and pull-to-refresh reports
        // refresh_failed through its null check.
        if (currentFeature != null) {
            bindData(currentFeature);

            // Silently refresh once every 2 seconds.
            startAutoRefresh();
        }
    }

    private void initViews() {
        swipeRefreshDetail = findViewById(R.id.swipeRefreshDetail);
        btnBack = findViewById(R.id.btnDetailBack);

        tvDetailTitle = findViewById(R.id.tvDetailTitle);

        tvRiskLevel = findViewById(R.id.tvDetailRiskLevel);
        tvRiskScore = findViewById(R.id.tvDetailRiskScore);
        tvRiskReasons = findViewById(R.id.tvDetailRiskReasons);

        tvSsid = findViewById(R.id.tvDetailSsid);
        tvBssid = findViewById(R.id.tvDetailBssid);
        tvOui = findViewById(R.id.tvDetailOui);
        tvRssi = findViewById(R.id.tvDetailRssi);
        tvFrequency = findViewById(R.id.tvDetailFrequency);
        tvBand = findViewById(R.id.tvDetailBand);
        tvCapabilities = findViewById(R.id.tvDetailCapabilities);

        tvHiddenSsid = findViewById(R.id.tvDetailHiddenSsid);
        tvSameSsidCount = findViewById(R.id.tvDetailSameSsidCount);
        tvRssiAbnormal = findViewById(R.id.tvDetailRssiAbnormal);
        tvOuiStatus = findViewById(R.id.tvDetailOuiStatus);
        tvEncryptionAbnormal = findViewById(R.id.tvDetailEncryptionAbnormal);
        tvSuspiciousSsid = findViewById(R.id.tvDetailSuspiciousSsid);

        tvScanCount = findViewById(R.id.tvDetailScanCount);
        tvRssiStd = findViewById(R.id.tvDetailRssiStd);
        tvNewBssid = findViewById(R.id.tvDetailNewBssid);
        tvChannelChangeCount = findViewById(R.id.tvDetailChannelChangeCount);
        tvAppearDuration = findViewById(R.id.tvDetailAppearDuration);

        tvLinkSpeed = findViewById(R.id.tvDetailLinkSpeed);
        tvRxSpeed = findViewById(R.id.tvDetailRxSpeed);
        tvTxSpeed = findViewById(R.id.tvDetailTxSpeed);
        tvBandwidthScore = findViewById(R.id.tvDetailBandwidthScore);
        tvEstimatedDistance = findViewById(R.id.tvDetailEstimatedDistance);

        tvRtt = findViewById(R.id.tvDetailRtt);
        tvDistance = findViewById(R.id.tvDetailDistance);
        tvRttSupport = findViewById(R.id.tvDetailRttSupport);
    }

    private void applyThemeAccent() {
        int accent = ThemePrefs.getAccentColorInt(this);

        tvRiskLevel.setTextColor(accent);
        btnBack.setColorFilter(accent);
        swipeRefreshDetail.setColorSchemeColors(accent);
    }

    // =========================================================
    // Start the 2-second refresh loop used by the detail page.
    // The loop keeps itself alive with postDelayed(this, 2000).
    // =========================================================
    private void startAutoRefresh() {
        // A loop is already scheduled, so posting another would double the refresh rate.
        if (autoRefreshing) {
            return;
        }

        autoRefreshing = true;
        autoRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Returning without reposting ends the loop for good once the activity is going
                // away.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                refreshCurrentApSilently();
                refreshHandler.postDelayed(this, 2000);
            }
        };

        // The first tick comes 2000 ms after start, so the intent's data stays up for that long.
        // Each tick posts its scan read 1200 ms later: a tick at 2000 reads at 3200, and the next
        // tick comes at 4000.
        refreshHandler.postDelayed(autoRefreshRunnable, 2000);
    }

    /**
     * User-triggered refresh. Every exit path turns the spinner off and shows exactly one toast.
     */
    private void refreshCurrentAp() {
        if (wifiManager == null || currentFeature == null) {
            swipeRefreshDetail.setRefreshing(false);
            Toast.makeText(this, getString(R.string.refresh_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!wifiManager.isWifiEnabled()) {
            swipeRefreshDetail.setRefreshing(false);
            Toast.makeText(this, getString(R.string.wifi_not_enabled), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The boolean returned by startScan is ignored. The read below takes whatever list
            // getScanResults returns 1500 ms later.
            wifiManager.startScan();

            refreshHandler.postDelayed(() -> {
                // The finally block clears the spinner on every path in this lambda, including the
                // early return for an empty list.
                try {
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    if (scanResults == null || scanResults.isEmpty()) {
                        Toast.makeText(this, getString(R.string.no_scan_results), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    WifiInfo wifiInfo = null;
                    try {
                        // If this throws, wifiInfo stays null, isCurrentConnectedAp returns false
                        // and the link speed fields are not filled.
                        wifiInfo = wifiManager.getConnectionInfo();
                    } catch (Exception ignored) {
                    }

                    WifiFeature refreshedFeature = null;

                    // Only the first result matching the shown BSSID is used, and the loop breaks
                    // after it. BSSIDs are compared ignoring case.
                    for (ScanResult sr : scanResults) {
                        if (sr.BSSID == null) {
                            continue;
                        }

                        if (!sr.BSSID.equalsIgnoreCase(currentFeature.getBssid())) {
                            continue;
                        }

                        // The full list is passed along with the matching entry.
                        WifiFeature newFeature = WifiFeature.fromScanResult(sr, scanResults);

                        // The currently connected AP also receives the WifiInfo speed fields.
                        if (isCurrentConnectedAp(sr, wifiInfo)) {
                            newFeature.fillFromWifiInfo(wifiInfo);
                        }

                        // The previous feature supplies history to the new one. evaluateRisk at
                        // the end runs only after history, OUI, encryption, SSID and RTT values
                        // are set on the new instance.
                        newFeature.updateHistory(currentFeature);
                        newFeature.setOuiTrusted(isOuiReasonable(newFeature.getOui()));
                        newFeature.updateEncryptionAbnormal(null);
                        newFeature.setSuspiciousSsid(isSuspiciousSsid(newFeature.getSsid()));

                        // is80211mcResponder needs API 23. On older devices setRttSupported is
                        // never called and the feature keeps its own default.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            try {
                                newFeature.setRttSupported(sr.is80211mcResponder());
                            } catch (Exception ignored) {
                                newFeature.setRttSupported(false);
                            }
                        }

                        newFeature.evaluateRisk(this);
                        refreshedFeature = newFeature;
                        break;
                    }

                    if (refreshedFeature != null) {
                        currentFeature = refreshedFeature;
                        bindData(currentFeature);
                        Toast.makeText(this, getString(R.string.refresh_success), Toast.LENGTH_SHORT).show();
                    } else {
                        // No matching BSSID in this scan, so currentFeature and the views stay
                        // unchanged.
                        Toast.makeText(this, getString(R.string.current_ap_not_found), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.refresh_failed), Toast.LENGTH_SHORT).show();
                } finally {
                    swipeRefreshDetail.setRefreshing(false);
                }
            }, 1500);

        } catch (Exception e) {
            swipeRefreshDetail.setRefreshing(false);
            Toast.makeText(this, getString(R.string.refresh_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same pipeline as refreshCurrentAp, but with a 1200 ms delay, no toasts and no spinner. Every
     * failure is swallowed and currentFeature is kept, so the page simply shows the last good
     * data.
     */
    private void refreshCurrentApSilently() {
        if (wifiManager == null || currentFeature == null) {
            return;
        }

        if (!wifiManager.isWifiEnabled()) {
            return;
        }

        try {
            wifiManager.startScan();

            refreshHandler.postDelayed(() -> {
                try {
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    if (scanResults == null || scanResults.isEmpty()) {
                        return;
                    }

                    WifiInfo wifiInfo = null;
                    try {
                        wifiInfo = wifiManager.getConnectionInfo();
                    } catch (Exception ignored) {
                    }

                    WifiFeature refreshedFeature = null;

                    for (ScanResult sr : scanResults) {
                        if (sr.BSSID == null) {
                            continue;
                        }

                        if (!sr.BSSID.equalsIgnoreCase(currentFeature.getBssid())) {
                            continue;
                        }

                        WifiFeature newFeature = WifiFeature.fromScanResult(sr, scanResults);

                        // The silent refresh also fills WifiInfo speed fields for the connected AP.
                        if (isCurrentConnectedAp(sr, wifiInfo)) {
                            newFeature.fillFromWifiInfo(wifiInfo);
                        }

                        newFeature.updateHistory(currentFeature);
                        newFeature.setOuiTrusted(isOuiReasonable(newFeature.getOui()));
                        newFeature.updateEncryptionAbnormal(null);
                        newFeature.setSuspiciousSsid(isSuspiciousSsid(newFeature.getSsid()));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            try {
                                newFeature.setRttSupported(sr.is80211mcResponder());
                            } catch (Exception ignored) {
                                newFeature.setRttSupported(false);
                            }
                        }

                        newFeature.evaluateRisk(this);
                        refreshedFeature = newFeature;
                        break;
                    }

                    if (refreshedFeature != null) {
                        currentFeature = refreshedFeature;
                        bindData(currentFeature);
                    }

                } catch (Exception ignored) {
                }
            }, 1200);

        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when both objects and both BSSIDs are non-null and the BSSIDs are equal
     * ignoring case.
     */
    private boolean isCurrentConnectedAp(ScanResult sr, WifiInfo wifiInfo) {
        if (sr == null || wifiInfo == null) {
            return false;
        }

        String scanBssid = sr.BSSID;
        String connectedBssid = wifiInfo.getBSSID();

        if (scanBssid == null || connectedBssid == null) {
            return false;
        }

        return scanBssid.equalsIgnoreCase(connectedBssid);
    }

    /**
     * Requires at least 8 characters, the length of the "AA:BB:CC" form, and rejects the all-zero
     * and all-FF prefixes. For example "00:1A:2B" passes, while "1A:2B" fails on length.
     */
    private boolean isOuiReasonable(String oui) {
        if (oui == null) {
            return false;
        }

        if (oui.length() < 8) {
            return false;
        }

        return !oui.equalsIgnoreCase("00:00:00")
                && !oui.equalsIgnoreCase("FF:FF:FF")
                && !oui.equalsIgnoreCase("UNKNOWN");
    }

    /**
     * Null or blank SSIDs count as suspicious. Keywords are checked on the trimmed, lowercased
     * text, while the length limits use the untrimmed string. For example "Cafe_WiFi" becomes
     * "cafe_wifi" and matches "wifi", "Home5G" returns false, and any SSID of 31 or more
     * characters returns true.
     */
    private boolean isSuspiciousSsid(String ssid) {
        if (ssid == null || ssid.trim().isEmpty()) {
            return true;
        }

        // Locale.ROOT keeps lowercasing independent of the device language, so a Turkish locale
        // does not change how "I" maps.
        String lower = ssid.trim().toLowerCase(Locale.ROOT);

        return lower.contains("free")
                || lower.contains("wifi")
                || lower.contains("test")
                || lower.contains("guest")
                || lower.contains("hack")
                || ssid.length() < 2
                || ssid.length() > 30;
    }

    /**
     * Rewrites every row from f using format string resources. Null or blank text values fall back
     * to localized placeholders.
     */
    private void bindData(WifiFeature f) {
        // The title and the SSID row share this value, so a hidden SSID shows the same placeholder
        // in both places.
        String ssidText = safeText(f.getSsid(), getString(R.string.hidden_ssid));

        tvDetailTitle.setText(ssidText);

        tvRiskLevel.setText(getString(
                R.string.detail_risk_level,
                safeText(f.getRiskLevel(), getString(R.string.unknown_text))
        ));

        tvRiskScore.setText(getString(R.string.detail_risk_score, f.getRiskScore()));

        tvRiskReasons.setText(getString(
                R.string.detail_risk_reason,
                safeText(f.getRiskReasons(), getString(R.string.none_text))
        ));

        tvSsid.setText(getString(R.string.detail_ssid, ssidText));
        tvBssid.setText(getString(
                R.string.detail_bssid,
                safeText(f.getBssid(), getString(R.string.unknown_text))
        ));
        tvOui.setText(getString(
                R.string.detail_oui,
                safeText(f.getOui(), "UNKNOWN")
        ));
        tvRssi.setText(getString(R.string.detail_rssi, f.getRssi()));
        tvFrequency.setText(getString(R.string.detail_frequency, f.getFrequency()));
        tvBand.setText(getString(
                R.string.detail_band,
                safeText(f.getBand(), getString(R.string.unknown_text))
        ));
        tvCapabilities.setText(getString(
                R.string.detail_capabilities,
                safeText(f.getCapabilities(), getString(R.string.unknown_text))
        ));

        tvHiddenSsid.setText(getString(
                R.string.detail_hidden_ssid,
                f.isHiddenSsid() ? getString(R.string.yes_text) : getString(R.string.no_text)
        ));

        tvSameSsidCount.setText(getString(
                R.string.detail_same_ssid_count,
                f.getSameSsidCount()
        ));

        tvRssiAbnormal.setText(getString(
                R.string.detail_rssi_abnormal,
                String.format(Locale.getDefault(), "%.2f", f.getRssiAbnormalScore())
        ));

        tvOuiStatus.setText(getString(
                R.string.detail_oui_status,
                f.isOuiTrusted() ? getString(R.string.oui_normal) : getString(R.string.abnormal_text)
        ));

        tvEncryptionAbnormal.setText(getString(
                R.string.detail_encryption_abnormal,
                f.isEncryptionAbnormal() ? getString(R.string.yes_text) : getString(R.string.no_text)
        ));

        tvSuspiciousSsid.setText(getString(
                R.string.detail_suspicious_ssid,
                f.isSuspiciousSsid() ? getString(R.string.yes_text) : getString(R.string.no_text)
        ));

        tvScanCount.setText(getString(R.string.detail_scan_count, f.getScanCount()));

        tvRssiStd.setText(getString(
                R.string.detail_rssi_std,
                String.format(Locale.getDefault(), "%.2f", f.getRssiStd())
        ));

        tvNewBssid.setText(getString(
                R.string.detail_new_bssid,
                f.isNewBssidFlag() ? getString(R.string.yes_text) : getString(R.string.no_text)
        ));

        tvChannelChangeCount.setText(getString(
                R.string.detail_channel_change_count,
                f.getChannelChangeCount()
        ));

        tvAppearDuration.setText(getString(
                R.string.detail_appear_duration,
                formatDuration(f.getAppearDurationMs())
        ));

        tvLinkSpeed.setText(getString(R.string.detail_link_speed, formatSpeed(f.getLinkSpeedMbps())));
        tvRxSpeed.setText(getString(R.string.detail_rx_speed, formatSpeed(f.getRxLinkSpeedMbps())));
        tvTxSpeed.setText(getString(R.string.detail_tx_speed, formatSpeed(f.getTxLinkSpeedMbps())));

        // Negative scores show not_available, and zero is shown as "0".
        tvBandwidthScore.setText(getString(
                R.string.detail_bandwidth_score,
                f.getBandwidthScore() >= 0 ? String.valueOf(f.getBandwidthScore()) : getString(R.string.not_available)
        ));

        // Unlike the other numeric rows, zero counts as unavailable here, since only values above
        // 0 are formatted.
        tvEstimatedDistance.setText(getString(
                R.string.detail_estimated_distance,
                f.getEstimatedDistanceMeters() > 0
                        ? String.format(Locale.getDefault(), "%.2f m", f.getEstimatedDistanceMeters())
                        : getString(R.string.not_available)
        ));

        // The RTT and distance rows show any value of 0 or more as a raw number, and negative
        // values show not_measured.
        tvRtt.setText(getString(
                R.string.detail_rtt,
                f.getRttNs() >= 0 ? String.valueOf(f.getRttNs()) : getString(R.string.not_measured)
        ));

        tvDistance.setText(getString(
                R.string.detail_distance,
                f.getDistanceMm() >= 0 ? String.valueOf(f.getDistanceMm()) : getString(R.string.not_measured)
        ));

        tvRttSupport.setText(getString(
                R.string.detail_rtt_support,
                f.isRttSupported() ? getString(R.string.supported_text) : getString(R.string.unknown_or_not_tested)
        ));
    }

    /**
     * A value that is not blank is returned as it came, untrimmed.
     */
    private String safeText(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }

        return value;
    }

    /**
     * Negative speeds show not_available, and 0 is shown as "0 Mbps".
     */
    private String formatSpeed(int speedMbps) {
        if (speedMbps < 0) {
            return getString(R.string.not_available);
        }

        return speedMbps + " Mbps";
    }

    /**
     * Integer division drops fractions of a second. 125000 ms gives 125 s, which becomes "2 min 5
     * s". 59999 ms gives "59 s", and 500 ms gives "0 s".
     */
    private String formatDuration(long durationMs) {
        if (durationMs <= 0) {
            return "0 s";
        }

        long totalSeconds = durationMs / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;

        if (minutes > 0) {
            return minutes + " min " + seconds + " s";
        }

        return totalSeconds + " s";
    }

    /**
     * Rounds to the nearest pixel. For example, 16 dp at density 2.625 gives 42.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the flag lets startAutoRefresh run again. removeCallbacksAndMessages(null)
        // drops the pending tick and any delayed scan read on refreshHandler.
        autoRefreshing = false;
        // Passing null removes every callback and message on this handler, so no scan read or
        // rebind runs against destroyed views.
        refreshHandler.removeCallbacksAndMessages(null);
    }
}
