package com.bridania.master.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences of the festival app that is active. Each app has its own database, found by its id.
 */
public class AppPreferences {

    private static final String NAME = "active_app_preferences";
    private static final String APP_ID = "app_id";
    private static final int DEFAULT_APP_ID = 1;

    private final SharedPreferences mPreferences;

    AppPreferences(Context context) {
        mPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public int getAppId() {
        return mPreferences.getInt(APP_ID, DEFAULT_APP_ID);
    }
}
