/*
 * Sends a badge broadcast to each receiver the package manager resolves for an intent. sendBadge
 * calls broadcastToReceivers, which uses queryReceivers to find targets, sends one package-scoped
 * copy of the intent per receiver, and throws ShortcutBadgeException when none resolve.
 */
package app.badge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import me.leolin.shortcutbadger.ShortcutBadgeException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class BadgeUtils {

    /**
     * Returns an empty list in place of a null query result, so callers can check its size without
     * a null test.
     */
    public static List queryReceivers(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List resolveInfoList = packageManager.queryBroadcastReceivers(intent, 0);
        return resolveInfoList != null ? resolveInfoList : Collections.EMPTY_LIST;
    }

    public static void sendBadge(Context context, Intent intent) throws ShortcutBadgeException {
        // On Android O and later, try the badge update action first and fall back to the original intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Works on a copy, so changing the action leaves the caller's intent as it was for the
            // fallback send.
            Intent newIntent = new Intent(intent);
            newIntent.setAction("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE");
            try {
                broadcastToReceivers(context, newIntent);
                // Only an action with no matching receivers leads to the fallback; once any
                // receiver matches, the original intent is not sent.
                return;
            } catch (ShortcutBadgeException ignored) {
            }
        }

        broadcastToReceivers(context, intent);
    }

    public static void broadcastToReceivers(Context context, Intent intent) throws ShortcutBadgeException {
        List receivers = queryReceivers(context, intent);
        if (receivers.size() == 0) {
            throw new ShortcutBadgeException("unable to resolve intent: " + intent.toString());
        }

        ResolveInfo resolveInfo;
        Intent intent1;
        for (Iterator iterator = receivers.iterator(); iterator.hasNext(); ) {
            resolveInfo = (ResolveInfo) iterator.next();
            // A new copy for each receiver keeps one setPackage call from carrying over to the
            // next send. Null entries are skipped, so a list holding only nulls sends nothing and
            // throws nothing.
            intent1 = new Intent(intent);
            if (resolveInfo != null) {
                intent1.setPackage(resolveInfo.resolvePackageName);
                context.sendBroadcast(intent1);
            }
        }
    }

}
