package com.teltetix.iezvu.cloudmessage;

import android.content.Context;

/**
 * Stand-in for the app's Firebase Cloud Messaging wrapper: Firebase and Google Play services
 * can't be had here, so this machine never gets a push token. It answers that Play services are
 * missing and that no token is stored, so the start screen skips registration as it does on a
 * phone without them.
 */
public class FcmUtility {
    private final Context context;

    public FcmUtility(Context context) {
        this.context = context;
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return false;
    }

    /**
     * The token that registration stored, or null before any.
     */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences("fcm", Context.MODE_PRIVATE).getString("registration_id", null);
    }

    public static String getToken(Context context) {
        return getRegistrationId(context);
    }

    /**
     * Registration needs Firebase, which is not here: it leaves no token.
     */
    public void register() {
    }
}
