/*
 * Finishes a page link's service through a listener whose boolean result, returned unchanged, says
 * whether the link was taken.
 */
package webservice;

/**
 * A service that a page's link asks the app for: handle does it, then asks the listener to finish
 * it; the answer is whether the link was taken.
 */
public abstract class ServiceHandler {

    public interface ServiceResultListener {
        boolean onResult();
    }

    public boolean handle(ServiceResultListener listener) {
        return listener.onResult();
    }
}
