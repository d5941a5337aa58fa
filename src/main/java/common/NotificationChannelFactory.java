/*
 * Wraps the NotificationChannel constructor; the channel takes effect only once it is registered
 * with NotificationManager.
 */
package common;

import android.app.NotificationChannel;

/**
 * Makes the notification channels of the app's services (Android 8 and later).
 */
public final class NotificationChannelFactory {
    private NotificationChannelFactory() {
    }

    /**
     * NotificationChannel exists only from API 26, so this must not be reached on older systems.
     */
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
