/*
 * Pins the arithmetic of WifiFeature's rules and ModelManager's model to worked numbers.
 * firstSighting repeats the order of calls a scan screen uses: build the feature from the result
 * and the whole list, update its history, set OUI trust, check encryption, flag the name, then
 * score the rules. scored then blends in the model's sigmoid output. The tests cover a full
 * blended score, a second sighting that carries history, the level bounds at 30 and 60, the RTT
 * distance check, and the model's bias and weights.
 */
package com.example.wifiapdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The risk core: WifiFeature's rules and history, and ModelManager with assets/risk_model.txt
 * (bias -2.5; weights 2.4, 1.6, 1.2, 1.2, 0.8, 1.2, 0.8, 0.3).
 */
@RunWith(RobolectricTestRunner.class)
public class RiskCoreTest {

    private static final String WPA2 = "[WPA2-PSK-CCMP][ESS]";
    private static final String OPEN = "[ESS]";

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Fills the public fields of a plain ScanResult directly; TestWifi.ap builds one through
     * ShadowScanResult instead.
     */
    private static ScanResult ap(String ssid, String bssid, String caps, int level, int freq) {
        ScanResult sr = new ScanResult();
        sr.SSID = ssid;
        sr.BSSID = bssid;
        sr.capabilities = caps;
        sr.level = level;
        sr.frequency = freq;
        return sr;
    }

    /** The checks a scan screen runs on a first sighting, then the rule score. */
    private WifiFeature firstSighting(ScanResult sr, List<ScanResult> all,
                                      boolean ouiTrusted, boolean suspicious) {
        WifiFeature f = WifiFeature.fromScanResult(sr, all);
        // A null earlier feature is what a first sighting means here; the second-sighting test
        // passes the old feature to updateHistory instead.
        f.updateHistory(null);
        f.setOuiTrusted(ouiTrusted);
        f.updateEncryptionAbnormal(null);
        f.setSuspiciousSsid(suspicious);
        // evaluateRisk gives the rule score alone; the model only joins in when applyModelScore
        // runs, as it does in scored.
        f.evaluateRisk(ctx);
        return f;
    }

    private WifiFeature scored(WifiFeature f) throws Exception {
        // toModelInput has to produce the eight values that the weights expect, because
        // runInference throws IllegalArgumentException for any other length.
        f.applyModelScore(ctx, ModelManager.runInference(ctx, f.toModelInput()));
        return f;
    }

    @Test
    public void scanOfOpenTwinAndWpa2Ap_givesHighRiskAndSafe() throws Exception {
        ScanResult free = ap("Free WiFi", "aa:bb:cc:00:00:01", OPEN, -55, 2437);
        ScanResult twin = ap("Free WiFi", "aa:bb:cc:00:00:02", OPEN, -60, 2462);
        ScanResult home = ap("HomeNet", "11:22:33:44:55:66", WPA2, -50, 5180);
        List<ScanResult> all = Arrays.asList(free, twin, home);

        // Rules 30 + 20 + 15 = 65; model sigmoid(-2.5 + 2.4 + 1.6/3 + 1.2 + 0.3) = 0.8736;
        // round(0.7 * 65 + 30 * 0.8736) = 72.
        WifiFeature risky = scored(firstSighting(free, all, true, true));
        // The 30 comes from the open network, which is reported as abnormal encryption; the 20
        // from the second AP with the same SSID; the 15 from the suspicious name. OUI trust is on,
        // so that rule adds nothing. The 72 is at least 60, so the level is high.
        assertEquals(72, risky.getRiskScore());
        assertEquals(ctx.getString(R.string.risk_level_high), risky.getRiskLevel());
        String reasons = risky.getRiskReasons();
        assertTrue(reasons, reasons.contains(ctx.getString(R.string.reason_encryption_abnormal)));
        assertTrue(reasons, reasons.contains(ctx.getString(R.string.reason_same_ssid, 2)));
        assertTrue(reasons, reasons.contains(ctx.getString(R.string.reason_suspicious_ssid)));
        assertTrue(reasons, reasons.contains(ctx.getString(R.string.reason_model_score, 0.8736f)));

        // Rules 0; model sigmoid(-2.5 + 0.3) = 0.0998; round(30 * 0.0998) = 3.
        WifiFeature safe = scored(firstSighting(home, all, true, false));
        // The blend is 0.7 × 0 + 30 × 0.0998 = 2.99, which rounds to 3, well under 30, so the
        // level is safe.
        assertEquals(3, safe.getRiskScore());
        assertEquals(ctx.getString(R.string.risk_level_safe), safe.getRiskLevel());
        // No rule fired, and at this low score no model reason is added either, so the reasons
        // string is empty.
        assertEquals("", safe.getRiskReasons());
    }

