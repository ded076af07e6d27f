/*
 * Stand-in for Google Analytics (play-services-analytics), which no registry here serves. It makes
 * in-process trackers that keep every hit they are sent, so a run can read them; nothing is sent
 * anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final List<Tracker> mTrackers = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        mTrackers.add(tracker);
        return tracker;
    }

    /**
     * Every tracker made so far, oldest first.
     */
    public synchronized List<Tracker> getTrackers() {
        return new ArrayList<>(mTrackers);
    }
}
