/*
 * Base for analytics events that carry a device's details plus common fields. The create factory
 * picks the concrete subclass from the runtime type of the DeviceInfo. toMap turns the shared
 * fields into a string map with a fresh UTC timestamp. Subclasses pass their own type, schema
 * version and device type to the constructor.
 */
package com.teltetix.analytics;

import android.content.Context;

import analyticsevents.AirPlayAnalyticsEvent;
import analyticsevents.AndroidRxAnalyticsEvent;
import analyticsevents.DlnaAnalyticsEvent;
import analyticsevents.GoogleCastAnalyticsEvent;
import analyticsevents.PigeonAnalyticsEvent;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.mitenor.imp.dlna.DlnaDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.googlecast.GoogleCastDeviceInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class AnalyticsEvent {
    private Context context;
    private DeviceInfo deviceInfo;
    private String appId;
    private String type;
    private String schemaVersion;
    private String deviceType;

    protected AnalyticsEvent(Context context, DeviceInfo deviceInfo, String appId, String type, String schemaVersion, String deviceType) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.appId = appId;
        this.type = type;
        this.schemaVersion = schemaVersion;
        this.deviceType = deviceType;
    }

    /**
     * Checks run in order and the first matching type wins; a null or unmatched DeviceInfo yields
     * null, so callers must handle a missing event.
     */
    public static AnalyticsEvent create(Context context, DeviceInfo deviceInfo, String appId) {
        if (deviceInfo instanceof PigeonDeviceInfo) {
            return new PigeonAnalyticsEvent(context, (PigeonDeviceInfo)deviceInfo, appId);
        } else if (deviceInfo instanceof AirPlayDeviceInfo) {
            return new AirPlayAnalyticsEvent(context, (AirPlayDeviceInfo)deviceInfo, appId);
        } else if (deviceInfo instanceof AndroidRxInfo) {
            return new AndroidRxAnalyticsEvent(context, (AndroidRxInfo) deviceInfo, appId);
        } else if (deviceInfo instanceof GoogleCastDeviceInfo) {
            return new GoogleCastAnalyticsEvent(context, (GoogleCastDeviceInfo) deviceInfo, appId);
        } else if (deviceInfo instanceof DlnaDeviceInfo) {
            return new DlnaAnalyticsEvent(context, (DlnaDeviceInfo) deviceInfo, appId);
        }
        return null;
    }

    private String getPackageName() {
        // Requires a non-null context, otherwise toMap throws.
        return context.getPackageName();
    }

    protected DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    /**
     * Each call builds a new map, so the timestamp reflects when toMap is called, not when the
     * event was created; null fields are stored as null values.
     */
    public Map toMap() {
        Map map = new HashMap<String, String>();
        map.put("type", type);
        map.put("schema_version", schemaVersion);
        map.put("app_id", appId);
        map.put("package_id", getPackageName());
        map.put("device_type", deviceType);
        // Minute precision in UTC, formatted by the shared formatter in AnalyticsFormat.
        map.put("timestamp", AnalyticsFormat.ISO_8601_DATE_TIME_FORMAT.format(new Date()));
        return map;
    }

}
