/*
 * Starts HelpActivity2 directly with the key and msg extras that an advert message carries, then
 * follows whatever it launches. The first test walks the help link from the launcher intent,
 * through ModeSelectionActivity, into the hub's web view, and checks that the URL arrives
 * unchanged. The second test shows that an unexpected key starts nothing, while the activity still
 * finishes.
 */
package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.teltetix.mitenor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The external help entry: an advert message with the right key reopens the app's launcher with
 * the maker's help page for this phone, which the hub shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivity2Test {

    private static HelpActivity2 start(String key, String msg) {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing listens on this base URL. The help URL is only built and compared, and
        // Robolectric's web view loads nothing.
        context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).edit().putString("server_base_url", "http://127.0.0.1:9").commit();
        Intent intent = new Intent(context, HelpActivity2.class).putExtra("key", key).putExtra("msg", msg);
        // The activity is only created: by then it has already started the launcher and finished,
        // so no later lifecycle step is needed.
        return Robolectric.buildActivity(HelpActivity2.class, intent).create().get();
    }

    @Test
    public void anAdvertOpensTheLauncherWithTheHelpPage() {
        // msg is a JSON array of two messages. Only the "ad" entry's own msg, JSON text escaped
        // inside a string, supplies campaign=spring to the URL.
        HelpActivity2 activity = start("98811783", "[{\"type\":\"news\",\"msg\":\"{}\"},{\"type\":\"ad\",\"msg\":\"{\\\"campaign\\\":\\\"spring\\\"}\"}]");
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModeSelectionActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals(1, launched.getIntExtra("com.teltetix.iezvu.mode_selection", -1));
        // The page arrives as an Intent parcelled under "web shared bundle", and its EXTRA_TEXT is
        // the URL.
        String url = ((Intent) launched.getParcelableExtra("web shared bundle")).getStringExtra(Intent.EXTRA_TEXT);
        // Passing url as the message makes a failure print the URL that was built.
        assertTrue(url, url.startsWith("http://127.0.0.1:9/web/help.php?") && url.contains("campaign=spring") && url.contains("os_type=android"));
        assertTrue(activity.isFinishing());
        // The launcher hands the page on to the hub, which shows it in its web viewer.
        ModeSelectionActivity launcher = Robolectric.buildActivity(ModeSelectionActivity.class, launched).setup().get();
        Intent hub = shadowOf(launcher).getNextStartedActivity();
        assertEquals(IEzVuActivity.class.getName(), hub.getComponent().getClassName());
        IEzVuActivity shown = Robolectric.buildActivity(IEzVuActivity.class, hub).setup().get();
        // The hub shows the page in R.id.web_view, and it is the same string the advert produced.
        assertEquals(url, shadowOf((WebView) shown.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void aWrongKeyOpensNothing() {
        // The msg again holds an ad entry, so only the key differs from the first test.
        HelpActivity2 activity = start("12345678", "[{\"type\":\"ad\",\"msg\":\"{}\"}]");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
