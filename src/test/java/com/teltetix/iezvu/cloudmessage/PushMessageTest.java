/*
 * Checks that a push message, sent as the RECEIVE broadcast to the app's own package, becomes a
 * notification with the message's title and body. It also checks that the notification's tap
 * intent reaches the right screen for each action type. push() sends one message, waits for its
 * notification and returns what a tap would start. The test then follows a channel link and a web
 * page.
 */
package com.teltetix.iezvu.cloudmessage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.work;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.teltetix.iezvu.activity.EZChannelActivity;
import com.teltetix.iezvu.activity.NotificationWebActivity;
import com.teltetix.mitenor.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Services;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * A push message as Google's push service hands it to the app, and the notification that it
     * becomes; the intent that its tap starts.
     */
    private static Intent push(String type, String link) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // type and link go into the JSON unescaped, so they must contain no double quotes or
        // backslashes.
        String aps = "{\"alert\": {\"title\": \"New movie\", \"body\": \"Holiday is on\", \"action\": {\"type\": \"" + type + "\", \"data\": \"" + link + "\"}}}";
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("aps", aps));
        work(100);
        Services.deliver();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int shown = shadowOf(notifications).getAllNotifications().size();
        // Polls at most 50 times 100 ms, five seconds, for the count to grow past the one taken
        // after delivery. If it never grows, the newest earlier notification is the one checked.
        for (int i = 0; i < 50 && shadowOf(notifications).getAllNotifications().size() == shown; i++) {
            work(100);
        }
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        Notification notification = all.get(all.size() - 1);
        assertEquals("New movie", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Holiday is on", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent gives the intent held by the PendingIntent, that is, what a tap would
        // start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aPushMessageBecomesANotificationWhoseTapOpensItsChannelLinkOrItsPage() throws Exception {
        Intent channel = push("ezchannel#link", "http://channel.example/ez/channel/movie/42");
        assertEquals(EZChannelActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("http://channel.example/ez/channel/movie/42", channel.getStringExtra(EZChannelActivity.LINK_KEY));

        Intent page = push("link", "http://news.example/holiday.html");
        // The "link" type's intent is opened, and its web view must have been given exactly the
        // link.
        NotificationWebActivity shown = Robolectric.buildActivity(NotificationWebActivity.class, page).setup().get();
        assertEquals("http://news.example/holiday.html", shadowOf((WebView) shown.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
