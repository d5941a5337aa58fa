/*
 * Process-wide analytics switch, on by default; volatile makes a change visible to other threads.
 */
package com.teltetix.analytics;

public abstract class AnalyticsConfig {
    private static volatile boolean enabled = true;

    public static boolean getEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean newEnabled) {
        enabled = newEnabled;
    }
}
