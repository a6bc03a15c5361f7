/*
 * Hosts two tabs, swapping HomeFragment and InfoFragment in one container and styling the tab bar
 * with the saved accent color. onCreate applies the saved language and night mode before
 * super.onCreate, then pads the root by the system-bar insets. Every tab tap creates a new
 * fragment instance. After recreation the fragment manager restores the shown fragment, and
 * onResume derives the highlighted tab from it.
 */
package com.example.wifiapdetector;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

public class MainActivity extends AppCompatActivity {

    private LinearLayout tabHome;
    private LinearLayout tabInfo;
    private TextView tvTabHome;
    private TextView tvTabInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the first inflation already uses
        // them.
        LanguageHelper.applyLanguage(this);
        ThemePrefs.applySavedNightMode(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UiStyleHelper.applySystemBars(this);

        View rootLayout = findViewById(R.id.mainRootLayout);
        // Only top and bottom padding follow the system bars, and horizontal padding is forced to
        // 0. The insets are returned unconsumed, so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, bars.top, 0, bars.bottom);
            return insets;
        });

        tabHome = findViewById(R.id.tabHome);
        tabInfo = findViewById(R.id.tabInfo);
        tvTabHome = findViewById(R.id.tvTabHome);
        tvTabInfo = findViewById(R.id.tvTabInfo);

        // Only on a fresh start; after recreation the restored fragment is kept instead of being
        // replaced.
        if (savedInstanceState == null) {
            switchFragment(new HomeFragment());
            updateTabSelection(true);
        }

        // Tapping the already selected tab still swaps in a new instance, which starts with an
        // empty history map.
        tabHome.setOnClickListener(v -> {
            switchFragment(new HomeFragment());
            updateTabSelection(true);
        });

        tabInfo.setOnClickListener(v -> {
            switchFragment(new InfoFragment());
            updateTabSelection(false);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The selected tab is not stored; it follows the shown fragment, which the fragment manager
        // restores on recreation. This also reapplies an accent changed elsewhere.
        boolean homeSelected = !(getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof InfoFragment);
        updateTabSelection(homeSelected);
    }

    private void switchFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }

    /**
     * The selected tab gets the selected background tinted with the accent at 14% alpha, full
     * opacity and accent text. The other tab turns transparent at 70% opacity with secondary text.
     */
    private void updateTabSelection(boolean isHomeSelected) {
        int accent = ThemePrefs.getAccentColorInt(this);

        if (isHomeSelected) {
            tabHome.setBackgroundResource(R.drawable.bg_tab_selected);
            tabHome.setBackgroundTintList(ColorStateList.valueOf(withAlpha(accent, 0.14f)));
            tabInfo.setBackgroundColor(Color.TRANSPARENT);

            tabHome.setAlpha(1f);
            tabInfo.setAlpha(0.7f);

            tvTabHome.setTextColor(accent);
            tvTabInfo.setTextColor(getColor(R.color.text_secondary));
        } else {
            tabInfo.setBackgroundResource(R.drawable.bg_tab_selected);
            tabInfo.setBackgroundTintList(ColorStateList.valueOf(withAlpha(accent, 0.14f)));
            tabHome.setBackgroundColor(Color.TRANSPARENT);

            tabInfo.setAlpha(1f);
            tabHome.setAlpha(0.7f);

            tvTabInfo.setTextColor(accent);
            tvTabHome.setTextColor(getColor(R.color.text_secondary));
        }
    }

    /**
     * Replaces the alpha byte. For example, 0.14 gives round(35.7) = 36 = 0x24, so 0xFF2196F3
     * becomes 0x242196F3.
     */
    private int withAlpha(int color, float alphaFraction) {
        int alpha = Math.round(255f * alphaFraction);
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
