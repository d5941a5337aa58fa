/*
 * Callback through which an AnalyticsResult is delivered via onEvent.
 */
package com.teltetix.analytics;

public interface AnalyticsListener {
    void onEvent(AnalyticsResult analyticsResult);
}
