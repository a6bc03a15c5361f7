/*
 * Covers SettingsActivity, RttConfigActivity and the way stored ThemePrefs values shape
 * MainActivity. Each test seeds ThemePrefs before it builds a screen, so the screen opens on those
 * values. Choices on the settings screen only preview until Save, which writes theme, accent and
 * language, finishes the screen and starts MainActivity; Reset writes the defaults and rebuilds
 * the screen. The RTT switch instead stores each toggle at once. The last test checks that the
 * saved mode and language choose night resources and localised strings.
 */
package com.example.wifiapdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static boolean checked(SettingsActivity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static String saveText(SettingsActivity activity) {
        return ((Button) activity.findViewById(R.id.btnSaveSettings)).getText().toString();
    }

    @Test
    public void opensOnStoredValuesPreviewsAccentAndSaveAppliesToMain() {
        ThemePrefs.saveThemeMode(app, "light");
        ThemePrefs.saveAccentColor(app, "blue");
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(checked(settings, R.id.rbThemeLight));
        assertTrue(checked(settings, R.id.rbColorBlue));
        // Chinese opens checked even though no language was saved, which matches the zh value that
        // reset stores.
        assertTrue(checked(settings, R.id.rbLangZh));

        int green = app.getColor(R.color.accent_green);
        settings.findViewById(R.id.rbColorGreen).performClick();
        Button save = settings.findViewById(R.id.btnSaveSettings);
        // Picking green only tints the save button as a preview; the stored accent stays blue
        // until Save is pressed.
        assertEquals(green, save.getBackgroundTintList().getDefaultColor());
        assertEquals("blue", ThemePrefs.getAccentColor(app));

        settings.findViewById(R.id.rbThemeDark).performClick();
        settings.findViewById(R.id.rbLangEn).performClick();
        save.performClick();
        assertEquals("dark", ThemePrefs.getThemeMode(app));
        assertEquals("green", ThemePrefs.getAccentColor(app));
        assertEquals("en", ThemePrefs.getLanguage(app));
        // Save finishes the settings screen and starts MainActivity with the intent read below.
        assertTrue(settings.isFinishing());

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the exact intent that Save started, and it must show English
        // labels and the green accent on the selected home tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView homeTab = main.findViewById(R.id.tvTabHome);
        assertEquals("Home", homeTab.getText().toString());
        assertEquals(green, homeTab.getCurrentTextColor());
    }

    @Test
    public void resetStoresDefaultsAndReloadsTheScreen() {
        ThemePrefs.saveThemeMode(app, "dark");
        ThemePrefs.saveAccentColor(app, "green");
        ThemePrefs.saveLanguage(app, "en");
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The stored en is in effect, so the button reads Save in English before the reset.
        assertEquals("Save", saveText(screen.get()));

        screen.get().findViewById(R.id.btnResetSettings).performClick();
        // Runs the looper so the reload that reset starts has happened before the prefs and views
        // are checked.
        TestWifi.idle(0);
        assertEquals("system", ThemePrefs.getThemeMode(app));
        assertEquals("purple", ThemePrefs.getAccentColor(app));
        assertEquals("zh", ThemePrefs.getLanguage(app));
        // The screen was built again, in Chinese, on the defaults.
        SettingsActivity reloaded = screen.get();
        assertEquals("保存设置", saveText(reloaded));
        assertTrue(checked(reloaded, R.id.rbThemeSystem));
        assertTrue(checked(reloaded, R.id.rbColorPurple));
        assertTrue(checked(reloaded, R.id.rbLangZh));
    }

    @Test
    public void rttSwitchOpensOnStoredValueAndStoresEachChange() {
        ThemePrefs.setRttDeepDetectEnabled(app, true);
        RttConfigActivity rtt = Robolectric.setupActivity(RttConfigActivity.class);
        SwitchCompat toggle = rtt.findViewById(R.id.switchRttDeepDetect);
        assertTrue(toggle.isChecked());

        // Each click flips the switch and writes the new state at once, with no save step, unlike
        // the settings screen.
        toggle.performClick();
        assertFalse(ThemePrefs.isRttDeepDetectEnabled(app));
        toggle.performClick();
        assertTrue(ThemePrefs.isRttDeepDetectEnabled(app));
    }

    @Test
    public void savedModeAndLanguageChooseTheResources() {
        ThemePrefs.saveThemeMode(app, "dark");
        ThemePrefs.saveLanguage(app, "en");
        MainActivity dark = TestWifi.launchMain();
        // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits, which the stored dark
        // mode sets to UI_MODE_NIGHT_YES.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                dark.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // card_safe has a separate night value; comparing 0xFF1F3A24 here with 0xFFE8F5E9 in light
        // mode shows which resource set was chosen.
        assertEquals(0xFF1F3A24, dark.getColor(R.color.card_safe));
        // The night theme's own text colour: light on the dark background.
        assertTrue(Color.luminance(((TextView) dark.findViewById(R.id.tvHomeStatus)).getCurrentTextColor()) > 0.5f);
        assertEquals("Home", ((TextView) dark.findViewById(R.id.tvTabHome)).getText().toString());

        ThemePrefs.saveThemeMode(app, "light");
        ThemePrefs.saveLanguage(app, "zh");
        // A new MainActivity is launched after the prefs change, so the new mode and language are
        // applied when it is created.
        MainActivity light = TestWifi.launchMain();
        assertEquals(0xFFE8F5E9, light.getColor(R.color.card_safe));
        // A luminance below 0.5 means dark text, the light theme's counterpart to the check above.
        assertTrue(Color.luminance(((TextView) light.findViewById(R.id.tvHomeStatus)).getCurrentTextColor()) < 0.5f);
        assertEquals("首页", ((TextView) light.findViewById(R.id.tvTabHome)).getText().toString());
    }
}
