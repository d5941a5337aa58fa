package tracking;

import hits.EventHitBuilder;
import hits.ScreenViewHitBuilder;

/**
 * Stand-in for the analytics library's tracker: hits are written to the log, not sent.
 */
public interface AnalyticsTracker {
    EventHitBuilder newEventBuilder();

    ScreenViewHitBuilder newScreenViewBuilder();
}
