/*
 * Checks how AnalyticsManagerVersion4 builds Google Analytics trackers from the stored preferences
 * and which trackers receive each hit. Each test clears the manager's cached trackers and records
 * how many trackers GoogleAnalytics already holds, so newTrackerIds sees only the trackers this
 * test made, in the order they were made. Hits are read back from the newest tracker per id
 * through the standard hit parameter keys, such as &t for hit type, &cd for screen name, &ec, &ea,
 * &el and &ev for event fields and &an for app name.
 */
package com.bridania.master.analytics;

import static com.bridania.master.TestSupport.AGGREGATE_TRACKING_ID;
import static com.bridania.master.TestSupport.forgetTrackers;
import static com.bridania.master.TestSupport.hits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.bridania.master.preferences.GlobalPreferences;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerVersion4Test {

    private Application app;
    private SharedPreferences preferences;
    /**
     * Trackers made by earlier tests stay in the GoogleAnalytics instance, so this count marks
     * where this test's own trackers begin in its list.
     */
    private int trackersBefore;

    @Before
    public void setUp() {
        forgetTrackers();
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences(GlobalPreferences.NAME, Context.MODE_PRIVATE);
        trackersBefore = GoogleAnalytics.getInstance(app).getTrackers().size();
    }

    private List<String> newTrackerIds() {
        List<String> ids = new java.util.ArrayList<>();
        // Slices from trackersBefore to the current size, so the ids keep the order they were made
        // in; the size is read at call time and so includes any tracker a call has just added.
        GoogleAnalytics.getInstance(app).getTrackers().subList(trackersBefore, GoogleAnalytics.getInstance(app).getTrackers().size())
                .forEach(tracker -> ids.add(tracker.getTrackingId()));
        return ids;
    }

    private Map<String, String> lastHit(String trackingId) {
        List<Map<String, String>> hits = hits(trackingId);
        // Throws when the id has no hits, since hits then gives an empty list and index -1 is out
        // of range.
        return hits.get(hits.size() - 1);
    }

    @Test
    public void keyMakesAppAndAggregateTrackersThatGetEveryEvent() {
        preferences.edit().putString(GlobalPreferences.GA_KEY, "UA-1-1").putString(GlobalPreferences.FESTIVAL_NAME, "Summer Fest").commit();
        AnalyticsManagerVersion4.initAnalytics(app);
        assertEquals(java.util.Arrays.asList("UA-1-1", AGGREGATE_TRACKING_ID), newTrackerIds());

        AnalyticsManagerVersion4.trackEvent(app, "Maps", "Filter", "Food", 1);
        for (String id : new String[]{"UA-1-1", AGGREGATE_TRACKING_ID}) {
            Map<String, String> hit = lastHit(id);
            assertEquals("event", hit.get("&t"));
            assertEquals("Maps", hit.get("&ec"));
            assertEquals("Filter", hit.get("&ea"));
            assertEquals("Food", hit.get("&el"));
            assertEquals("1", hit.get("&ev"));
        }
        // The app tracker takes the stored festival name as app name, while the aggregate tracker
        // gets a fixed name of its own.
        assertEquals("Summer Fest", lastHit("UA-1-1").get("&an"));
        assertEquals("Aggregate", lastHit(AGGREGATE_TRACKING_ID).get("&an"));
    }

    @Test
    public void promoterTrackerOnlyInPromoterMode() {
        preferences.edit().putString(GlobalPreferences.GA_KEY, "UA-1-1").putString(GlobalPreferences.PROMOTER_ANALYTICS_KEY, "UA-2-2")
                .putString(GlobalPreferences.APP_MODE, GlobalPreferences.AppMode.FEST_PROMOTER.name()).commit();
        AnalyticsManagerVersion4.initAnalytics(app);
        // Promoter mode adds the promoter tracker between the app tracker and the aggregate
        // tracker.
        assertEquals(java.util.Arrays.asList("UA-1-1", "UA-2-2", AGGREGATE_TRACKING_ID), newTrackerIds());

        AnalyticsManagerVersion4.trackScreenView(app, "Schedule", "Friday");
        // Each of the three new trackers gets the same screen view, with the screen and sub screen
        // joined by a colon and a space.
        for (String id : newTrackerIds()) {
            assertEquals("screenview", lastHit(id).get("&t"));
            assertEquals("Schedule: Friday", lastHit(id).get("&cd"));
        }
    }

    @Test
    public void withoutKeyOnlyTheAggregateTrackerIsMadeOnFirstHit() {
        AnalyticsManagerVersion4.initAnalytics(app);
        // Without a GA key, initialising makes no tracker; the aggregate tracker appears only when
        // the first hit is sent.
        assertTrue(newTrackerIds().isEmpty());
        AnalyticsManagerVersion4.trackScreenView(app, "Map", "");
        assertEquals(java.util.Arrays.asList(AGGREGATE_TRACKING_ID), newTrackerIds());
        // An empty sub screen leaves the bare screen name, with no separator.
        assertEquals("Map", lastHit(AGGREGATE_TRACKING_ID).get("&cd"));
    }

    @Test
    public void screenViewByClassUsesItsScreenNameString() {
        AnalyticsManagerVersion4.trackScreenView(app, com.bridania.master.categories.CategoryListActivity.class);
        assertEquals("Category List", lastHit(AGGREGATE_TRACKING_ID).get("&cd"));
        // A class with no screen name string makes the call end in NullPointerException.
        assertThrows(NullPointerException.class, () -> AnalyticsManagerVersion4.trackScreenView(app, Object.class));
    }
}
