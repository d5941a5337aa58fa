/*
 * Returns a URL for a device, given the context and the current URL.
 */
package app.plugin;

import android.content.Context;

import com.teltetix.androidkit.mitenor.DeviceInfo;

public interface WebUrlInterface {
    public String getUrl(Context context, DeviceInfo deviceInfo, String currentUrl);
}
