package info.syrinor.julien.armandradioofficiel;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton. initialize must run exactly once before getInstance, and trackers are
 * cached per target.
 */
public final class AnalyticsTracker  {
    public static enum TrackerTarget {
        // Only one tracker
        APP // The App Tracker
    }

    private final Map<TrackerTarget, Tracker> trackers = new HashMap<TrackerTarget, Tracker>();
    private final Context appContext;

    private static AnalyticsTracker instance;

    private AnalyticsTracker(final Context context) {
        // Keeps the application context so the singleton does not hold a reference to an activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Initializes the analytics tracker with a context for subsequent calls to
     * get.
     *
     * This MUST be called, and should be called a soon as possible to start
     * tracking.
     *
     * Should only be called once with a context, or an exception will be thrown.
     *
     * @param context The context to initialize with.
     */
    public static synchronized void initialize(final Context context) {
        if (instance != null) {
            throw new IllegalStateException(
                    "Extra call to initialize analytics trackers");
        }

        instance = new AnalyticsTracker(context);
    }

    /**
     * Gets the singleton instance of the AnalyticsTracker.
     *
     * initialize(context) must have been called prior to this or an exception
     * will be thrown.
     *
     * @return The singleton instance of the analytics tracker.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return instance;
    }

    /**
     * Get the tracker with the given tracker target.
     *
     * Trackers are lazy initialized when requested.
     *
     * @param target A valid tracker target.
     * @return The requested tracker.
     */
    public synchronized Tracker getTracker(final TrackerTarget target) {
        // A tracker is built once per target; later calls return the same instance, so settings
        // such as advertising ID collection persist across calls.
        if (!trackers.containsKey(target)) {
            Tracker tracker;
            switch (target) {
                case APP:
                    tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.app_tracker);
                    tracker.enableAutoActivityTracking(true);
                    trackers.put(target, tracker);
                    break;
                // Only reachable if a new target is added to the enum without a case here.
                default:
                    throw new IllegalArgumentException("Unhandled analytics target "
                            + target);
            }
        }
        return trackers.get(target);
    }
}
