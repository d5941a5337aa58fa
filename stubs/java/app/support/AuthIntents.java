package app.support;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import app.webbridge.JsBridge;
import network.ApiClient;

/**
 * Stand-in for the WeChat and Google sign-in helpers (sign-in services, not rebuilt): a WeChat
 * sign-in answers the page with nothing, a code can't be exchanged for a token, and the Google
 * sign-in's answers come back to the calling screen as intents with the given action.
 */
public final class AuthIntents {
    private AuthIntents() {
    }

    public static void startLogin(Activity activity, JsBridge.JsResponder responder) {
        responder.sendNull();
    }

    public static PendingIntent createCompleteIntent(Context context, Class<?> target, String action) {
        return intent(context, target, action, 1);
    }

    public static PendingIntent createCancelIntent(Context context, Class<?> target, String action) {
        return intent(context, target, action, 2);
    }

    private static PendingIntent intent(Context context, Class<?> target, String action, int requestCode) {
        Intent intent = new Intent(context, target).setAction(action).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public static void requestAccessToken(String code, ApiClient.ApiCallback callback) {
        callback.onComplete(new IOException("WeChat sign-in is not available in this build"), null, null);
    }
}
