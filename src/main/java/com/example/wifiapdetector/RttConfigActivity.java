/*
 * Single-switch screen that shows the saved RTT deep-detect preference and writes each toggle
 * straight back through ThemePrefs, with no separate save step.
 */
package com.example.wifiapdetector;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class RttConfigActivity extends AppCompatActivity {

    private ImageButton btnBack;
    private SwitchCompat switchRttDeepDetect;
    private TextView tvRttDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LanguageHelper.applyLanguage(this);
        ThemePrefs.applySavedNightMode(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtt_config);
        UiStyleHelper.applySystemBars(this);

        View rootLayout = findViewById(R.id.rttConfigRootLayout);
        // All four sides get 16 dp, with the bar insets added on top of it at the top and bottom.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            int padding = dpToPx(16);
            v.setPadding(padding, bars.top + padding, padding, bars.bottom + padding);
            return windowInsets;
        });

        btnBack = findViewById(R.id.btnRttConfigBack);
        switchRttDeepDetect = findViewById(R.id.switchRttDeepDetect);
        tvRttDesc = findViewById(R.id.tvRttDesc);

        int accent = ThemePrefs.getAccentColorInt(this);
        btnBack.setColorFilter(accent);
        switchRttDeepDetect.setThumbTintList(ColorStateList.valueOf(accent));
        tvRttDesc.setTextColor(getColor(R.color.text_secondary));

        // The saved state is set before the listener is attached, so showing it does not write the
        // preference back.
        switchRttDeepDetect.setChecked(ThemePrefs.isRttDeepDetectEnabled(this));
        switchRttDeepDetect.setOnCheckedChangeListener((buttonView, isChecked) ->
                ThemePrefs.setRttDeepDetectEnabled(this, isChecked));

        btnBack.setOnClickListener(v -> finish());
    }

    /**
     * Rounds to the nearest pixel, so 16 dp at density 2.0 is 32 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
