/*
 * Reads a refresh link's list of kinds and its callback name from the query.
 */
package webservice;

import android.net.Uri;

/**
 * A page's request that the app refresh what it tells the page
 * ("mitenor-service://refresh?type=all|ezchannel|app|sso[,...]&callback=NAME"): the kinds, and the
 * page's function to call once done.
 */
public class ServiceInfo2 extends ServiceHandler {
    private final Uri uri;

    public ServiceInfo2(String url) {
        uri = Uri.parse(url);
    }

    public String[] getServiceTypes() {
        String types = uri.getQueryParameter("type");
        // A missing or empty type gives an empty array, and "app,sso" gives {"app", "sso"}.
        return types == null || types.isEmpty() ? new String[0] : types.split(",");
    }

    public String getCallback() {
        return uri.getQueryParameter("callback");
    }
}
