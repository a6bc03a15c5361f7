/*
 * Runs a Wi-Fi scan when the scan button is tapped and turns each scan result into a WifiFeature
 * with heuristic flags and per-BSSID history. It can refine distances with Wi-Fi RTT ranging, then
 * scores each feature and opens ResultActivity with the list. Control goes from the click
 * listener, through either the permission check or the permission launcher and its callback, into
 * startWifiScan. startWifiScan reads the results 1.5 seconds later on a main-thread handler. A
 * successful scan ends in finishScanAndOpenResult, reached directly or from the RTT callback;
 * error paths reset the isScanning guard themselves.
 */
package com.example.wifiapdetector;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HomeFragment extends Fragment {

    private static final String TAG = "WiFiGuard-RTT";

    private View scanButtonContainer;
    private TextView btnScanWifiText;
    private TextView tvSubtitle;
    private TextView tvStatus;

    private WifiManager wifiManager;
    private WifiRttManager wifiRttManager;
    /**
     * Click guard. It is set true by setScanningState(true) before the delayed read is posted, and
     * cleared by setScanningState(false) or onDestroyView. While it is true, taps on the scan
     * button are ignored.
     */
    private boolean isScanning = false;
    /**
     * Main-looper handler that holds the pending delayed result read; onDestroyView removes its
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last WifiFeature seen per BSSID, keyed by getBssid(). Each scan hands the previous entry to
     * updateHistory and then replaces it. It lives only as long as this fragment instance, and
     * MainActivity creates a new HomeFragment on every home-tab tap.
     */
    private final Map<String, WifiFeature> historyMap = new HashMap<>();

    /**
     * Registered as a field initializer so registration happens before the fragment is created, as
     * the Activity Result API requires; answers arrive in onPermissionsResult.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onPermissionsResult
    );

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scanButtonContainer = view.findViewById(R.id.scanButtonContainer);
        btnScanWifiText = view.findViewById(R.id.btnScanWifiText);
        tvSubtitle = view.findViewById(R.id.tvHomeSubtitle);
        tvStatus = view.findViewById(R.id.tvHomeStatus);

        // The button tint follows the saved accent color, read again each time the view is
        // created.
        int accent = ThemePrefs.getAccentColorInt(requireContext());
        scanButtonContainer.setBackgroundTintList(ColorStateList.valueOf(accent));

        // Taken from the application context, so the manager is not bound to this fragment's
        // activity.
        wifiManager = (WifiManager) requireContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // WifiRttManager exists only from API 28; below that wifiRttManager stays null, which
        // isRttCurrentlyAvailable treats as unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            wifiRttManager = requireContext().getSystemService(WifiRttManager.class);
        }

        // Taps during a scan are dropped. Every accepted tap plays the press animation, even when
        // a permission prompt follows instead of a scan.
        scanButtonContainer.setOnClickListener(v -> {
            if (isScanning) return;
            playPressAnimation(scanButtonContainer);

            if (!hasRequiredPermissions()) {
                requestRequiredPermissions();
            } else {
                startWifiScan();
            }
        });
    }

    /**
     * Fine location is always required; from API 33 NEARBY_WIFI_DEVICES is also required, and both
     * must be granted.
     */
    private boolean hasRequiredPermissions() {
        boolean fineLocation = requireContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean nearbyWifi = requireContext().checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
                    == PackageManager.PERMISSION_GRANTED;
            return fineLocation && nearbyWifi;
        }
        return fineLocation;
    }

    /**
     * Asks for the same set that hasRequiredPermissions checks, chosen by API level; the outcome
     * goes to onPermissionsResult.
     */
    private void requestRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.NEARBY_WIFI_DEVICES
            });
        } else {
            permissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            });
        }
    }

    /**
     * Static capability check: true only on API 28+ with the FEATURE_WIFI_RTT system feature. It
     * says nothing about whether RTT is usable right now.
     */
    private boolean isRttFeatureSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT);
    }

    /**
     * Runtime check that can change with system state; a null manager counts as unavailable.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private boolean isRttCurrentlyAvailable() {
        return wifiRttManager != null && wifiRttManager.isAvailable();
    }

    /**
     * Returns early without touching the guard when the manager is missing or Wi-Fi is off, so the
     * button stays usable.
     */
    private void startWifiScan() {
        if (wifiManager == null) {
            Toast.makeText(requireContext(), getString(R.string.wifi_manager_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!wifiManager.isWifiEnabled()) {
            tvStatus.setText(getString(R.string.wifi_not_enabled));
            return;
        }

        setScanningState(true);

        try {
            // The boolean only tells whether the scan request was accepted. It is logged but not
            // acted on, and getScanResults below may return results from an earlier scan.
            boolean started = wifiManager.startScan();
            Log.d(TAG, "wifiManager.startScan() = " + started);

            // Results are read after a fixed 1500 ms delay, not on a scan-complete signal. The
            // runnable runs on the main thread and is dropped by onDestroyView.
            handler.postDelayed(() -> {
                try {
                    List<ScanResult> results = wifiManager.getScanResults();

                    // An empty or null list ends the scan here and resets the guard; no features
                    // are built and history is not touched.
                    if (results == null || results.isEmpty()) {
                        Log.d(TAG, "getScanResults() returned empty");
                        tvStatus.setText(getString(R.string.no_scan_results));
                        setScanningState(false);
                        return;
                    }

                    Log.d(TAG, "scan results size = " + results.size());

                    // Connection info is optional. If the call throws, currentWifiInfo stays null
                    // and isCurrentConnectedAp returns false for every result.
                    WifiInfo currentWifiInfo = null;
                    try {
                        //noinspection deprecation
                        currentWifiInfo = wifiManager.getConnectionInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    List<WifiFeature> featureList = new ArrayList<>();

                    for (ScanResult sr : results) {
                        WifiFeature feature = WifiFeature.fromScanResult(sr, results);

                        // Only the entry whose BSSID matches the connected AP is enriched with
                        // WifiInfo data.
                        if (isCurrentConnectedAp(sr, currentWifiInfo)) {
                            feature.fillFromWifiInfo(currentWifiInfo);
                        }

                        // Order matters: the old entry is read before put replaces it, so
                        // updateHistory sees the previous scan's feature, or null the first time a
                        // BSSID appears. Duplicate BSSIDs within one list chain, so the second
                        // sees the first.
                        WifiFeature old = historyMap.get(feature.getBssid());
                        feature.updateHistory(old);
                        historyMap.put(feature.getBssid(), feature);

                        feature.setOuiTrusted(isOuiReasonable(feature.getOui()));
                        feature.updateEncryptionAbnormal(null);
                        feature.setSuspiciousSsid(isSuspiciousSsid(feature.getSsid()));

                        // is80211mcResponder exists from API 23. Below that, or if the call
                        // throws, the AP is marked as not supporting RTT.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            try {
                                boolean support80211mc = sr.is80211mcResponder();
                                feature.setRttSupported(support80211mc);
                                Log.d(TAG, "SSID=" + sr.SSID
                                        + ", BSSID=" + sr.BSSID
                                        + ", is80211mcResponder=" + support80211mc);
                            } catch (Exception e) {
                                feature.setRttSupported(false);
                                Log.d(TAG, "SSID=" + sr.SSID
                                        + ", BSSID=" + sr.BSSID
                                        + ", is80211mcResponder check failed");
                            }
                        } else {
                            feature.setRttSupported(false);
                        }

                        featureList.add(feature);
                    }

                    tvStatus.setText(getString(R.string.scanning_nearby_wifi));

                    // Ranging is tried only when the deep-detect preference is on and the device
                    // runs API 28+. Both branches end in finishScanAndOpenResult; the RTT branch
                    // calls it from its completion runnable.
                    boolean deepDetectEnabled = ThemePrefs.isRttDeepDetectEnabled(requireContext());
                    if (deepDetectEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        measureRttForFeatures(results, featureList, () -> finishScanAndOpenResult(featureList));
                    } else {
                        finishScanAndOpenResult(featureList);
                    }

                } catch (SecurityException e) {
                    // Reached if a permission was revoked between the check and the read; the
                    // guard is reset so the user can retry.
                    e.printStackTrace();
                    Log.d(TAG, "SecurityException: " + e.getMessage());
                    tvStatus.setText(getString(R.string.permission_exception_scan));
                    setScanningState(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "scan failed: " + e.getMessage());
                    tvStatus.setText(getString(R.string.scan_failed_message, e.getMessage()));
                    setScanningState(false);
                }
            }, 1500);

        } catch (Exception e) {
            // Catches failures of startScan itself, which happen before the delayed read is
            // posted.
            e.printStackTrace();
            Log.d(TAG, "startWifiScan exception: " + e.getMessage());
            tvStatus.setText(getString(R.string.scan_failed_message, e.getMessage()));
            setScanningState(false);
        }
    }

    /**
     * Final step of a successful scan, called directly or from the RTT callback on the main
     * executor.
     */
    private void finishScanAndOpenResult(List<WifiFeature> featureList) {
        // RTT ranging can answer after the user has left this tab; there is no screen to update.
        if (!isAdded()) return;
        // Each feature gets the rule-based risk first, then the model score. If inference throws
        // for one feature, only that feature skips applyModelScore and the loop goes on.
        for (WifiFeature feature : featureList) {
            feature.evaluateRisk(requireContext());
            try {
                float modelScore = ModelManager.runInference(requireContext(), feature.toModelInput());
                feature.applyModelScore(requireContext(), modelScore);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        tvStatus.setText(getString(R.string.scan_completed_count, featureList.size()));
        // The guard is reset before ResultActivity opens, so the button is usable again on return.
        setScanningState(false);

        Intent intent = new Intent(requireContext(), ResultActivity.class);
        // A fresh ArrayList is passed, which selects the Serializable putExtra overload, so the
        // elements must be serializable too.
        intent.putExtra("feature_list", new ArrayList<>(featureList));
        startActivity(intent);
    }

    /**
     * Ranges at most five 802.11mc responders and writes the measured distances into the matching
     * features. Every exit path runs onFinish: early returns, the failure callback, the results
     * callback and both catch blocks.
     */
    @SuppressLint("NewApi")
    @RequiresApi(api = Build.VERSION_CODES.P)
    private void measureRttForFeatures(List<ScanResult> scanResults,
                                       List<WifiFeature> featureList,
                                       Runnable onFinish) {
        Log.d(TAG, "FEATURE_WIFI_RTT = " + isRttFeatureSupported());
        Log.d(TAG, "RTT currently available = " + isRttCurrentlyAvailable());

        // Two gates: the static feature flag first, then runtime availability. Failing either
        // skips ranging and leaves the features as they are.
        if (!isRttFeatureSupported()) {
            Log.d(TAG, "\u8bbe\u5907\u672a\u5f00\u542f RTT \u6df1\u5ea6\u68c0\u6d4b\u80fd\u529b\uff0c\u7ee7\u7eed\u4f7f\u7528 RSSI \u4f30\u7b97\u8ddd\u79bb");
            onFinish.run();
            return;
        }

        if (!isRttCurrentlyAvailable()) {
            Log.d(TAG, "Wi-Fi RTT \u5f53\u524d\u4e0d\u53ef\u7528\uff08\u53ef\u80fd\u4e0e\u7cfb\u7edf\u72b6\u6001/\u5171\u4eab\u7f51\u7edc/ROM\u6709\u5173\uff09");
            onFinish.run();
            return;
        }

        // Candidates come from the raw scan results, not from the features' RTT flag. Null
        // entries, and entries whose check throws, are skipped.
        List<ScanResult> rttCandidates = new ArrayList<>();
        for (ScanResult sr : scanResults) {
            try {
                if (sr != null && sr.is80211mcResponder()) {
                    rttCandidates.add(sr);
                }
            } catch (Exception ignored) {
            }
        }

        if (rttCandidates.isEmpty()) {
            Log.d(TAG, "\u9644\u8fd1\u672a\u53d1\u73b0\u652f\u6301 RTT \u7684\u63a5\u5165\u70b9");
            onFinish.run();
            return;
        }

        // Capped at the first five responders in scan order. With 8 responders, indices 0 to 4 are
        // ranged and the other three get no RTT result.
        if (rttCandidates.size() > 5) {
            rttCandidates = rttCandidates.subList(0, 5);
        }

        Log.d(TAG, "\u53d1\u73b0\u652f\u6301 RTT \u7684\u63a5\u5165\u70b9\u6570\u91cf: " + rttCandidates.size());

        RangingRequest rangingRequest = new RangingRequest.Builder()
                .addAccessPoints(rttCandidates)
                .build();

        try {
            // Callbacks arrive on the main executor, so they can update features and run onFinish
            // without switching threads. They may arrive after the fragment is detached, which
            // finishScanAndOpenResult checks.
            wifiRttManager.startRanging(
                    rangingRequest,
                    requireContext().getMainExecutor(),
                    new RangingResultCallback() {
                        @Override
                        public void onRangingFailure(int errorCode) {
                            Log.d(TAG, "RTT\u6d4b\u8ddd\u5931\u8d25\uff0c\u9519\u8bef\u7801: " + errorCode);
                            onFinish.run();
                        }

                        @Override
                        public void onRangingResults(@NonNull List<RangingResult> results) {
                            Log.d(TAG, "RTT\u8fd4\u56de\u7ed3\u679c\u6570\u91cf: " + results.size());

                            for (RangingResult result : results) {
                                // A failed single result skips only that AP; the other results are
                                // still applied.
                                if (result.getStatus() != RangingResult.STATUS_SUCCESS) {
                                    Log.d(TAG, "\u5355\u4e2a RTT \u7ed3\u679c\u5931\u8d25, status=" + result.getStatus());
                                    continue;
                                }

                                String bssid = null;
                                if (result.getMacAddress() != null) {
                                    // The MAC is lowercased and then compared case-insensitively
                                    // with getBssid, so upper- or lower-case BSSIDs both match.
                                    bssid = result.getMacAddress().toString().toLowerCase(Locale.ROOT);
                                }
                                if (bssid == null) {
                                    continue;
                                }

                                // Linear search; because of the break, only the first feature with
                                // this BSSID receives the distance.
                                for (WifiFeature feature : featureList) {
                                    if (bssid.equalsIgnoreCase(feature.getBssid())) {
                                        feature.fillRttResult(
                                                -1L,
                                                result.getDistanceMm(),
                                                true
                                        );
                                        Log.d(TAG, "RTT\u6210\u529f: BSSID=" + feature.getBssid()
                                                + ", distanceMm=" + result.getDistanceMm());
                                        break;
                                    }
                                }
                            }

                            // Runs once after all results are processed, however many succeeded.
                            onFinish.run();
                        }
                    }
            );
        } catch (SecurityException e) {
            // startRanging throws SecurityException when required permissions are missing; ranging
            // is skipped and the scan still finishes.
            e.printStackTrace();
            Log.d(TAG, "RTT SecurityException: " + e.getMessage());
            onFinish.run();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "RTT exception: " + e.getMessage());
            onFinish.run();
        }
    }

    /**
     * Matches by BSSID, ignoring case. Returns false when either argument or either BSSID is null,
     * for example when connection info could not be read.
     */
    @SuppressWarnings("deprecation")
    private boolean isCurrentConnectedAp(ScanResult sr, WifiInfo info) {
        if (sr == null || info == null) return false;
        String scanBssid = sr.BSSID;
        String currentBssid = info.getBSSID();
        if (scanBssid == null || currentBssid == null) return false;
        return scanBssid.equalsIgnoreCase(currentBssid);
    }

    /**
     * Accepts any string of at least 8 characters except the listed placeholders; the format is
     * not checked. For example, "00:1A:2B" passes, while "00:1A" (5 characters) and "ff:ff:ff"
     * fail.
     */
    private boolean isOuiReasonable(String oui) {
        if (oui == null) return false;
        if (oui.length() < 8) return false;
        if (oui.equalsIgnoreCase("00:00:00")) return false;
        if (oui.equalsIgnoreCase("FF:FF:FF")) return false;
        if (oui.equalsIgnoreCase("UNKNOWN")) return false;
        return true;
    }

    /**
     * Flags null or blank SSIDs, any SSID containing one of the listed words in any case (e.g.
     * "MyWiFi"), and SSIDs shorter than 2 or longer than 30 characters. The keyword checks use the
     * trimmed text but the length checks use the raw string, so " a " (length 3) passes both.
     */
    private boolean isSuspiciousSsid(String ssid) {
        if (ssid == null || ssid.trim().isEmpty()) return true;
        String lower = ssid.trim().toLowerCase(Locale.ROOT);

        if (lower.contains("free")) return true;
        if (lower.contains("wifi")) return true;
        if (lower.contains("test")) return true;
        if (lower.contains("guest")) return true;
        if (lower.contains("hack")) return true;
        if (ssid.length() < 2) return true;
        return ssid.length() > 30;
    }

    /**
     * Shrinks to 96% over 80 ms; the end action then scales back to full size over 120 ms.
     */
    private void playPressAnimation(View view) {
        view.animate()
                .scaleX(0.96f)
                .scaleY(0.96f)
                .setDuration(80)
                .withEndAction(() -> view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(120)
                        .start())
                .start();
    }

    /**
     * The flag is set before the null check, so the guard updates even without views. Only the
     * scanning branch writes the status; the idle branch keeps whatever status the caller set.
     */
    private void setScanningState(boolean scanning) {
        isScanning = scanning;
        if (btnScanWifiText == null || scanButtonContainer == null || tvStatus == null) return;

        if (scanning) {
            btnScanWifiText.setText(getString(R.string.scanning_wifi));
            scanButtonContainer.animate().alpha(0.88f).setDuration(180).start();
            tvStatus.setText(getString(R.string.scanning_nearby_wifi));
        } else {
            btnScanWifiText.setText(getString(R.string.start_scan_wifi));
            scanButtonContainer.animate().alpha(1f).setDuration(180).start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending delayed scan read so it cannot run against a destroyed view, and releases
        // the click guard that the dropped read would have released.
        handler.removeCallbacksAndMessages(null);
        isScanning = false;
    }

    /**
     * A missing map entry counts as denied through Boolean.TRUE.equals. Below API 33 the nearby
     * permission is never requested and is treated as granted.
     */
    private void onPermissionsResult(Map<String, Boolean> result) {
        boolean fineGranted = Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION));

        boolean nearbyGranted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            nearbyGranted = Boolean.TRUE.equals(result.get(Manifest.permission.NEARBY_WIFI_DEVICES));
        } else {
            nearbyGranted = true;
        }

        if (fineGranted && nearbyGranted) {
            startWifiScan();
        } else {
            Toast.makeText(requireContext(), getString(R.string.permission_denied_scan), Toast.LENGTH_SHORT).show();
            if (tvStatus != null) {
                tvStatus.setText(getString(R.string.permission_denied));
            }
            setScanningState(false);
        }
    }
}
