package trackers;

import hits.EventHitBuilder;
import hits.ScreenViewHitBuilder;
import tracking.AnalyticsTracker;

/**
 * Stand-in for the analytics library's tracker for one tracking id.
 */
public class DefaultTracker implements AnalyticsTracker {
    private final Properties properties;

    public DefaultTracker(String trackingId) {
        properties = new Properties(trackingId);
    }

    public Properties getProperties() {
        return properties;
    }

    @Override
    public EventHitBuilder newEventBuilder() {
        return new EventHitBuilder();
    }

    @Override
    public ScreenViewHitBuilder newScreenViewBuilder() {
        return new ScreenViewHitBuilder();
    }

    public static class Properties {
        private final String trackingId;

        Properties(String trackingId) {
            this.trackingId = trackingId;
        }

        public String getTrackingId() {
            return trackingId;
        }
    }
}
