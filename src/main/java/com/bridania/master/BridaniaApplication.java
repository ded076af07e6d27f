package com.bridania.master;

import android.app.Application;

import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.preferences.PreferencesFactory;

/**
 * Sets up what the screens read statically: preferences first, since the databases and analytics
 * read them.
 */
public class BridaniaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PreferencesFactory.initialize(this);
        DatabaseFactory.initialize(this);
        AnalyticsManagerVersion4.initAnalytics(this);
    }
}
