/*
 * Wraps the global_preferences file: getters return stored values or fixed defaults, and setters
 * write through apply, which saves in the background. The festival name defaults to the app_name
 * string. The device id is read once from ANDROID_ID when the object is built, so neither needs a
 * stored value.
 */
package com.bridania.master.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.bridania.master.R;

/**
 * Preferences shared by every festival app on the device.
 */
public class GlobalPreferences {

    public static final String NAME = "global_preferences";
    public static final String AGE_GATE_COMPLETED = "age_gate_completed";
    public static final String FESTIVAL_NAME = "festival_name";
    public static final String GA_KEY = "ga_key";
    public static final String PROMOTER_ANALYTICS_KEY = "promoter_analytics_key";
    public static final String APP_MODE = "app_mode";
    public static final String SHARING_LOCATION = "sharing_location";

    /**
     * FEST is a festival's own app; FEST_PROMOTER also reports to the promoter's analytics.
     */
    public enum AppMode {
        FEST,
        FEST_PROMOTER
    }

    private final SharedPreferences mPreferences;
    private final String mDefaultFestivalName;
    private final String mDeviceId;

    GlobalPreferences(Context context) {
        mPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        mDefaultFestivalName = context.getString(R.string.app_name);
        mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void setAgeGateCompleted(boolean completed) {
        // apply returns at once, and the write reaches storage later.
        mPreferences.edit().putBoolean(AGE_GATE_COMPLETED, completed).apply();
    }

    public String getFestivalName() {
        return mPreferences.getString(FESTIVAL_NAME, mDefaultFestivalName);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getGAKey() {
        // Null when no key has been stored.
        return mPreferences.getString(GA_KEY, null);
    }

    public String getPromoterAnalyticsKey() {
        return mPreferences.getString(PROMOTER_ANALYTICS_KEY, null);
    }

    public AppMode getAppMode() {
        // The mode is stored as its name. With nothing stored FEST is used, and text that matches
        // no constant makes valueOf throw IllegalArgumentException.
        return AppMode.valueOf(mPreferences.getString(APP_MODE, AppMode.FEST.name()));
    }

    public boolean isSharingLocation() {
        // Sharing is off until it is turned on.
        return mPreferences.getBoolean(SHARING_LOCATION, false);
    }

    public void setSharingLocation(boolean sharing) {
        mPreferences.edit().putBoolean(SHARING_LOCATION, sharing).apply();
    }
}
