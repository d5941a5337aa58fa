/*
 * Measures device use and sends each measurement as one GaTracker event: seconds of display
 * between the start and stop calls, and one media's MIME type, result and duration between begin
 * and commit. Subclasses call these around their own commands, and disconnect closes any open
 * display period.
 */
package com.teltetix.androidkit.mitenor;

import android.content.Context;
import android.os.SystemClock;

import analytics.GaTracker;

/**
 * Base of the APIs whose use is reported to analytics: how long the phone displayed on the device,
 * and each media that it played there, with its result.
 */
public abstract class TrackableApi implements Api {
    private final ApiBuilder builder;
    /**
     * -1 means no display period is open; repeated starts keep the first timestamp.
     */
    private long displayStart = -1;
    private String mediaMimeType;
    private String mediaResult = "0";
    private int mediaDuration;

    protected TrackableApi(ApiBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
        stopTrackingWifiDisplay();
    }

    private String deviceName() {
        return builder.getDevice() == null ? "" : builder.getDevice().getName();
    }

    protected void startTrackingWifiDisplay() {
        if (displayStart < 0) {
            displayStart = SystemClock.elapsedRealtime();
        }
    }

    protected void stopTrackingWifiDisplay() {
        if (displayStart >= 0) {
            // Whole seconds, rounded down: 2,999 ms since the start reports "2".
            long seconds = (SystemClock.elapsedRealtime() - displayStart) / 1000;
            displayStart = -1;
            GaTracker.sendEvent("wifi_display", deviceName(), String.valueOf(seconds));
        }
    }

    protected void beginMediaUsageTracking(Context context, String url, String title, String mimeType) {
        mediaMimeType = mimeType;
        mediaResult = "0";
        mediaDuration = 0;
    }

    protected void setMediaUsageResultCode(String resultCode, int errorType) {
        // For example "500" and 3 give "500/3"; the default "0" has no slash.
        mediaResult = resultCode + "/" + errorType;
    }

    protected void setMediaUsageDuration(int duration) {
        mediaDuration = duration;
    }

    protected void commitMediaUsageTracking() {
        // mediaMimeType doubles as the open flag and is cleared after sending, so a second commit,
        // such as stop after the poller already saw the end, sends nothing.
        if (mediaMimeType != null) {
            GaTracker.sendEvent("media_usage", mediaMimeType, mediaResult + " " + mediaDuration + "s");
            mediaMimeType = null;
        }
    }
}
