package setup;

import android.content.Context;

import trackers.DefaultTracker;
import tracking.AnalyticsTracker;

/**
 * Stand-in for the analytics library's tracker factory: its trackers write hits to the log.
 */
public final class TrackerFactory {
    private TrackerFactory() {
    }

    public static AnalyticsTracker create(Context context, String trackingId, TrackerConfig config) {
        return new DefaultTracker(trackingId);
    }
}
