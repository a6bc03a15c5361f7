/*
 * Shows the scored list of nearby access points passed in the launching Intent under feature_list,
 * lets the user pull down to rescan, and re-sorts the list on request. onCreate seeds historyMap
 * from the incoming list. A refresh then starts a scan, waits 1.5 s on the main thread, and sends
 * the raw results through buildFeatureList. That method turns each ScanResult into a WifiFeature,
 * pairs it with the previous entry for the same BSSID, sets rule flags, and applies the rule and
 * model scores. featureList is the one list that the adapter, item clicks, sorting and
 * updateSummary all read, so it is refilled and reordered in place.
 */
package com.example.wifiapdetector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResultActivity extends AppCompatActivity {

    private SwipeRefreshLayout swipeRefreshResult;
    private ListView listView;
    private TextView tvSummaryLabel;
    private TextView tvResultSubtitle;
    private TextView tvTotal;
    private TextView tvSafeCount;
    private TextView tvSuspiciousCount;
    private TextView tvHighCount;
    private ImageButton btnBack;
    private Button btnSort;

    /**
     * After onCreate this field is never reassigned; refreshes clear and refill it, and sorts
     * reorder it.
     */
    private ArrayList<WifiFeature> featureList;
    private WifiFeatureAdapter adapter;

    private WifiManager wifiManager;
    /**
     * Bound to the main looper so the delayed scan read can touch views; onDestroy clears its
     * queue.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());

    /**
     * 记录每个 BSSID 上一轮扫描特征，用于异常跳变检测。
     */
    private final Map<String, WifiFeature> historyMap = new HashMap<>();

    // ================= Activity 生命周期 =================
    // Activity 创建时，加载本界面的资源和控件，并开始监听用户操作。
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Language and saved night mode are applied before super.onCreate and setContentView, so
        // they are in effect when the layout is inflated.
        LanguageHelper.applyLanguage(this);
        ThemePrefs.applySavedNightMode(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        UiStyleHelper.applySystemBars(this);

        // 处理系统栏 避免空间重叠
        View rootLayout = findViewById(R.id.resultRootLayout);
        // Only top and bottom follow the system bars, and the sides stay at a fixed 16 dp. At
        // density 3.0 with a 72 px status bar, the top padding is 72 + 48 = 120 px, while the
        // bottom gets only the navigation bar height.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            int horizontalPadding = dpToPx(16);
            v.setPadding(horizontalPadding, bars.top + dpToPx(16), horizontalPadding, bars.bottom);
            return windowInsets;
        });

        // 获取系统 Wi-Fi 服务，上端 下拉刷新，listview 显示列表，四个 TextView 显示统计数据
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        swipeRefreshResult = findViewById(R.id.swipeRefreshResult);
        listView = findViewById(R.id.listViewResult);
        tvSummaryLabel = findViewById(R.id.tvSummaryLabel);
        tvResultSubtitle = findViewById(R.id.tvResultSubtitle);
        tvTotal = findViewById(R.id.tvTotal);
        tvSafeCount = findViewById(R.id.tvSafeCount);
        tvSuspiciousCount = findViewById(R.id.tvSuspiciousCount);
        tvHighCount = findViewById(R.id.tvHighCount);
        btnBack = findViewById(R.id.btnBack);
        btnSort = findViewById(R.id.btnSort);

        // The accent is read once here, so a change made on another screen shows up only when this
        // screen is created again.
        int accent = ThemePrefs.getAccentColorInt(this);
        tvSummaryLabel.setTextColor(accent);
        btnSort.setBackgroundTintList(ColorStateList.valueOf(accent));
        swipeRefreshResult.setColorSchemeColors(accent);

        // Shrinks the button to 92% in 70 ms, then calls finish in the end action while the 100 ms
        // restore animation runs.
        btnBack.setOnClickListener(v -> v.animate()
                .scaleX(0.92f)
                .scaleY(0.92f)
                .setDuration(70)
                .withEndAction(() -> {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    finish();
                })
                .start());


        // ================ 设置各种监听器 ================
        // 在用户点击排序按钮、下拉刷新控件等情况下，会执行相应的代码进行相应的操作
        // 设置了点击返回按钮时关闭当前 Activity、点击排序按钮时显示排序对话框以及下拉刷新时刷新扫描结果的功能
        btnSort.setOnClickListener(v -> showSortDialog());
        swipeRefreshResult.setOnRefreshListener(this::refreshScanResults);

        Intent intent = getIntent();
        // Unchecked cast of the serialized extra; a missing extra gives null, which is replaced by
        // an empty list so later code never sees null.
        featureList = (ArrayList<WifiFeature>) intent.getSerializableExtra("feature_list");

        if (featureList == null) {
            featureList = new ArrayList<>();
        }

        // Seeding history from the incoming features gives the first pull-to-refresh a previous
        // entry per BSSID; null items and null BSSIDs are skipped.
        for (WifiFeature f : featureList) {
            if (f != null && f.getBssid() != null) {
                historyMap.put(f.getBssid(), f);
            }
        }

        // 将 featureList 中的数据显示到对应的 ListView 视图中
        // 设置点击 ListView 中项目时的响应行为，点击项目时会切换到 DetailActivity 并将所点击的项目的各种特征值一并传递
        adapter = new WifiFeatureAdapter(this, featureList);
        listView.setAdapter(adapter);

        // updateSummary 函数主要用于更新摘要信息
        updateSummary();

        // position is used directly as an index into featureList, the list the adapter was built
        // with, and the chosen feature is passed whole under feature_item.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            WifiFeature selected = featureList.get(position);
            Intent detailIntent = new Intent(ResultActivity.this, DetailActivity.class);
            detailIntent.putExtra("feature_item", selected);
            startActivity(detailIntent);
        });
    }

    // ================= 刷新扫描 =================
    private void refreshScanResults() {
        // Each early exit stops the spinner itself, because no delayed callback was posted that
        // would do it.
        if (wifiManager == null) {
            swipeRefreshResult.setRefreshing(false);
            Toast.makeText(this, getString(R.string.refresh_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!wifiManager.isWifiEnabled()) {
            swipeRefreshResult.setRefreshing(false);
            Toast.makeText(this, getString(R.string.wifi_not_enabled), Toast.LENGTH_SHORT).show();
            return;
        }

        // The return value of startScan is ignored. After 1500 ms, whatever getScanResults holds
        // is read, which can be the cached results of an earlier scan if this one was refused or
        // has not finished.
        try {
            // startScan() 方法，一旦成功则返回 true
            wifiManager.startScan();

            // Handler 是 Android 中的类，用于在不同线程之间传递消息
            // refreshHandler 中的 Looper.getMainLooper()：这部分代码获取主线程对应的 Looper（循环器）。在 Android 中，主线程负责处理 UI 操作
            // postDelayed 方法将一个 Runnable 对象发送到消息队列中，并指定了延迟时间（1500 毫秒）。
            // 意味着这段代码会延迟一定时间后在主线程中执行，并在执行时尝试获取最新的扫描结果
            refreshHandler.postDelayed(() -> {
                // Runs on the main thread; inside the lambda this is the activity, so views and
                // Toasts can be used directly.
                try {
                    List<ScanResult> results = wifiManager.getScanResults();

                    // Null or empty results leave the current list and history untouched; the
                    // finally block still stops the spinner.
                    if (results == null || results.isEmpty()) {
                        Toast.makeText(this, getString(R.string.no_scan_results), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    ArrayList<WifiFeature> newList = buildFeatureList(results);
                    // Cleared and refilled rather than reassigned, so featureList stays the
                    // instance the adapter was constructed with.
                    featureList.clear();
                    featureList.addAll(newList);
                    adapter.notifyDataSetChanged();
                    updateSummary();

                    Toast.makeText(this, getString(R.string.refresh_success), Toast.LENGTH_SHORT).show();
                } catch (SecurityException e) {
                    Toast.makeText(this, getString(R.string.permission_exception_scan), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.refresh_failed), Toast.LENGTH_SHORT).show();
                } finally {
                    // 无论 try 块中是否发生异常，都会停止刷新动画。
                    swipeRefreshResult.setRefreshing(false);
                }
            }, 1500);
        } catch (Exception e) {
            // Only a failure in startScan or postDelayed lands here; errors inside the delayed
            // callback are caught by its own handlers.
            swipeRefreshResult.setRefreshing(false);
            Toast.makeText(this, getString(R.string.refresh_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a new list in scan order and updates historyMap as it goes. If it is called twice
     * with the same results, each feature's previous entry is the one from the first call.
     */
    private ArrayList<WifiFeature> buildFeatureList(List<ScanResult> results) {
        ArrayList<WifiFeature> list = new ArrayList<>();

        // 已链接设备信息
        WifiInfo currentWifiInfo = null;
        // If this throws, currentWifiInfo stays null, and then no entry is matched as the
        // connected AP.
        try {
            currentWifiInfo = wifiManager.getConnectionInfo();
        } catch (Exception e) {
            // 忽略
        }

        for (ScanResult sr : results) {
            // The whole result list is passed along with each entry, not just sr.
            WifiFeature feature = WifiFeature.fromScanResult(sr, results);

            if (isCurrentConnectedAp(sr, currentWifiInfo)) {
                feature.fillFromWifiInfo(currentWifiInfo);
            }
            // The previous feature is read before the map entry is overwritten with the new one.
            WifiFeature old = historyMap.get(feature.getBssid());
            feature.updateHistory(old);
            historyMap.put(feature.getBssid(), feature);

            // All rule flags are set before evaluateRisk and the model score, which run last for
            // each feature.
            feature.setOuiTrusted(isOuiReasonable(feature.getOui()));
            feature.updateEncryptionAbnormal(null);
            feature.setSuspiciousSsid(isSuspiciousSsid(feature.getSsid()));

            // is80211mcResponder exists from API 23; below that setRttSupported is never called
            // and the feature keeps its own default, and a throwing call records false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    feature.setRttSupported(sr.is80211mcResponder());
                } catch (Exception ignored) {
                    feature.setRttSupported(false);
                }
            }

            feature.evaluateRisk(this);

            // A model failure is only logged; the feature keeps its rule-based evaluation and is
            // still added to the list.
            try {
                float mlScore = ModelManager.runInference(this, feature.toModelInput());
                feature.applyModelScore(this, mlScore);
            } catch (Exception e) {
                e.printStackTrace();
            }

            list.add(feature);
        }

        return list;
    }


    /**
     * Compares BSSIDs ignoring case, so a lower-case scan BSSID still matches an upper-case one
     * from WifiInfo; any null gives false.
     */
    private boolean isCurrentConnectedAp(ScanResult sr, WifiInfo wifiInfo) {
        if (sr == null || wifiInfo == null) return false;

        String scanBssid = sr.BSSID;
        String currentBssid = wifiInfo.getBSSID();

        if (scanBssid == null || currentBssid == null) return false;

        return scanBssid.equalsIgnoreCase(currentBssid);
    }

    /**
     * Requires at least 8 characters, the length of a colon-separated three-byte prefix, so null
     * or "A1:B2" gives false. It also rejects the all-zero, all-FF and UNKNOWN placeholders.
     */
    private boolean isOuiReasonable(String oui) {
        if (oui == null || oui.length() < 8) return false;

        return !oui.equalsIgnoreCase("00:00:00")
                && !oui.equalsIgnoreCase("FF:FF:FF")
                && !oui.equalsIgnoreCase("UNKNOWN");
    }


    /**
     * 简单的 SSID 可疑性判断。
     */
    private boolean isSuspiciousSsid(String ssid) {
        // Null or blank names count as suspicious.
        if (ssid == null || ssid.trim().isEmpty()) return true;

        // Keywords are matched on the trimmed, lower-cased name, so "My WiFi" hits "wifi". The
        // length limits use the raw ssid, so a one-character name or one longer than 30 characters
        // also returns true.
        String name = ssid.trim().toLowerCase(Locale.ROOT);

        return name.contains("free")
                || name.contains("wifi")
                || name.contains("test")
                || name.contains("guest")
                || name.contains("hack")
                || ssid.length() < 2
                || ssid.length() > 30;
    }


    /**
     * Each level text is compared against both the Chinese and English labels, and any other
     * value, including null, counts as safe. Levels "High Risk", "可疑" and "Low" give high 1,
     * suspicious 1, safe 1, total 3.
     */
    private void updateSummary() {
        int high = 0;
        int suspicious = 0;
        int safe = 0;

        for (WifiFeature f : featureList) {
            String level = f.getRiskLevel();

            if ("高危".equals(level) || "High Risk".equals(level)) {
                high++;
            } else if ("可疑".equals(level) || "Suspicious".equals(level)) {
                suspicious++;
            } else {
                safe++;
            }
        }

        tvTotal.setText(String.valueOf(featureList.size()));
        tvSafeCount.setText(String.valueOf(safe));
        tvSuspiciousCount.setText(String.valueOf(suspicious));
        tvHighCount.setText(String.valueOf(high));
    }




    // ================= 排序功能 =================
    // AlertDialog 是 Android 中的一个对话框构建器，用于创建对话框。这里使用 AlertDialog 来创建一个显示排序选项的对话框，
    // 里面包含按风险等级、按信号强度或按估计距离排序的选项。
    private void showSortDialog() {
        // The order of the options fixes the meaning of which: 0 is risk, 1 is signal, and any
        // other index is distance.
        String[] options = {
                getString(R.string.sort_by_risk),
                getString(R.string.sort_by_rssi),
                getString(R.string.sort_by_distance)
        };

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.sort_title))
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        sortByRisk();
                    } else if (which == 1) {
                        sortByRssi();
                    } else {
                        sortByEstimatedDistance();
                    }
                })
                .show();
    }

    private void sortByRisk() {
        // Highest risk score first; Collections.sort is stable, so equal scores keep their
        // previous relative order.
        Collections.sort(featureList,
                (a, b) -> Integer.compare(b.getRiskScore(), a.getRiskScore()));
        adapter.notifyDataSetChanged();
        updateSummary();
    }

    private void sortByRssi() {
        // Strongest signal first, so -45 dBm comes before -70 dBm.
        Collections.sort(featureList,
                (a, b) -> Integer.compare(b.getRssi(), a.getRssi()));
        adapter.notifyDataSetChanged();
        updateSummary();
    }

    private void sortByEstimatedDistance() {
        Collections.sort(featureList, (a, b) -> {
            // Non-positive distances are treated as unknown and mapped to Double.MAX_VALUE so they
            // sort last; 3.2, 0 and 1.5 become 1.5, 3.2, 0.
            double da = a.getEstimatedDistanceMeters() > 0 ? a.getEstimatedDistanceMeters() : Double.MAX_VALUE;
            double db = b.getEstimatedDistanceMeters() > 0 ? b.getEstimatedDistanceMeters() : Double.MAX_VALUE;
            return Double.compare(da, db);
        });
        adapter.notifyDataSetChanged();
        updateSummary();
    }

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.75 gives 44 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending delayed scan read so it cannot run for a closed page.
        refreshHandler.removeCallbacksAndMessages(null);
    }
}
