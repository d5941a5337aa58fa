/*
 * Handles incoming GCM intents on the IntentService worker thread and turns regular messages into
 * status-bar notifications. AlertPayload parses the "aps" extra as JSON holding an alert object
 * with a title, a body and an action. The action decides which activity, if any, a tap on the
 * notification opens. One static atomic counter supplies both the notification ids and the
 * PendingIntent request codes, so each value is unique within the process. After each intent is
 * handled, the wake lock held by the broadcast receiver is released.
 */
package com.teltetix.iezvu.cloudmessage;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

import com.teltetix.mitenor.R;
import com.teltetix.iezvu.activity.EZChannelActivity;
import com.teltetix.iezvu.activity.NotificationWebActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    /**
     * The counter is static and therefore shared by every instance of the service in the process;
     * it starts at 0, so the first id handed out is 1.
     */
    private static final AtomicInteger notificationIdCounter = new AtomicInteger(0);

    private NotificationManager notificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    public static int nextNotificationId() {
        // incrementAndGet is atomic, so concurrent callers never receive the same value.
        return notificationIdCounter.incrementAndGet();
    }

    /**
     * Fields start at empty title, empty body and no tap intent. Parsing sets them in order and
     * stops at the first missing or malformed key, so a payload whose body key is missing keeps
     * its title but shows an empty body.
     */
    private class AlertPayload {
        private String title = "";
        private String body = "";
        private PendingIntent contentIntent = null;
        public AlertPayload(String payload) {
            // A missing "aps" extra arrives here as null and leaves all the defaults in place.
            if (payload == null)
                return;
            try {
                JSONObject jsonObject = new JSONObject(payload);
                JSONObject jsonAlert = jsonObject.getJSONObject("alert");
                this.title = jsonAlert.getString("title");
                this.body = jsonAlert.getString("body");
                // The action is read last, so a missing "action" key throws only after title and
                // body are stored, leaving just contentIntent null.
                parseAction(jsonAlert.getJSONObject("action"));
            }  catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getTitle() { return this.title; }
        public String getBody() { return this.body; }
        public PendingIntent getContentIntent() { return this.contentIntent; }

        private void parseAction(JSONObject jsonAction) {
            try {
                // Type matching ignores case, so "Link" or "LINK" also qualify; a missing "type"
                // or "data" key throws and is caught below, leaving no tap intent.
                if ((jsonAction.getString("type").compareToIgnoreCase("link") == 0) && (!jsonAction.getString("data").isEmpty())) {
                    Uri uri = Uri.parse(jsonAction.getString("data"));
                    // A URI without a scheme makes getScheme() return null and is opened in the web view.
                    if (uri.getScheme() != null && uri.getScheme().toLowerCase().startsWith("mailto")) {
                        // The scheme is lowercased before the check, so data such as "MAILTO:..."
                        // is handed to the system's mail handler through ACTION_VIEW instead of
                        // the web view.
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Each intent gets its own request code, so a newer notification's
                        // intent does not cancel the tap target of older notifications.
                        contentIntent = PendingIntent.getActivity(GcmIntentService.this, nextNotificationId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    } else {
                        // The web activity receives the original data string as an extra, not the
                        // parsed Uri.
                        Intent intent = new Intent(GcmIntentService.this, NotificationWebActivity.class);
                        intent.putExtra("actions.mitenor.notification.intent,data", jsonAction.getString("data"));
                        contentIntent = PendingIntent.getActivity(GcmIntentService.this, nextNotificationId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    }
                } else if ((jsonAction.getString("type").compareToIgnoreCase("ezchannel#link") == 0) && (!jsonAction.getString("data").isEmpty())) {
                    // Any type other than the two handled here leaves contentIntent null, so the
                    // notification gets no tap target.
                    Intent intent = new Intent(GcmIntentService.this, EZChannelActivity.class);
                    intent.putExtra("ezchannel.notify.intent.data.key", jsonAction.getString("data"));
                    contentIntent = PendingIntent.getActivity(GcmIntentService.this, nextNotificationId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // getMessageType distinguishes send errors, deleted-message notices and ordinary messages
        // in the GCM intent.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; only regular GCM messages are shown.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Ignored.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // Ignored.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Only ordinary messages reach this point; if "aps" is absent, a notification with
                // empty title and body is still shown.
                AlertPayload pl = new AlertPayload(extras.getString("aps"));
                showNotification(pl);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(AlertPayload pl) {
        notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The body is used both as the collapsed text and as the expanded big-text style, so long
        // bodies can be read in full when the notification is expanded.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(pl.getTitle())
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(pl.getBody()))
                        .setContentText(pl.getBody());

        // The tap target is attached only when the action produced one.
        if (pl.getContentIntent() != null) {
            mBuilder.setContentIntent(pl.getContentIntent());
        }

        // Each notification takes a new id, so a later message is added next to earlier ones
        // instead of replacing them.
        notificationManager.notify(GcmIntentService.nextNotificationId(), mBuilder.build());
    }

}
