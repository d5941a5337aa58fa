/*
 * Posts debug notifications on one low-importance channel. sendNotification turns an option into a
 * title and an id, and post builds and shows the notification, creating the channel first on
 * Android 8 and later. Because the id is the option's ordinal, each option keeps a single
 * notification that newer entries replace.
 */
package app.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import logging.LogEntry;

/**
 * Debug notifications: each option is a topic of the debug history, shown under its own id.
 */
public abstract class NotificationConfig {

    public enum NotificationOption {
        NOTIFICATION_TOKEN_INFO,
        NOTIFICATION_AUTO_CONNECT,
        NOTIFICATION_BT_AUDIO,
        NOTIFICATION_DEVICE_CAPABILITY,
        NOTIFICATION_MITENOR_CONNECTIVITY
    }

    /**
     * Topics that developers turn on.
     */
    public enum Type {
        NOTIFICATION_AIUR_DEVELOP_OPTION
    }

    private static final String CHANNEL_ID = "debug_history";

    public static void sendNotification(Context context, NotificationOption option, LogEntry entry) {
        // The id is the enum ordinal, so NOTIFICATION_BT_AUDIO is id 2; reordering the constants
        // moves entries between ids.
        post(context, option.name(), option.ordinal(), entry);
    }

    /**
     * Shows an entry under a title; a later entry with the same id replaces it.
     */
    public static void post(Context context, String title, int id, LogEntry entry) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again leaves it in place, so this runs on every post;
            // the channel id also serves as its visible name.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(entry.toString());
        manager.notify(id, builder.build());
    }
}
