package common;

import android.content.Context;

/**
 * Stand-in for the advertising-id lookup of Google Play services, which this machine doesn't
 * have: it answers that there is no advertising id.
 */
public final class AdIdProvider {
    public interface Callback {
        void onAdvertisingId(String advertisingId);
    }

    private AdIdProvider() {
    }

    public static void fetch(Context context, Callback callback) {
        callback.onAdvertisingId(null);
    }
}
