/*
 * Holds the fields of one event record. The listener, context and device info are marked
 * transient, so field-based serializers leave them out and only the four strings are data. Their
 * snake_case field names are the keys such a serializer writes.
 */
package com.teltetix.analytics;

import android.content.Context;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import app.util.VersionUtils;

/**
 * One analytics event of the app on a device: the app and its version, the device, the event's
 * name and its schema version, for the listener that takes it.
 */
public class AnalyticsResult {
    private final transient AnalyticsListener listener;
    private final transient Context context;
    private final transient DeviceInfo deviceInfo;
    private final String app_id;
    private final String app_version;
    private final String event;
    private final String version;

    public AnalyticsResult(AnalyticsListener listener, Context context, String appId, String appVersion, DeviceInfo deviceInfo, String eventName, String version) {
        this.listener = listener;
        this.context = context;
        this.app_id = appId;
        this.app_version = appVersion;
        this.deviceInfo = deviceInfo;
        this.event = eventName;
        this.version = version;
    }

    /**
     * The app is this one: its package and version.
     */
    public AnalyticsResult(AnalyticsListener listener, Context context, DeviceInfo deviceInfo, String eventName, String version) {
        // The app id is the package name, and the version is "" where the package manager does not
        // know it.
        this(listener, context, context.getPackageName(), VersionUtils.getVersionName(context), deviceInfo, eventName, version);
    }
}
