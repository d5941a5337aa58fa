/*
 * Tells service links apart by their prefix; null is never a service link.
 */
package webservice;

/**
 * The links by which a page asks the app for a service: "mitenor-service://ACTION?name=value".
 */
public abstract class ServiceUrlHelper {
    public static final String SCHEME = "mitenor-service://";

    public static boolean isServiceUrl(String url) {
        return url != null && url.startsWith(SCHEME);
    }
}
