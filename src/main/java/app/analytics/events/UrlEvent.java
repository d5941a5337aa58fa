/*
 * TimedEvent that also records a URL, fixed at construction, and a user agent that stays null
 * until setUserAgent is called; subclasses supply the event name and version.
 */
package app.analytics.events;

import android.content.Context;

import com.teltetix.analytics.AnalyticsListener;
import com.teltetix.androidkit.mitenor.DeviceInfo;

public class UrlEvent extends TimedEvent {
    private String url;
    private String user_agent;

    public UrlEvent(AnalyticsListener listener, Context context, String appId, String appVersion, DeviceInfo deviceInfo, String eventName, String version, String url) {
        super(listener, context, appId, appVersion, deviceInfo, eventName, version);
        this.url = url;
    }

    /**
     * Returns the UrlEvent type, so call it before the TimedEvent setters, which return the base
     * type and end a UrlEvent chain.
     */
    public UrlEvent setUserAgent(String userAgent) {
        this.user_agent = userAgent;
        return this;
    }

    public UrlEvent(AnalyticsListener listener, Context context, DeviceInfo deviceInfo, String eventName, String version, String url) {
        super(listener, context, deviceInfo, eventName, version);
        this.url = url;
    }

}
