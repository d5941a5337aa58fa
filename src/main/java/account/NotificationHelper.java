/*
 * Posts a log entry as a notification named after its type, with id 100 plus the type's ordinal,
 * so each type has its own id: the third type gets 102.
 */
package account;

import android.content.Context;

import app.support.NotificationConfig;
import logging.LogEntry;

/**
 * Shows developers' notifications, one per type.
 */
public final class NotificationHelper {
    private static final int FIRST_ID = 100;

    private NotificationHelper() {
    }

    public static void show(Context context, LogEntry entry, NotificationConfig.Type type) {
        NotificationConfig.post(context, type.name(), FIRST_ID + type.ordinal(), entry);
    }
}
