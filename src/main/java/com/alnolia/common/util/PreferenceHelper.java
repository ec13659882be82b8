/*
 * Wraps one private SharedPreferences file behind a lazily created singleton. Every read and write
 * fetches that file through the application context, so AppContext must be set before first use.
 * Writes go through apply(), which updates the in-memory values at once and saves to disk in the
 * background.
 */
package com.alnolia.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value settings, kept in one SharedPreferences file.
 */
public class PreferenceHelper {

    private static final String PREF_NAME = "common_preferences";

    /**
     * volatile so the double-checked creation in getInstance never hands out a partly built
     * object.
     */
    private static volatile PreferenceHelper instance;

    private PreferenceHelper() {
    }

    public static PreferenceHelper getInstance() {
        if (instance == null) {
            synchronized (PreferenceHelper.class) {
                if (instance == null) {
                    instance = new PreferenceHelper();
                }
            }
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    /**
     * @return the stored text, "" when none
     */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    /**
     * Same as putString.
     */
    public void put(String key, String value) {
        putString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
