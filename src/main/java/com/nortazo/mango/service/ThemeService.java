package com.nortazo.mango.service;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.nortazo.mango.repository.StateRepository;

/**
 * Night mode and high contrast, as stored by the settings screen under NIGHT_MODE and
 * HIGH_CONTRAST_MODE ("true"/"false", missing means off). They are read once in init, at process
 * start; the settings screen restarts the app after a change, so the values never change while
 * the process runs.
 */
public class ThemeService {

    public static final String NIGHT_MODE = "NIGHT_MODE";
    public static final String HIGH_CONTRAST_MODE = "HIGH_CONTRAST_MODE";

    private static final ThemeService INSTANCE = new ThemeService();

    private volatile boolean nightMode = false;
    private volatile boolean highContrastMode = false;

    public static ThemeService getInstance() {
        return INSTANCE;
    }

    /**
     * Reads both settings and applies night mode to every AppCompat activity. An unreadable store
     * leaves both off.
     */
    public void init(Context context) {
        try {
            StateRepository stateRepository = new StateRepository(context.getApplicationContext());
            nightMode = stateRepository.isExists(NIGHT_MODE) && Boolean.valueOf(stateRepository.getValueById(NIGHT_MODE));
            highContrastMode = stateRepository.isExists(HIGH_CONTRAST_MODE) && Boolean.valueOf(stateRepository.getValueById(HIGH_CONTRAST_MODE));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        // The switch is off by default, so off means the light theme whatever the system uses.
        AppCompatDelegate.setDefaultNightMode(nightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public boolean getNightMode() {
        return nightMode;
    }

    public boolean getHighContrastMode() {
        return highContrastMode;
    }
}
