/*
 * Covers the channel screen, whose page links use an ezchannel scheme that the app handles in its
 * WebViewClient. Robolectric's web view follows no link, so the test passes links to that client
 * by hand. It also plays the browser, fetching the channel server's sign-in redirect itself. The
 * first test shows that the order matters: an add with no kept token opens sign-in, and after
 * sign-in the same link adds the movie and sign-out clears the token. The second test shows that a
 * link given in the intent is loaded directly.
 */
package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.work;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltetix.iezvu.url.event.ezchannel.EZChannelLogin;
import com.teltetix.iezvu.url.event.ezchannel.EZChannelLoginAddDialog;
import com.teltetix.mitenor.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testing.StandIn;

@RunWith(RobolectricTestRunner.class)
public class EZChannelActivityTest {

    /**
     * A link of the channel's page, tapped (Robolectric's web view follows none).
     */
    private static boolean tap(WebView page, String link) {
        // A tap is passed to the activity's WebViewClient. The boolean is true when the client
        // took the link itself instead of letting the page load it.
        WebViewClient client = shadowOf(page).getWebViewClient();
        return client.shouldOverrideUrlLoading(page, link);
    }

    @Test
    public void theChannelButtonOpensTheChannelWhoseLinksSignInAddAMovieAndSignOut() throws Exception {
        int port = StandIn.freePort();
        try (StandIn server = StandIn.makerServer(port)) {
            String base = "http://127.0.0.1:" + port;
            Context context = RuntimeEnvironment.getApplication();
            // channel_base_url is written before the start screen is built, so the channel page is
            // base + /ez/channel.
            context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).edit().putString("channel_base_url", base).commit();
            ModeSelectionActivity start = Robolectric.buildActivity(ModeSelectionActivity.class).setup().get();
            // The button only starts EZChannelActivity, so the test builds that activity from the
            // intent the button started.
            start.findViewById(R.id.ezchannel_activity_button).performClick();
            EZChannelActivity channel = Robolectric.buildActivity(EZChannelActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
            WebView page = channel.findViewById(R.id.webview);
            assertEquals(base + "/ez/channel", shadowOf(page).getLastLoadedUrl());

            // Without a token, an add asks for the channel server's sign-in first.
            tap(page, "ezchannel://app.example/add?name=Holiday&url=http%3A%2F%2Fvideo.example%2Fholiday.mp4&source_from=web&source_type=video");
            // The add link carries the movie's name, its address percent-encoded, and its source.
            // With no token kept, the app opens the sign-in dialog instead, and 500 ms lets the
            // dialog fragment attach.
            work(500);
            // The dialog fragment is tagged with its class's toString(). Its sign-in web view is
            // the last child of R.id.ezchannel_root.
            android.app.DialogFragment first = (android.app.DialogFragment) channel.getFragmentManager().findFragmentByTag(EZChannelLoginAddDialog.class.toString());
            android.view.ViewGroup signInFirst = first.getView().findViewById(R.id.ezchannel_root);
            assertTrue(shadowOf((WebView) signInFirst.getChildAt(signInFirst.getChildCount() - 1)).getLastLoadedUrl().startsWith(base + "/ez/auth/login/redirect?"));
            // The dialog is dismissed before the test signs in by itself, so its web view plays no
            // further part.
            first.dismiss();

            // Sign in: the server sends the page to the app's link with a new token.
            HttpURLConnection signIn = (HttpURLConnection) new URL(base + "/ez/auth/login/redirect?login_redirect_url=ezchannel%3A%2F%2Fapp.example%2Flogin").openConnection();
            // Redirects are not followed, because the test needs the Location header as text. That
            // header is the ezchannel link the page would be sent to.
            signIn.setInstanceFollowRedirects(false);
            String link = signIn.getHeaderField("Location");
            assertTrue(tap(page, link));
            String token = EZChannelLogin.getToken(context);
            assertTrue(link.endsWith("token=" + token));
            // The app then reports the new token to the channel server. The log wait pumps the
            // looper 50 ms at a time until that call shows.
            server.waitForLog("/ez/api/login?token=" + token, () -> work(50));

            // The same add link as before now carries a kept token, so it reaches the server's
            // movie create call instead of sign-in.
            tap(page, "ezchannel://app.example/add?name=Holiday&url=http%3A%2F%2Fvideo.example%2Fholiday.mp4&source_from=web&source_type=video");
            server.waitForLog("/ez/channel/movie/create", () -> work(50));
            // The toast is polled for at most 50 rounds of 100 ms, about 5 seconds. Its text is
            // built from the link's name parameter, Holiday.
            for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
                work(100);
            }
            assertEquals("Successfully added Holiday to Channel", ShadowToast.getTextOfLatestToast());

            tap(page, "ezchannel://app.example/logout");
            // The token is already an empty string when the tap returns. The server still logs the
            // sign-out with the old token, so the app held that token for the call.
            assertEquals("", EZChannelLogin.getToken(context));
            server.waitForLog("/ez/api/logout?token=" + token, () -> work(50));
        }
    }

    @Test
    public void aPushMessagesChannelLinkOpensThatLink() {
        // No server is started because Robolectric's web view fetches nothing. Only the address
        // handed to the web view is compared.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EZChannelActivity.class)
                .putExtra(EZChannelActivity.LINK_KEY, "http://channel.example/ez/channel/movie/42");
        EZChannelActivity channel = Robolectric.buildActivity(EZChannelActivity.class, intent).setup().get();
        assertEquals("http://channel.example/ez/channel/movie/42", shadowOf((WebView) channel.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
