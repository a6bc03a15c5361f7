/*
 * Lets the user pick theme mode, accent color and language with three radio groups, previews the
 * accent at once, and writes to ThemePrefs only when Save or Reset is pressed. onCreate binds the
 * views, checks the radios that match the stored values, tints them, and then attaches listeners.
 * Save writes the selection, applies night mode and language, and relaunches MainActivity with the
 * stack above it cleared. Reset writes fixed defaults and recreates this screen. The accent
 * preview reads the checked radio button, not the stored value.
 */
package com.example.wifiapdetector;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * 设置页面
 * 支持深色/浅色/跟随系统、主题色、中英文切换。
 */
public class SettingsActivity extends AppCompatActivity {

    private ImageButton btnBack;

    private RadioGroup rgThemeMode;
    private RadioButton rbThemeSystem;
    private RadioButton rbThemeLight;
    private RadioButton rbThemeDark;

    private RadioGroup rgAccentColor;
    private RadioButton rbColorPurple;
    private RadioButton rbColorBlue;
    private RadioButton rbColorGreen;

    private RadioGroup rgLanguage;
    private RadioButton rbLangZh;
    private RadioButton rbLangEn;

    private Button btnSave;
    private Button btnReset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LanguageHelper.applyLanguage(this);
        ThemePrefs.applySavedNightMode(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        UiStyleHelper.applySystemBars(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.settingsRootLayout), (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, bars.top, 0, bars.bottom);
            return windowInsets;
        });

        // The order matters: later steps use the fields that initViews fills, and listeners are
        // attached only after loadCurrentSettings has checked the initial radios.
        initViews();
        loadCurrentSettings();
        applyAccentPreview();
        bindEvents();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnSettingsBack);

        rgThemeMode = findViewById(R.id.rgThemeMode);
        rbThemeSystem = findViewById(R.id.rbThemeSystem);
        rbThemeLight = findViewById(R.id.rbThemeLight);
        rbThemeDark = findViewById(R.id.rbThemeDark);

        rgAccentColor = findViewById(R.id.rgAccentColor);
        rbColorPurple = findViewById(R.id.rbColorPurple);
        rbColorBlue = findViewById(R.id.rbColorBlue);
        rbColorGreen = findViewById(R.id.rbColorGreen);

        rgLanguage = findViewById(R.id.rgLanguage);
        rbLangZh = findViewById(R.id.rbLangZh);
        rbLangEn = findViewById(R.id.rbLangEn);

        btnSave = findViewById(R.id.btnSaveSettings);
        btnReset = findViewById(R.id.btnResetSettings);
    }

    private void loadCurrentSettings() {
        // Unrecognized stored values fall back to system, purple and Chinese, the same defaults
        // that saveSettings and Reset use.
        String themeMode = ThemePrefs.getThemeMode(this);
        switch (themeMode) {
            case "light":
                rbThemeLight.setChecked(true);
                break;
            case "dark":
                rbThemeDark.setChecked(true);
                break;
            case "system":
            default:
                rbThemeSystem.setChecked(true);
                break;
        }

        String accentColor = ThemePrefs.getAccentColor(this);
        switch (accentColor) {
            case "blue":
                rbColorBlue.setChecked(true);
                break;
            case "green":
                rbColorGreen.setChecked(true);
                break;
            case "purple":
            default:
                rbColorPurple.setChecked(true);
                break;
        }

        String language = ThemePrefs.getLanguage(this);
        if ("en".equals(language)) {
            rbLangEn.setChecked(true);
        } else {
            rbLangZh.setChecked(true);
        }
    }

    private void bindEvents() {
        btnBack.setOnClickListener(v -> v.animate()
                .scaleX(0.92f)
                .scaleY(0.92f)
                .setDuration(70)
                .withEndAction(() -> {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    finish();
                }).start());

        // CLEAR_TOP removes any screens above an existing MainActivity, and this screen finishes,
        // so the user returns to the main screen under the new settings.
        btnSave.setOnClickListener(v -> {
            saveSettings();
            applyAccentPreview();
            ThemePrefs.applySavedNightMode(this);
            LanguageHelper.applyLanguage(this);

            Toast.makeText(this, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });

        // Writes fixed defaults directly instead of reading the radios, then reloads the radios
        // from storage; recreate reruns onCreate so the texts use the reset language.
        btnReset.setOnClickListener(v -> {
            ThemePrefs.saveThemeMode(this, "system");
            ThemePrefs.saveAccentColor(this, "purple");
            ThemePrefs.saveLanguage(this, "zh");
            // Checking a different accent radio here can also fire the accent listener, repainting
            // the preview before the explicit call below.
            loadCurrentSettings();
            applyAccentPreview();
            ThemePrefs.applySavedNightMode(this);
            LanguageHelper.applyLanguage(this);
            Toast.makeText(this, getString(R.string.settings_reset), Toast.LENGTH_SHORT).show();
            recreate();
        });

        // Only the accent group previews live; theme and language changes wait for Save.
        rgAccentColor.setOnCheckedChangeListener((group, checkedId) -> applyAccentPreview());
    }

    private void saveSettings() {
        String themeMode = "system";
        // getCheckedRadioButtonId returns -1 when nothing is checked, which falls through to each
        // setting's default value.
        int checkedThemeId = rgThemeMode.getCheckedRadioButtonId();
        if (checkedThemeId == R.id.rbThemeLight) {
            themeMode = "light";
        } else if (checkedThemeId == R.id.rbThemeDark) {
            themeMode = "dark";
        }
        ThemePrefs.saveThemeMode(this, themeMode);

        String accentColor = "purple";
        int checkedColorId = rgAccentColor.getCheckedRadioButtonId();
        if (checkedColorId == R.id.rbColorBlue) {
            accentColor = "blue";
        } else if (checkedColorId == R.id.rbColorGreen) {
            accentColor = "green";
        }
        ThemePrefs.saveAccentColor(this, accentColor);

        String language = "zh";
        int checkedLangId = rgLanguage.getCheckedRadioButtonId();
        if (checkedLangId == R.id.rbLangEn) {
            language = "en";
        }
        ThemePrefs.saveLanguage(this, language);
    }

    /**
     * Tints the save button, the back icon and all eight radio buttons with the selected accent.
     */
    private void applyAccentPreview() {
        int accent = getPreviewAccentColor();
        btnSave.setBackgroundTintList(ColorStateList.valueOf(accent));
        btnBack.setColorFilter(accent);

        applyRadioTint(rbThemeSystem, accent);
        applyRadioTint(rbThemeLight, accent);
        applyRadioTint(rbThemeDark, accent);
        applyRadioTint(rbColorPurple, accent);
        applyRadioTint(rbColorBlue, accent);
        applyRadioTint(rbColorGreen, accent);
        applyRadioTint(rbLangZh, accent);
        applyRadioTint(rbLangEn, accent);
    }

    private void applyRadioTint(RadioButton radioButton, int accent) {
        radioButton.setButtonTintList(ColorStateList.valueOf(accent));
    }

    /**
     * Purple, and also no selection, map to accent_primary.
     */
    private int getPreviewAccentColor() {
        int checkedColorId = rgAccentColor.getCheckedRadioButtonId();
        if (checkedColorId == R.id.rbColorBlue) {
            return getColor(R.color.accent_blue);
        }
        if (checkedColorId == R.id.rbColorGreen) {
            return getColor(R.color.accent_green);
        }
        return getColor(R.color.accent_primary);
    }
}
