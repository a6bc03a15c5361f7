package com.example.wifiapdetector;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the saved app language ("zh" or "en") to an activity before its layout is inflated.
 */
public final class LanguageHelper {

    private LanguageHelper() {
    }

    @SuppressWarnings("deprecation")
    public static void applyLanguage(Activity activity) {
        Locale locale = "en".equals(ThemePrefs.getLanguage(activity))
                ? Locale.ENGLISH
                : Locale.SIMPLIFIED_CHINESE;

        Resources resources = activity.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
