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

    private static final String CHANNEL_ID = "debug_history";

    public static void sendNotification(Context context, NotificationOption option, LogEntry entry) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(option.name())
                .setContentText(entry.toString());
        manager.notify(option.ordinal(), builder.build());
    }
}
