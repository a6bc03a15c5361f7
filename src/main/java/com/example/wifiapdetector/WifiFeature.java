package com.example.wifiapdetector;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Everything known about one access point from one scan: the scan values, its history against the
 * previous sighting of the same BSSID, the flags the screens compute, and the resulting risk.
 * Serializable because it travels in the "feature_list" and "feature_item" extras.
 */
public class WifiFeature implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Only the last this many RSSI readings are kept for the standard deviation. */
    private static final int RSSI_HISTORY_SIZE = 10;
    /** The link speed that gives a bandwidth score of 100. */
    private static final int FULL_BANDWIDTH_MBPS = 1200;

    private String ssid;
    private String bssid;
    private String oui;
    private int rssi;
    private int frequency;
    /** "2.4 GHz", "5 GHz", "6 GHz" or blank when the frequency fits none of them. */
    private String band;
    private String capabilities;

    private boolean hiddenSsid;
    private int sameSsidCount;
    private double rssiAbnormalScore;
    private boolean ouiTrusted;
    private boolean encryptionAbnormal;
    private boolean suspiciousSsid;

    private int scanCount;
    private double rssiStd;
    private boolean newBssidFlag;
    private int channelChangeCount;
    private long firstSeenMs;
    private long appearDurationMs;
    private final ArrayList<Integer> rssiHistory = new ArrayList<>();

    // -1 means not available / not measured for each of these.
    private int linkSpeedMbps = -1;
    private int rxLinkSpeedMbps = -1;
    private int txLinkSpeedMbps = -1;
    private int bandwidthScore = -1;
    private double estimatedDistanceMeters = -1;
    private long rttNs = -1;
    private int distanceMm = -1;
    private boolean rttSupported;

    /** The rule result, kept apart so applyModelScore always starts from it. */
    private int ruleScore;
    private String ruleReasons = "";
    private int riskScore;
    private String riskLevel = "";
    private String riskReasons = "";

    private WifiFeature() {
    }

    /**
     * Builds the feature of one scan result; {@code all} is the whole scan, used to count the APs
     * that share this SSID.
     */
    @SuppressWarnings("deprecation")
    public static WifiFeature fromScanResult(ScanResult sr, List<ScanResult> all) {
        WifiFeature f = new WifiFeature();
        f.ssid = sr.SSID;
        f.bssid = sr.BSSID;
        f.rssi = sr.level;
        f.frequency = sr.frequency;
        f.capabilities = sr.capabilities;
        f.band = bandOf(sr.frequency);
        f.oui = f.bssid != null && f.bssid.length() >= 8
                ? f.bssid.substring(0, 8).toUpperCase(Locale.ROOT)
                : null;
        f.hiddenSsid = f.ssid == null || f.ssid.trim().isEmpty();

        int count = 0;
        if (!f.hiddenSsid) {
            for (ScanResult other : all) {
                if (f.ssid.equals(other.SSID)) {
                    count++;
                }
            }
        }
        // At least itself, also for a hidden SSID.
        f.sameSsidCount = Math.max(1, count);

        f.estimatedDistanceMeters = estimateDistance(f.rssi, f.frequency);
        return f;
    }

    private static String bandOf(int frequencyMhz) {
        if (frequencyMhz >= 2400 && frequencyMhz < 2500) return "2.4 GHz";
        if (frequencyMhz >= 4900 && frequencyMhz < 5925) return "5 GHz";
        if (frequencyMhz >= 5925 && frequencyMhz <= 7125) return "6 GHz";
        return "";
    }

    /**
     * Free-space path loss: d = 10^((27.55 - 20 log10(f MHz) + |rssi|) / 20) metres, or -1 when the
     * frequency or the RSSI is unusable.
     */
    private static double estimateDistance(int rssi, int frequencyMhz) {
        if (frequencyMhz <= 0 || rssi >= 0) return -1;
        double exponent = (27.55 - 20 * Math.log10(frequencyMhz) + Math.abs(rssi)) / 20.0;
        return Math.pow(10, exponent);
    }

    /**
     * Link speeds of the connected AP; rx and tx exist from API 29. The bandwidth score is the best
     * known speed against 1200 Mbps, capped at 100, and stays -1 when no speed is known.
     */
    public void fillFromWifiInfo(WifiInfo info) {
        linkSpeedMbps = info.getLinkSpeed();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rxLinkSpeedMbps = info.getRxLinkSpeedMbps();
            txLinkSpeedMbps = info.getTxLinkSpeedMbps();
        }
        int best = Math.max(linkSpeedMbps, Math.max(rxLinkSpeedMbps, txLinkSpeedMbps));
        if (best >= 0) {
            bandwidthScore = (int) Math.min(100, Math.round(best * 100.0 / FULL_BANDWIDTH_MBPS));
        }
    }

    /**
     * Compares with {@code old}, the previous sighting of this BSSID, or starts the history when it
     * is null.
     */
    public void updateHistory(WifiFeature old) {
        long now = System.currentTimeMillis();
        if (old == null) {
            scanCount = 1;
            newBssidFlag = true;
            firstSeenMs = now;
            appearDurationMs = 0;
            rssiAbnormalScore = 0;
            rssiHistory.clear();
            rssiHistory.add(rssi);
            rssiStd = 0;
            return;
        }

        scanCount = old.scanCount + 1;
        newBssidFlag = false;
        firstSeenMs = old.firstSeenMs;
        appearDurationMs = now - firstSeenMs;
        channelChangeCount = old.channelChangeCount + (frequency != old.frequency ? 1 : 0);

        rssiAbnormalScore = Math.min(1.0, Math.abs(rssi - mean(old.rssiHistory)) / 20.0);

        rssiHistory.clear();
        rssiHistory.addAll(old.rssiHistory);
        rssiHistory.add(rssi);
        while (rssiHistory.size() > RSSI_HISTORY_SIZE) {
            rssiHistory.remove(0);
        }

        double m = mean(rssiHistory);
        double sumSq = 0;
        for (int value : rssiHistory) {
            sumSq += (value - m) * (value - m);
        }
        rssiStd = Math.sqrt(sumSq / rssiHistory.size());
    }

    private static double mean(List<Integer> values) {
        double sum = 0;
        for (int value : values) {
            sum += value;
        }
        return sum / values.size();
    }

    public void setOuiTrusted(boolean ouiTrusted) {
        this.ouiTrusted = ouiTrusted;
    }

    public void setSuspiciousSsid(boolean suspiciousSsid) {
        this.suspiciousSsid = suspiciousSsid;
    }

    public void setRttSupported(boolean rttSupported) {
        this.rttSupported = rttSupported;
    }

    /**
     * Abnormal when the capabilities name neither WPA nor RSN (an open or WEP network), or when an
     * expected security is given and the capabilities lack it.
     */
    public void updateEncryptionAbnormal(String expectedSecurity) {
        String caps = capabilities == null ? "" : capabilities.toUpperCase(Locale.ROOT);
        boolean abnormal = !caps.contains("WPA") && !caps.contains("RSN");
        if (expectedSecurity != null && !expectedSecurity.trim().isEmpty()
                && !caps.contains(expectedSecurity.trim().toUpperCase(Locale.ROOT))) {
            abnormal = true;
        }
        encryptionAbnormal = abnormal;
    }

    public void fillRttResult(long rttNs, int distanceMm, boolean rttSupported) {
        this.rttNs = rttNs;
        this.distanceMm = distanceMm;
        this.rttSupported = rttSupported;
    }

    /**
     * The rule score, capped at 100, with the localized reason of each rule that fired. Every flag
     * must be set before this runs.
     */
    public void evaluateRisk(Context context) {
        int score = 0;
        List<String> reasons = new ArrayList<>();

        if (encryptionAbnormal) {
            score += 30;
            reasons.add(context.getString(R.string.reason_encryption_abnormal));
        }
        if (sameSsidCount >= 2) {
            score += 20;
            reasons.add(context.getString(R.string.reason_same_ssid, sameSsidCount));
        }
        if (suspiciousSsid) {
            score += 15;
            reasons.add(context.getString(R.string.reason_suspicious_ssid));
        }
        if (!ouiTrusted) {
            score += 15;
            reasons.add(context.getString(R.string.reason_untrusted_oui));
        }
        if (hiddenSsid) {
            score += 10;
            reasons.add(context.getString(R.string.reason_hidden_ssid));
        }
        if (rssiAbnormalScore >= 0.5) {
            score += 15;
            reasons.add(context.getString(R.string.reason_rssi_abnormal));
        }
        if (channelChangeCount > 0) {
            score += 10;
            reasons.add(context.getString(R.string.reason_channel_change));
        }
        if (distanceMm >= 0 && estimatedDistanceMeters > 0) {
            double measured = distanceMm / 1000.0;
            if (Math.abs(measured - estimatedDistanceMeters) > Math.max(5.0, estimatedDistanceMeters)) {
                score += 15;
                reasons.add(context.getString(R.string.reason_rtt_mismatch));
            }
        }

        ruleScore = Math.min(100, score);
        ruleReasons = String.join("; ", reasons);
        riskScore = ruleScore;
        riskLevel = levelFor(context, riskScore);
        riskReasons = ruleReasons;
    }

    private static String levelFor(Context context, int score) {
        if (score >= 60) return context.getString(R.string.risk_level_high);
        if (score >= 30) return context.getString(R.string.risk_level_suspicious);
        return context.getString(R.string.risk_level_safe);
    }

    /**
     * The model's inputs, each in [0, 1], in the order of the weights in assets/risk_model.txt.
     */
    public float[] toModelInput() {
        return new float[]{
                encryptionAbnormal ? 1f : 0f,
                (Math.min(sameSsidCount, 4) - 1) / 3f,
                suspiciousSsid ? 1f : 0f,
                ouiTrusted ? 0f : 1f,
                hiddenSsid ? 1f : 0f,
                (float) rssiAbnormalScore,
                Math.min(channelChangeCount, 3) / 3f,
                newBssidFlag ? 1f : 0f
        };
    }

    /**
     * Blends the rule score of the last evaluateRisk (70%) with the model score (up to 30 points);
     * calling it again replaces the earlier blend instead of compounding it.
     */
    public void applyModelScore(Context context, float modelScore) {
        riskScore = (int) Math.round(0.7 * ruleScore + 30.0 * modelScore);
        riskLevel = levelFor(context, riskScore);
        riskReasons = ruleReasons;
        if (modelScore >= 0.5f) {
            String reason = context.getString(R.string.reason_model_score, modelScore);
            riskReasons = riskReasons.isEmpty() ? reason : riskReasons + "; " + reason;
        }
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getOui() {
        return oui;
    }

    public int getRssi() {
        return rssi;
    }

    public int getFrequency() {
        return frequency;
    }

    public String getBand() {
        return band;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public boolean isHiddenSsid() {
        return hiddenSsid;
    }

    public int getSameSsidCount() {
        return sameSsidCount;
    }

    public double getRssiAbnormalScore() {
        return rssiAbnormalScore;
    }

    public boolean isOuiTrusted() {
        return ouiTrusted;
    }

    public boolean isEncryptionAbnormal() {
        return encryptionAbnormal;
    }

    public boolean isSuspiciousSsid() {
        return suspiciousSsid;
    }

    public int getScanCount() {
        return scanCount;
    }

    public double getRssiStd() {
        return rssiStd;
    }

    public boolean isNewBssidFlag() {
        return newBssidFlag;
    }

    public int getChannelChangeCount() {
        return channelChangeCount;
    }

    public long getAppearDurationMs() {
        return appearDurationMs;
    }

    public int getLinkSpeedMbps() {
        return linkSpeedMbps;
    }

    public int getRxLinkSpeedMbps() {
        return rxLinkSpeedMbps;
    }

    public int getTxLinkSpeedMbps() {
        return txLinkSpeedMbps;
    }

    public int getBandwidthScore() {
        return bandwidthScore;
    }

    public double getEstimatedDistanceMeters() {
        return estimatedDistanceMeters;
    }

    public long getRttNs() {
        return rttNs;
    }

    public int getDistanceMm() {
        return distanceMm;
    }

    public boolean isRttSupported() {
        return rttSupported;
    }

    public int getRiskScore() {
        return riskScore;
    }

    /** Never null: the adapter switches on it. */
    public String getRiskLevel() {
        return riskLevel;
    }

    public String getRiskReasons() {
        return riskReasons;
    }
}
