/*
 * Sends sign-in and sign-out notices for a token to the channel server as a request, without
 * reading any reply.
 */
package api;

import android.app.Activity;
import android.net.Uri;

import account.MiteNorUrls;
import device.HttpRequestTask;

/**
 * The channel server's account calls: the app tells it that it signed in with a token, or that
 * it signs out of it.
 */
public class EZChannelApi {

    public void login(Activity activity, String token) {
        call(activity, "login", token);
    }

    public void logout(Activity activity, String token) {
        call(activity, "logout", token);
    }

    private void call(Activity activity, String action, String token) {
        // The token is URL-encoded, and a null token is sent empty, as token=.
        String url = MiteNorUrls.getChannelUrl(activity) + "/ez/api/" + action + "?token=" + Uri.encode(token == null ? "" : token);
        new HttpRequestTask().execute(url);
    }
}
