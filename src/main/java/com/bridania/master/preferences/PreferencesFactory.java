/*
 * Holds one GlobalPreferences and one AppPreferences, both built by initialize from a context.
 * Until initialize runs, both getters return null; calling it again swaps in new instances.
 */
package com.bridania.master.preferences;

import android.content.Context;

/**
 * Hands out the app's preferences. The Application initializes it before anything reads it.
 */
public final class PreferencesFactory {

    private static GlobalPreferences sGlobalPreferences;
    private static AppPreferences sActiveAppPreferences;

    private PreferencesFactory() {
    }

    public static void initialize(Context context) {
        sGlobalPreferences = new GlobalPreferences(context);
        sActiveAppPreferences = new AppPreferences(context);
    }

    public static GlobalPreferences getGlobalPreferences() {
        return sGlobalPreferences;
    }

    public static AppPreferences getActiveAppPreferences() {
        return sActiveAppPreferences;
    }
}
