/*
 * Sends screen views and events to up to three Google Analytics trackers at once: an app tracker
 * keyed by the app's GA key, a promoter tracker made only in the FEST_PROMOTER app mode, and an
 * aggregate tracker with a fixed key whose app name is Aggregate. The trackers live in a static
 * map keyed by TrackerName. initAnalytics fills that map at startup and starts Crashlytics, and
 * getTracker creates missing trackers on demand. Each send looks up every tracker and skips any
 * that is absent, so a hit goes to whichever trackers exist.
 */
package com.bridania.master.analytics;

import android.app.Application;
import android.content.Context;

import com.bridania.master.preferences.GlobalPreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

/**
 * This manages all analytics trackers.
 *
 */
public class AnalyticsManagerVersion4 {

    /**
     * Keys of the tracker map; each name holds at most one tracker.
     */
    public enum TrackerName {
        APP,
        PROMOTER,
        AGGREGATE
    }

    public interface BridaniaTracker {
        Tracker tracker = null;
    }

    /**
     * Configures a newly created tracker: the app name is the festival name and the user id is the
     * device id. Automatic activity tracking and exception reporting are off, and advertising id
     * collection is on.
     */
    private static class TrackerWrapper implements BridaniaTracker {

        public Tracker tracker;

        public TrackerWrapper(Tracker newTracker){
            tracker = newTracker;
            tracker.setAppName(PreferencesFactory.getGlobalPreferences().getFestivalName());
            tracker.set("&uid", PreferencesFactory.getGlobalPreferences().getDeviceId());
            tracker.enableAutoActivityTracking(false);
            tracker.enableExceptionReporting(false);
            tracker.enableAdvertisingIdCollection(true);
        }
    }

    /**
     * Same setup as TrackerWrapper, then the app name is overwritten with Aggregate, so its hits
     * carry one fixed app name instead of the festival name.
     */
    private static final class AggregateTracker extends TrackerWrapper {

        public AggregateTracker(Tracker newTracker) {
            super(newTracker);
            tracker.setAppName("Aggregate");
        }
    }

    /**
     * Static and shared by all calls. The containment checks in initAnalytics and the create
     * methods keep each key from getting a second tracker.
     */
    private static HashMap<TrackerName, BridaniaTracker> trackers = new HashMap<>();

    /**
     * Track a screen view
     *
     * @param context       The application context.
     * @param trackedClass  The screen within the application that is being managed by this tracker.
     *                      The canonical class name is used as the name of a string resource,
     *                      which must exist.
     */
    public static void trackScreenView(final Context context, Class<?> trackedClass) {
        final String cname = trackedClass.getCanonicalName();
        int stringId = context.getResources().getIdentifier(cname, "string", context.getPackageName());
        // getIdentifier returns 0 when no string resource has the canonical class name, for
        // example a screen class with no matching entry. The call then throws instead of sending.
        if (stringId == 0) {
            throw new NullPointerException("Could not find analytic screen name for " + cname);
        } else {
            trackScreenView(context, context.getString(stringId));
        }
    }

    /**
     * Track a screen view.
     *
     * @param context       The application context.
     * @param screenName    The value that shows up for the screen in the Analytics console.
     */
    public static void trackScreenView(final Context context, String screenName) {
        AnalyticsManagerVersion4.trackScreenView(context, screenName, null);
    }

