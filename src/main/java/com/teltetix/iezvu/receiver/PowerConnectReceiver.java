/*
 * Reacts to power connect and disconnect broadcasts. On connect, if the wire is attached and USB
 * tethering is off, it prompts the user to turn tethering on. The prompt is a TetheringAlertWindow
 * when overlays are allowed or the device runs below Android 6. Otherwise it is a toast, plus a
 * notification that opens IEzVuActivity on versions below Android 8. On disconnect it calls
 * StandOutWindow.d for TetheringAlertWindow id 0.
 */
package com.teltetix.iezvu.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import common.base.util.TetheringUtils;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.service.TetheringAlertWindow;
import com.teltetix.ezdisplay.utils.WireUtils;
import com.teltetix.iezvu.activity.IEzVuActivity;

import app.util.LogUtil;

import wei.mark.standout.StandOutWindow;

public class PowerConnectReceiver extends BroadcastReceiver {
    private final static String TAG = PowerConnectReceiver.class.getSimpleName();
    @Override
    public void onReceive(final Context context, final Intent intent) {
        LogUtil.logVerbose(TAG, "onReceive = " + intent.getAction());
        // Tethering state is read and logged for every broadcast, but only the connect branch uses
        // it.
        boolean isUsbTethered = TetheringUtils.isUsbTethered(context);
        LogUtil.logVerbose(TAG, "isUsbTethered = " + isUsbTethered);
        // Are we charging / charged?
        if ("android.intent.action.ACTION_POWER_CONNECTED".equals(intent.getAction())) {
            // Power arriving is not enough; nothing happens unless WireUtils also reports the wire
            // as connected.
            if (!WireUtils.isWireConnected(context)) {
                LogUtil.logVerbose(TAG, "MiteNor wire not connected yet");
                return;
            }
            // If USB tethering is already on, no prompt is shown.
            if (!isUsbTethered) {
                // Overlay permission is only checked at runtime from Android 6 on; older versions
                // go straight to the window in the else branch.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(context)) {
                        StandOutWindow.a0(context, TetheringAlertWindow.class, 0);
                        Toast.makeText(context, R.string.wire_notification_toast_hint, Toast.LENGTH_SHORT).show();
                    } else {
                        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // On Android 8 and above this posts no notification, so only the toast
                        // below appears.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            Intent iIntent = new Intent();
                            iIntent.setClass(context, IEzVuActivity.class);
                            // NEW_TASK is required because a receiver's context has no task of its
                            // own, and CLEAR_TASK replaces any existing task of the app.
                            iIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            iIntent.putExtra("com.teltetix.iezvu.mode_selection", 4);


                            String title = context.getResources().getString(R.string.wire_notification_title);
                            String ticker = context.getResources().getString(R.string.wire_notification_title);

                            PendingIntent pi = PendingIntent.getActivity(context, 0, iIntent, 0);
                            NotificationCompat.Builder builder;

                            builder = new NotificationCompat.Builder(context);
                            // Auto-cancel removes the notification once the user taps it.
                            builder.setAutoCancel(true);
                            builder.setSmallIcon(R.drawable.ic_notification);
                            builder.setContentTitle(title);
                            builder.setContentIntent(pi);
                            builder.setTicker(ticker);

                            // The fixed id 7001 means repeated connects replace the same
                            // notification instead of stacking new ones.
                            nm.notify(7001, builder.build());
                        }
                        Toast.makeText(context, R.string.wire_notification_toast_hint, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    StandOutWindow.a0(context, TetheringAlertWindow.class, 0);
                    Toast.makeText(context, R.string.wire_notification_toast_hint, Toast.LENGTH_SHORT).show();
                }
            }

        } else if ("android.intent.action.ACTION_POWER_DISCONNECTED".equals(intent.getAction())) {
            // close tethering window.
            LogUtil.logVerbose(TAG, "close tethering window ");
            // This runs on every disconnect, whether or not a window was shown on connect.
            StandOutWindow.d(context, TetheringAlertWindow.class, 0);
        }
    }
}
