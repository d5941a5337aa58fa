/*
 * Shows a small floating alert, sized to the launcher's large icon, anchored at the bottom-right
 * of the real display above the status-bar height and any bottom navigation bar. u measures the
 * screen and bars, stores them in fields and registers configuration callbacks that move window 0
 * back to that corner; L unregisters them. The alert closes itself 4000 ms after T runs, when the
 * back key is released, or after its icon is tapped, which first starts IEzVuActivity. The
 * notification is built lazily and opens ModeSelectionActivity.
 */
package com.teltetix.ezdisplay.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.teltetix.mitenor.R;
import com.teltetix.iezvu.activity.IEzVuActivity;
import com.teltetix.iezvu.activity.ModeSelectionActivity;

import flags.WindowFlags;
import app.util2.PendingIntents;
import app.util2.StatusBarUtils;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

public class TetheringAlertWindow extends StandOutWindow {

    /**
     * Built by buildNotification on the first v call and returned again on later calls.
     */
    private Notification notification;
    /**
     * Both set in u to the launcher large icon size, so the alert is a square of that many pixels.
     */
    private int iconWidth, iconHeight;
    private View alertView;
    private Point screenSize;
    private int statusBarHeight;
    /**
     * Set in u and read later by the configuration callback, so the callback keeps the bar sizes
     * measured when u ran.
     */
    private Point systemBarsOffset;
    private ComponentCallbacks2 configCallbacks;

