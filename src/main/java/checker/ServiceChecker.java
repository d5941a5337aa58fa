/*
 * Reports the check result through a callback, on the caller's thread and before returning.
 */
package checker;

import android.content.Context;

/**
 * Whether this phone can mirror its screen over the cable: the system's screen capture service
 * records the screen for the mirror service.
 */
public class ServiceChecker {
    public interface Callback {
        void onSuccess();

        void onFailure();
    }

    public static void check(Context context, Callback callback) {
        // Only the presence of the media projection service is tested; no capture is tried.
        if (context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) != null) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }
}
