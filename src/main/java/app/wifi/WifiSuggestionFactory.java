/*
 * Returns a new, empty WifiNetworkSuggestion.Builder on each call; callers configure and build the
 * suggestion themselves.
 */
package app.wifi;

import android.net.wifi.WifiNetworkSuggestion;

public abstract class WifiSuggestionFactory {
    public static WifiNetworkSuggestion.Builder createBuilder() {
        return new WifiNetworkSuggestion.Builder();
    }
}