    private void buildNotification(Context context) {
        Intent i = new Intent();
        i.setClass(context, ModeSelectionActivity.class);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TASK empties any
        // existing task for that activity first.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("start type", 1);
        PendingIntent intent = PendingIntents.getActivityPendingIntent(context, 0,
                i, PendingIntent.FLAG_UPDATE_CURRENT);
        notification = (new Notification.Builder(context))
                .setSmallIcon(R.drawable.ic_ezwire)
                .setContentTitle(getString(R.string.wire_notification_title))
                .setContentText(getString(R.string.wire_notification_text))
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Collapses the status bar, then posts closeAlert to the main looper so it runs 4000 ms after
     * each call, and returns the superclass result unchanged.
     */
    @Override
    public boolean T(int id, final Window window) {
        StatusBarUtils.collapseStatusBar(this);
        Handler handler = new Handler(Looper.getMainLooper());
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                closeAlert();
            }
        };
        handler.postDelayed(r, 4000);
        return super.T(id, window);
    }

    @Override
    public boolean P(int id, Window window, KeyEvent event) {
        // Only the release of the back key calls c(id) and returns false; the press and every
        // other key go to the superclass.
        if (KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            c(id);
            return false;
        } else {
            return super.P(id, window, event);
        }
    }

    @Override
    public boolean L(int id, Window window) {
        // Removes the callbacks registered in u, so later configuration changes stop repositioning
        // window 0.
        unregisterComponentCallbacks(configCallbacks);
        return super.L(id, window);
    }

    private void closeAlert() {
        // Always passes id 0, whatever id the window was opened with; the configuration callback
        // also looks up window 0.
        c(0);
    }

    @Override
    public void f(int id, FrameLayout frame) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout is added to frame and frame itself is returned, so
        // alertView is the frame and findViewById searches inside it.
        alertView = inflater.inflate(R.layout.tethering_alert_window, frame, true);
        alertView.findViewById(R.id.launch_ezwire_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("TetheringAlertWindow", "launch_ezwire_icon");
                final Intent intent = new Intent();
                intent.setClass(TetheringAlertWindow.this, IEzVuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("com.teltetix.iezvu.mode_selection", 4);
                startActivity(intent);
                // Closes the alert straight after the launch instead of waiting for the 4000 ms
                // timer.
                closeAlert();
            }
        });
    }

    @Override
    public int p(int id) {
        // Adds both alert flags on top of whatever the superclass sets.
        return super.p(id) | WindowFlags.FLAG_ALERT_PRIMARY | WindowFlags.FLAG_ALERT_SECONDARY;
    }

    @Override
    public StandOutLayoutParams u(int id, Window window) {
        // The real size includes the system bars, so the status bar and navigation bar are
        // subtracted explicitly below.
        screenSize = new Point();
        fillRealSize(screenSize);

        systemBarsOffset = getSystemBarsOffset(this);
        statusBarHeight = getStatusBarHeight(this);

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        iconWidth = iconHeight = am.getLauncherLargeIconSize();

        configCallbacks = new ComponentCallbacks2()
        {
            @Override
            public void onConfigurationChanged(Configuration configuration) {
                // Returns early when G(0) yields null; otherwise it is moved by passing the new x
                // and y through c().c(x, y).a().
                Window w = G(0);
                if (w == null) {
                    return;
                }
                int alertWidth = w.getWidth();
                int alertHeight = w.getHeight();

                Point p = new Point();
                fillRealSize(p);

                int x = p.x - alertWidth;
                // Uses the new real size but the offsets captured in u; e.g. real size 1920x1080,
                // a 192x192 alert, offset y 144 and status bar 72 give x = 1728 and y = 1080 - 408
                // = 672.
                int y = p.y - (alertHeight + systemBarsOffset.y + statusBarHeight);
                w.c().c(x, y).a();

            }

            @Override
            public void onLowMemory() {

            }

            @Override
            public void onTrimMemory(int i) {
                Log.d("TetheringAlertWindow", "onTrimMemory");
            }
        };
        registerComponentCallbacks(configCallbacks);

        // Example: real size 1080x1920, icon 192 and status bar 72 give x = 888 and y = 1656; a
        // bottom bar with offset (1080, 144) then lowers y to 1512.
        int x = screenSize.x - iconWidth;
        int y = screenSize.y - iconHeight - statusBarHeight;

        // A bottom bar yields (width, bar height) and a right bar yields (bar width, height), so
        // for typical sizes x > y only for a bottom bar; with no bar the offset is (0, 0) and
        // nothing is subtracted.
        if (systemBarsOffset.x > systemBarsOffset.y) {
            // nav bar at the bottom
            y -= systemBarsOffset.y;
        } else {
            // nav bar on the right
        }

        // Width and height are both the launcher icon size.
        return new StandOutLayoutParams(id, iconWidth, iconHeight, x, y);
    }


    @Override
    public int i() {
        return 2131231494;
    }

    @Override
    public String j() {
        return this.getPackageName();
    }

    @Override
    public Intent w(int id) {
        return StandOutWindow.D(this, TetheringAlertWindow.class, id);
    }

    @Override
    public Notification v(int id) {
        if (notification == null) {
            buildNotification(this);
        }
        return notification;
    }

    @Override
    public String x(int id) {
        return getString(R.string.wire_notification_text);
    }

    /**
     * getIdentifier returns 0 when the platform has no status_bar_height dimension, so the height
     * is then 0.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static Point getDisplaySize(Context context) {
        final Display display =
                ((WindowManager) context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        // getSize leaves out system decoration such as the navigation bar, unlike getRealSize.
        display.getSize(screenSize);
        return screenSize;
    }

    public static Point getRealDisplaySize(Context context) {
        final Display display =
                ((WindowManager) context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        return screenSize;
    }

    public static Point getSystemBarsOffset(Context context) {
        Point displaySize = getDisplaySize(context);
        Point realDisplaySize = getRealDisplaySize(context);
        // Width is checked first, so when both sizes differ the bar is taken to be on the right.
        // E.g. display 1080x1794 against real 1080x1920 gives (1080, 126).
        if (displaySize.x < realDisplaySize.x) {
            // nav bar on the right
            return new Point(realDisplaySize.x - displaySize.x, displaySize.y);
        } else if (displaySize.y < realDisplaySize.y) {
            // nav bar at the bottom
            return new Point(displaySize.x, realDisplaySize.y - displaySize.y);
        } else {
            // maybe no nav bar
            return new Point();
        }
    }

    /**
     * Gets real display size (including system bars' height)
     */
    private void fillRealSize(Point p) {
        final Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        display.getRealSize(p);
    }

}