    /**
     * Track a screen view
     *
     * @param context       The application context.
     * @param screenName    The value that shows up for the screen in the Analytics console.
     * @param subscreen     Subscreen name, appended after a colon when not empty.
     */
    public static void trackScreenView(final Context context, String screenName, String subscreen) {
        // A null or empty subscreen leaves the name unchanged; "Schedule" with subscreen "Friday"
        // becomes "Schedule: Friday".
        if ((subscreen != null) && (!subscreen.isEmpty())) {
            screenName += ": " + subscreen ;
        }

        // The screen name is set on each tracker before the AppViewBuilder hit is sent, because
        // the hit takes its screen from the tracker. The name stays set for that tracker's later
        // hits.
        TrackerWrapper appTrackerWrapper = (TrackerWrapper) getTracker(context, TrackerName.APP);
        if (appTrackerWrapper != null) {
            appTrackerWrapper.tracker.setScreenName(screenName);
            appTrackerWrapper.tracker.send(new HitBuilders.AppViewBuilder().build());
        }
        TrackerWrapper promoterTrackerWrapper = (TrackerWrapper) getTracker(context, TrackerName.PROMOTER);
        if (promoterTrackerWrapper != null) {
            promoterTrackerWrapper.tracker.setScreenName(screenName);
            promoterTrackerWrapper.tracker.send(new HitBuilders.AppViewBuilder().build());
        }
        // Cast to AggregateTracker because that is the type createAggregateTracker stores under
        // AGGREGATE.
        AggregateTracker aggregateTrackerWrapper = (AggregateTracker) getTracker(context, TrackerName.AGGREGATE);
        if (aggregateTrackerWrapper != null) {
            aggregateTrackerWrapper.tracker.setScreenName(screenName);
            aggregateTrackerWrapper.tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * The shorter overloads fill in a null label and a value of 0 before reaching the full
     * version.
     */
    public static void trackEvent(final Context context, final String category, final String action) {
        AnalyticsManagerVersion4.trackEvent(context, category, action, null);
    }

    public static void trackEvent(final Context context, final String category, final String action, final String label) {
        trackEvent(context, category, action, label, 0);
    }

    public static void trackEvent(final Context context, final String category,
                                  final String action, final String label, final long value) {
        // The same event is built separately for each tracker present. A missing promoter tracker,
        // as when the app is not in FEST_PROMOTER mode, is skipped.
        TrackerWrapper appTrackerWrapper = (TrackerWrapper) getTracker(context, TrackerName.APP);
        if (appTrackerWrapper != null) {
            appTrackerWrapper.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        }
        TrackerWrapper promoterTrackerWrapper = (TrackerWrapper) getTracker(context, TrackerName.PROMOTER);
        if (promoterTrackerWrapper != null) {
            promoterTrackerWrapper.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        }
        AggregateTracker aggregateTrackerWrapper = (AggregateTracker) getTracker(context, TrackerName.AGGREGATE);
        if (aggregateTrackerWrapper != null) {
            aggregateTrackerWrapper.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        }
    }

    /**
     * Tries to create a missing tracker before the lookup, but the result can still be null, for
     * example PROMOTER outside FEST_PROMOTER mode. That is why every caller checks for null.
     */
    private static synchronized BridaniaTracker getTracker(final Context context, final TrackerName trackerId) {

        if (!trackers.containsKey(trackerId)) {
            switch (trackerId) {
                case APP:
                    createAggregateTracker(context);
                    break;

                case PROMOTER:
                    createPromoterTracker(context);
                    break;

                case AGGREGATE:
                    createAggregateTracker(context);
                    break;

                default:
                    break;
            }
        }

        return trackers.get(trackerId);
    }

    public static void initAnalytics(Application app) {
        // Without a non-null, non-empty GA key no tracker is made here; getTracker can still make
        // promoter and aggregate trackers later.
        if (PreferencesFactory.getGlobalPreferences().getGAKey() != null && !PreferencesFactory.getGlobalPreferences().getGAKey().equals("")) {
            // The check keeps repeated calls from replacing an existing app tracker.
            if (!trackers.containsKey(TrackerName.APP)) {
                String gaKey = PreferencesFactory.getGlobalPreferences().getGAKey();

                TrackerWrapper appTrackerWrapper = new TrackerWrapper(GoogleAnalytics.getInstance(app).newTracker(gaKey));
                trackers.put(TrackerName.APP, appTrackerWrapper);
            }

            createPromoterTracker(app);
            createAggregateTracker(app);
        }

        try {
            Fabric.with(app, new Crashlytics());

        } catch (Exception e) {
        }
    }

    private static void createPromoterTracker(Context context) {
        // Only FEST_PROMOTER mode gets a promoter tracker, keyed by the promoter analytics key. In
        // other modes the map keeps no PROMOTER entry.
        if (PreferencesFactory.getGlobalPreferences().getAppMode() == GlobalPreferences.AppMode.FEST_PROMOTER && !trackers.containsKey(TrackerName.PROMOTER)) {
            String promoterGaKey = PreferencesFactory.getGlobalPreferences().getPromoterAnalyticsKey();

            TrackerWrapper promoterTrackerWrapper = new TrackerWrapper(GoogleAnalytics.getInstance(context).newTracker(promoterGaKey));
            trackers.put(TrackerName.PROMOTER, promoterTrackerWrapper);
        }
    }

    private static void createAggregateTracker(Context context) {
        // Created once; later calls find the entry and do nothing.
        if (!trackers.containsKey(TrackerName.AGGREGATE)) {

            AggregateTracker aggregateTrackerWrapper = new AggregateTracker(GoogleAnalytics.getInstance(context).newTracker("UA-44684853-16"));
            trackers.put(TrackerName.AGGREGATE, aggregateTrackerWrapper);
        }
    }
}
