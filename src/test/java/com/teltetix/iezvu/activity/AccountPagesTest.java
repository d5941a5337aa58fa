/*
 * Drives the account sign-in and sign-out pages under Robolectric against the maker server that
 * StandIn runs on a free local port. Robolectric's web view runs no script, so the test plays the
 * page itself. It makes the page's sign-in request over HTTP, then calls the activity's JavaScript
 * bridge with the handler name and JSON the page would send. After each page closes, the test
 * checks what SessionStore keeps. Sign-in must come first, because sign-out is checked by what it
 * removes.
 */
package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.work;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.teltetix.mitenor.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import account.SessionStore;
import app.webbridge.JsBridge;
import testing.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {

    /**
     * The account page's script (Robolectric's web view runs none): it tells the app through the
     * web bridge.
     */
    private static void pageTells(Activity activity, String handler, String data) {
        // The handler name selects what the app does, and data is the JSON text the page would
        // pass. The callback argument is left empty because the test reads no answer.
        WebView page = activity.findViewById(R.id.webview);
        ((JsBridge) shadowOf(page).getJavascriptInterface("JsBridgeDispatcher")).sendMessageFromJs(handler, data, "");
    }

    private static String loaded(Activity activity) {
        // Robolectric keeps nothing of the page except the URL last given to the web view. The
        // test uses that URL both to check the page's address and as its own request target.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void signingInOnTheAccountPageKeepsTheProfileAndTheSignOutPageClearsIt() throws Exception {
        // The port is picked first so that the server and the app's base URL agree on it.
        int port = StandIn.freePort();
        try (StandIn server = StandIn.makerServer(port)) {
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).edit()
                    .putString("server_base_url", "http://127.0.0.1:" + port).commit();
            AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
            assertEquals("http://127.0.0.1:" + port + "/cloud/ugc/auth/login", loaded(login));
            // The page signs Ann in on the server, which answers her token.
            HttpURLConnection signIn = (HttpURLConnection) new URL(loaded(login)).openConnection();
            // setDoOutput turns the request into a POST carrying the form body. The server answers
            // with JSON whose ugcToken field is the token for Ann.
            signIn.setDoOutput(true);
            try (OutputStream out = signIn.getOutputStream()) {
                out.write("user=Ann".getBytes());
            }
            // The whole response body is read as one JSON object; a reply without ugcToken throws
            // here.
            String token = new JSONObject(new String(signIn.getInputStream().readAllBytes())).getString("ugcToken");
            // The token goes back through the bridge exactly as the server issued it, so the user
            // info the app keeps afterwards can be Ann's.
            pageTells(login, "ssoOnUserSignIn", "{\"ugcToken\": \"" + token + "\", \"closeCurrentTab\": true}");
            // The activity finishes some time after the message, so the looper is pumped 50 ms at
            // a time. After at most 100 rounds, about 5 seconds, the result code is read anyway.
            for (int i = 0; i < 100 && !login.isFinishing(); i++) {
                work(50);
            }
            assertEquals(30001, shadowOf(login).getResultCode());
            // The username comes from the user info the app stored after the sign-in message.
            assertEquals("Ann", SessionStore.getUserInfo(context).getUsername());

            AccountLogoutActivity logout = Robolectric.buildActivity(AccountLogoutActivity.class).setup().get();
            // The sign-out page is built on the same base URL, with /cloud/ugc/auth/logout in
            // place of the login path.
            assertEquals("http://127.0.0.1:" + port + "/cloud/ugc/auth/logout", loaded(logout));
            pageTells(logout, "ssoOnUserSignOut", "{\"closeCurrentTab\": true}");
            // Sign-out finishes within the bridge call itself: these checks need no looper
            // pumping.
            assertTrue(logout.isFinishing());
            // Both pages close with the same result code.
            assertEquals(30001, shadowOf(logout).getResultCode());
            assertNull(SessionStore.getUserInfo(context));
            // The token is cleared to an empty string, not null, while the user info becomes null.
            assertEquals("", SessionStore.getUgcToken(context));
        }
    }
}