    @Test
    public void secondSighting_countsScanRssiJumpAndChannelChange() {
        ScanResult before = ap("Office", "11:22:33:44:55:66", WPA2, -70, 2437);
        WifiFeature old = firstSighting(before, Collections.singletonList(before), true, false);

        // The same BSSID is seen again 30 dB stronger and on another channel (2437 to 2462 MHz),
        // which sets up both the RSSI jump and the channel change.
        ScanResult after = ap("Office", "11:22:33:44:55:66", WPA2, -40, 2462);
        WifiFeature f = WifiFeature.fromScanResult(after, Collections.singletonList(after));
        // Passing the earlier feature carries its sighting count and RSSI history forward, which
        // gives a scan count of 2 and the history [-70, -40].
        f.updateHistory(old);
        f.setOuiTrusted(true);
        f.updateEncryptionAbnormal(null);
        f.setSuspiciousSsid(false);
        f.evaluateRisk(ctx);

        assertEquals(2, f.getScanCount());
        assertFalse(f.isNewBssidFlag());
        assertEquals(1, f.getChannelChangeCount());
        // |-40 - (-70)| / 20 = 1.5, capped at 1; history [-70, -40] has a deviation of 15.
        assertEquals(1.0, f.getRssiAbnormalScore(), 1e-9);
        assertEquals(15.0, f.getRssiStd(), 1e-9);
        // 15 (RSSI jump) + 10 (channel change).
        assertEquals(25, f.getRiskScore());
        assertTrue(f.getRiskReasons().contains(ctx.getString(R.string.reason_rssi_abnormal)));
        assertTrue(f.getRiskReasons().contains(ctx.getString(R.string.reason_channel_change)));
    }

    private void assertLevel(int score, int levelRes, String ssid, String caps,
                             boolean ouiTrusted, boolean suspicious) {
        ScanResult sr = ap(ssid, "11:22:33:44:55:66", caps, -50, 2437);
        WifiFeature f = firstSighting(sr, Collections.singletonList(sr), ouiTrusted, suspicious);
        assertEquals(score, f.getRiskScore());
        assertEquals(ctx.getString(levelRes), f.getRiskLevel());
    }

    @Test
    public void levelThresholds_at30And60() {
        // Untrusted OUI 15 + hidden 10.
        assertLevel(25, R.string.risk_level_safe, "", WPA2, false, false);
        // Open network alone.
        assertLevel(30, R.string.risk_level_suspicious, "Cafe", OPEN, true, false);
        // Open 30 + untrusted OUI 15 + hidden 10.
        assertLevel(55, R.string.risk_level_suspicious, "", OPEN, false, false);
        // Open 30 + untrusted OUI 15 + suspicious name 15.
        assertLevel(60, R.string.risk_level_high, "Cafe", OPEN, false, true);
    }

    @Test
    public void rttDistance_farFromEstimate_adds15() {
        // -50 dBm at 2437 MHz estimates 3.09 m; the allowed gap is max(5 m, 3.09 m) = 5 m.
        ScanResult sr = ap("Cafe", "11:22:33:44:55:66", WPA2, -50, 2437);
        WifiFeature f = firstSighting(sr, Collections.singletonList(sr), true, false);
        assertEquals(3.09, f.getEstimatedDistanceMeters(), 0.01);

        // If the value is in millimetres, 7500 is 7.5 m, which is 4.41 m from the 3.09 m estimate
        // and inside the 5 m allowance, so no points are added.
        f.fillRttResult(-1L, 7500, true);
        f.evaluateRisk(ctx);
        assertEquals(0, f.getRiskScore());

        // 8500 is 8.5 m, which is 5.41 m from the estimate and past the 5 m allowance, so the RTT
        // mismatch rule adds 15 and is the only reason.
        f.fillRttResult(-1L, 8500, true);
        f.evaluateRisk(ctx);
        assertEquals(15, f.getRiskScore());
        assertEquals(ctx.getString(R.string.reason_rtt_mismatch), f.getRiskReasons());
    }

    @Test
    public void model_isSigmoidOfFileWeights_andChecksLength() throws Exception {
        float[] input = {0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f};
        // -2.5 + 0.24 + 0.32 + 0.36 + 0.48 + 0.40 + 0.72 + 0.56 + 0.24 = 0.82
        double expected = 1 / (1 + Math.exp(-0.82));
        // The weights are read from the asset through the context, so the expected value follows
        // from the numbers in the class comment; sigmoid(0.82) is about 0.694.
        assertEquals(expected, ModelManager.runInference(ctx, input), 1e-5);

        // An input of three values instead of eight must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> ModelManager.runInference(ctx, new float[3]));
    }
}
