package com.bridania.master;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.database.DatabaseFactory;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

public final class TestSupport {

    public static final String AGGREGATE_TRACKING_ID = "UA-44684853-16";

    private TestSupport() {
    }

    /**
     * Drops the trackers, which live as long as the process, so that a test sees only its own
     * hits, as a freshly started process would.
     */
    public static void forgetTrackers() {
        try {
            Field trackers = AnalyticsManagerVersion4.class.getDeclaredField("trackers");
            trackers.setAccessible(true);
            ((Map<?, ?>) trackers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, for work that other threads hand back to it.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The hits of the newest tracker made for the tracking id; none when there is no such tracker.
     */
    public static List<Map<String, String>> hits(String trackingId) {
        List<Tracker> trackers = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTrackers();
        for (int i = trackers.size() - 1; i >= 0; i--) {
            if (trackers.get(i).getTrackingId().equals(trackingId)) {
                return trackers.get(i).getHits();
            }
        }
        return new ArrayList<>();
    }

    public static boolean screenViewSent(String screenName) {
        for (Map<String, String> hit : hits(AGGREGATE_TRACKING_ID)) {
            if ("screenview".equals(hit.get("&t")) && screenName.equals(hit.get("&cd"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Map 1 (location sharing on, saved pins in category 12) has POI 100 (Food, type 1000), POI
     * 101 (Food, type 1001), stage 200 (Stages) and saved pin 300 (Saved); POI 102 is on map 2 only.
     */
    public static void fillMap() {
        for (String insert : new String[]{
                "INSERT INTO Maps (MapId, DisplayName, SavedPinCategoryId, LocationSharingEnabled) VALUES (1, 'Site', 12, 1)",
                "INSERT INTO MapPinCategories (MapPinCategoryId, MapPinCategoryName, CategoryColor, SortOrder) VALUES"
                        + " (10, 'Food', 'FF8800', 2), (11, 'Stages', '#0000FF', 1), (12, 'Saved', NULL, 3)",
                "INSERT INTO MapPinTypes VALUES (1000, 'Burgers', 10, 2), (1001, 'Pizza', 10, 1)",
                "INSERT INTO POI VALUES (100, 'Grill', 1, 2, 10, 1000, '[1]'), (101, 'Oven', 1, 2, 10, 1001, '[2, 1]'),"
                        + " (102, 'Elsewhere', 1, 2, 10, 1000, '[2]')",
                "INSERT INTO Stages VALUES (200, 'Main', 3, 4, 11, '[1]')",
                "INSERT INTO SavedPin VALUES (300, 'Tent', 5, 6, 12, 1)"}) {
            DatabaseFactory.getAppDatabase().getWritableDatabase().execSQL(insert);
        }
    }

    /**
     * Puts a friend's profile picture in the icon cache, as an earlier download would have.
     */
    public static void cacheProfilePicture(String facebookId) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = "https://graph.facebook.com/" + facebookId + "/picture?width=100&height=100";
        try (InputStream picture = context.getResources().openRawResource(R.drawable.maps_friends_placeholder)) {
            Files.copy(picture, new File(context.getCacheDir(), String.valueOf(url.hashCode())).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
