package app.support;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Facebook sign-in (a sign-in service, not rebuilt): no one is signed in, and a
 * sign-in gets no answer.
 */
public final class FacebookAuth {
    private FacebookAuth() {
    }

    public static Map<String, String> getUserInfo() {
        return null;
    }

    public static void login(Activity activity) {
        Log.i("FacebookAuth", "Facebook sign-in is not available in this build");
    }

    public static void logout() {
    }
}
