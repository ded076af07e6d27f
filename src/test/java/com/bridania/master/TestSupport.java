package com.bridania.master;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.robolectric.RuntimeEnvironment;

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
}
