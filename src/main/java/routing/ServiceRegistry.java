/*
 * Matches links to the one service it knows. canHandle accepts a service URL whose host is
 * "refresh", and getHandler makes that service's handler.
 */
package routing;

import android.net.Uri;

import webservice.ServiceHandler;
import webservice.ServiceInfo2;
import webservice.ServiceUrlHelper;

/**
 * The services that pages' links name and the handler of each: "refresh" (ServiceInfo2).
 */
public abstract class ServiceRegistry {

    public static boolean canHandle(String url) {
        return ServiceUrlHelper.isServiceUrl(url) && "refresh".equals(Uri.parse(url).getHost());
    }

    /**
     * Makes the handler for any URL without checking it, so callers check canHandle first.
     */
    public static ServiceHandler getHandler(String url) {
        return new ServiceInfo2(url);
    }
}
