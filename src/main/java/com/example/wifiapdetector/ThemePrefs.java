package com.example.wifiapdetector;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * The user's settings, kept in one SharedPreferences file: theme mode, accent colour, language and
 * the RTT deep-detection switch.
 */
public final class ThemePrefs {

    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_THEME_MODE = "theme_mode";
    private static final String KEY_ACCENT_COLOR = "accent_color";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_RTT_DEEP_DETECT = "rtt_deep_detect";

    private ThemePrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** "system" (the default), "light" or "dark". */
    public static String getThemeMode(Context context) {
        return prefs(context).getString(KEY_THEME_MODE, "system");
    }

    public static void saveThemeMode(Context context, String mode) {
        prefs(context).edit().putString(KEY_THEME_MODE, mode).apply();
    }

    /** "purple" (the default), "blue" or "green". */
    public static String getAccentColor(Context context) {
        return prefs(context).getString(KEY_ACCENT_COLOR, "purple");
    }

    public static void saveAccentColor(Context context, String color) {
        prefs(context).edit().putString(KEY_ACCENT_COLOR, color).apply();
    }

    /** The saved accent as a colour value; anything but blue or green gives purple. */
    public static int getAccentColorInt(Context context) {
        switch (getAccentColor(context)) {
            case "blue":
                return context.getColor(R.color.accent_blue);
            case "green":
                return context.getColor(R.color.accent_green);
            default:
                return context.getColor(R.color.accent_primary);
        }
    }

    /** "zh" (the default) or "en". */
    public static String getLanguage(Context context) {
        return prefs(context).getString(KEY_LANGUAGE, "zh");
    }

    public static void saveLanguage(Context context, String language) {
        prefs(context).edit().putString(KEY_LANGUAGE, language).apply();
    }

    public static boolean isRttDeepDetectEnabled(Context context) {
        return prefs(context).getBoolean(KEY_RTT_DEEP_DETECT, false);
    }

    public static void setRttDeepDetectEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_RTT_DEEP_DETECT, enabled).apply();
    }

    /**
     * Puts the saved mode into the activity's configuration: "dark" selects the values-night
     * resources, "light" the day ones and "system" the device's own mode. The activity's theme was
     * built before this runs, so it is applied again to take the night or day parent.
     */
    @SuppressWarnings("deprecation")
    public static void applySavedNightMode(Activity activity) {
        int nightMode;
        switch (getThemeMode(activity)) {
            case "dark":
                nightMode = Configuration.UI_MODE_NIGHT_YES;
                break;
            case "light":
                nightMode = Configuration.UI_MODE_NIGHT_NO;
                break;
            default:
                nightMode = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                break;
        }

        Resources resources = activity.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | nightMode;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        activity.getTheme().applyStyle(R.style.AppTheme, true);
    }
}
