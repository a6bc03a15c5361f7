package com.example.wifiapdetector;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Info tab: the app's name and purpose, and the way to the settings and the RTT configuration.
 */
public class InfoFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int accent = ThemePrefs.getAccentColorInt(requireContext());
        bindRow(view.findViewById(R.id.rowInfoSettings), accent, SettingsActivity.class);
        bindRow(view.findViewById(R.id.rowInfoRtt), accent, RttConfigActivity.class);
    }

    /** Tints the row with the accent, as the home tab's scan button is, and opens its screen. */
    private void bindRow(View row, int accent, Class<?> screen) {
        row.setBackgroundTintList(ColorStateList.valueOf(accent));
        row.setOnClickListener(v -> startActivity(new Intent(requireContext(), screen)));
    }
}
