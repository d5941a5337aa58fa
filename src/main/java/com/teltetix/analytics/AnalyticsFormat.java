/*
 * Holds the shared ISO 8601 timestamp formatter used in analytics maps.
 */
package com.teltetix.analytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class AnalyticsFormat {
    private final String type;
    private final String schema_version;

    private static final TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");
    public static final DateFormat ISO_8601_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");

    static {
        // Forcing UTC makes the literal Z suffix true; without it the device time zone would be
        // printed under a Z label.
        ISO_8601_DATE_TIME_FORMAT.setTimeZone(UTC_TIME_ZONE);
    }

    AnalyticsFormat(String type, String schema_version) {
        this.type = type;
        this.schema_version = schema_version;
    }
}
