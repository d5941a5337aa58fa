/*
 * Watches the system close-dialogs broadcast and tells a listener when the reason is the home key
 * or recent apps. setListener must be called before startWatching, since it creates the receiver;
 * starting and stopping are paired through a registered flag.
 */
package com.teltetix.ezdisplay.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import callback.HomeKeyListener;

public class HomeWatcher {

    private IntentFilter filter;
    private Context context;
    private HomeKeyListener listener;
    private HomeKeyReceiver receiver;
    private boolean registered = false;

    public HomeWatcher(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setListener(HomeKeyListener listener){
        this.listener = listener;
        receiver = new HomeKeyReceiver();
    }

    public void startWatching() {
        // The flag makes repeated starts no-ops instead of registering twice.
        if (receiver != null && !registered) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the overload taking an export flag is used, registering the receiver
                // as exported.
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                registered = true;
            } else {
                context.registerReceiver(receiver, filter);
                registered = true;
            }
        }
    }

    public void stopWatching() {
        // Skipped when not registered, since unregistering an unknown receiver throws
        // IllegalArgumentException.
        if (receiver != null && registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    class HomeKeyReceiver extends BroadcastReceiver {
        final String reasonKey = "reason";
        final String globalActionsReason = "globalactions";
        final String recentAppsReason = "recentapps";
        final String homeKeyReason = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                // Broadcasts without a reason, and reasons other than homekey and recentapps,
                // notify no one.
                if (reason != null) {
                    Log.e("HomeWatcher", "action:" + action + ",reason:" + reason);
                    if (listener != null) {
                        if (reason.equals(homeKeyReason)) {
                            listener.onHomePressed();
                        } else if (reason.equals(recentAppsReason)) {
                            listener.onRecentAppsPressed();
                        }
                    }
                }
            }
        }
    }
}
