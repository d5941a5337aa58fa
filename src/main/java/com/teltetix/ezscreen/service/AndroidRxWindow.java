/*
 * Runs a floating overlay window, built on StandOutWindow, that hosts a receiver's playback views
 * and switches between a small corner window and full screen. u sizes and places the small window
 * and registers a listener that re-anchors it when the configuration changes, and f inflates the
 * layout and installs the double-tap toggle. On each focus change a one-shot layout listener is
 * added to the texture view, and its first layout creates the ads loader and the RxController. The
 * loader's callbacks set the controller's session mode, and the controller's connection callbacks
 * show or hide the standby view on the main thread. K tears all of this down, and v supplies a
 * cached ongoing notification.
 */
package com.teltetix.ezscreen.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.teltetix.androidrx.app.RxController;
import com.teltetix.mitenor.R;
import com.teltetix.view.UntouchableWebView;

import device.RxDeviceHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import app.util.DeviceUtils;

import app.util2.PendingIntents;
import util.WindowHelper;

import ads.AdsLoader;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

public class AndroidRxWindow extends StandOutWindow {

    private View rootView;
    /**
     * Size of the small window: one third of the screen's long side by one third of its short
     * side, so it stays landscape-shaped in either orientation.
     */
    private int windowWidth, windowHeight;
    /**
     * True while the window fills the screen. toggleWindowSize flips it, and both the touch
     * listener and the configuration listener read it.
     */
    private boolean fullscreen;
    private ViewGroup fullscreenContent;
    private TextView serviceNameView;
    private WebView webView;
    private ViewGroup musicView;
    private TextureView textureView;
    private RelativeLayout standbyPlace;
    private RxController rxController;
    private Point screenSize;
    private Point navigationBarSize;
    private int statusBarHeight;

    /**
     * Built once by buildNotification and then returned by v on every later call.
     */
    private Notification notification;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private AdsLoader adsLoader;
    /**
     * Kept in fields so K can unregister the callbacks and remove the listener that u and f
     * installed.
     */
    private ComponentCallbacks2 configListener;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public AndroidRxWindow() {
        new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (rxController != null) {
                    rxController.release();
                    rxController = null;
                }
                Log.e(AndroidRxWindow.class.getSimpleName(), "Uncaught exception is: ", e);
                Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
                defaultExceptionHandler.uncaughtException(t, e);
            }
        };
    }

    @Override
    public String j() {
        return "EZScreen";
    }

    @Override
    public int i() {
        // Returns the drawable resource used as the notification's small icon.
        return R.drawable.ic_ezscreen_notification_icon;
    }

    @Override
    public StandOutWindow.StandOutLayoutParams u(int id, Window window) {
        screenSize = new Point();
        readRealScreenSize(screenSize);

        navigationBarSize = getNavigationBarSize(this);
        statusBarHeight = getStatusBarHeight(this);

        int orientation = getResources().getConfiguration().orientation;
        // For a portrait 1080x1920 screen, width is 1920/3=640 and height is 1080/3=360, which is
        // the same result as for a landscape 1920x1080 screen.
        windowWidth = (orientation == Configuration.ORIENTATION_PORTRAIT ? screenSize.y : screenSize.x);
        windowHeight = (orientation == Configuration.ORIENTATION_PORTRAIT ? screenSize.x : screenSize.y);
        windowWidth = windowWidth / 3;
        windowHeight = windowHeight / 3;

        configListener = new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                Log.d(AndroidRxWindow.class.getSimpleName(), "onTrimMemory");
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                // Full screen already spans the display, so only the small window is moved to the
                // new screen's bottom-right corner, using its current size.
                if (fullscreen) return;
                final Window window = F(0);
                if (window == null) return;
                int windowWidth = window.getWidth();
                int windowHeight = window.getHeight();

                Point screenSize = new Point();
                readRealScreenSize(screenSize);
                int h = (screenSize.x - windowWidth);
                // The bar's height is subtracted only when the bar spans the full width, that is,
                // when it sits at the bottom; a right-side bar or no bar gives 0 here.
                int v = (screenSize.y - (windowHeight + (navigationBarSize.x < screenSize.x ? 0 : navigationBarSize.y)));
                window.c().c(h, v).a();
            }

            @Override
            public void onLowMemory() {
            }
        };
        registerComponentCallbacks(configListener);


        // With a landscape 1920x1080 screen, a right-side bar and a 72px status bar, the window is
        // 640x360 at x=1920-640=1280, y=1080-360-0-72=648.
        StandOutWindow.StandOutLayoutParams params = new StandOutWindow.StandOutLayoutParams(id,
                windowWidth, windowHeight,
                screenSize.x - windowWidth, screenSize.y - windowHeight - (navigationBarSize.x < screenSize.x ? 0 : navigationBarSize.y) - statusBarHeight);

        params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

        return params;
    }

    @Override
    public int q(int id) {
        return super.q(id)
                | u8.a_2.h
                | u8.a_2.g
                | u8.a_2.m
                | u8.a_2.k
                | u8.a_2.l;
    }

    @Override
    public void f(int id, FrameLayout frame) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.android_rx_window, frame, true);

        FrameLayout rootWindow = rootView.findViewById(R.id.root_rx_window);

        fullscreenContent = rootView.findViewById(R.id.fullscreen_content);
        webView = (UntouchableWebView) rootView.findViewById(R.id.webview);
        musicView = rootView.findViewById(R.id.musicView);
        textureView = rootView.findViewById(R.id.textureView);
        standbyPlace = rootView.findViewById(R.id.standby_place);
        serviceNameView = rootView.findViewById(R.id.ezscreen_service_name);

        final String serviceName = DeviceUtils.getString(this, "com.teltetix.iezvu.schema.schema_uuid");
        serviceNameView.setText(serviceName);

        // a double tap toggles between the small window and fullscreen
        rootWindow.setOnTouchListener(new View.OnTouchListener() {
            private MotionEvent lastEvent;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (lastEvent != null) {
                            // Two ACTION_DOWN events closer together than the system double-tap
                            // timeout count as a double tap. The previous event is copied with
                            // obtain and recycled when it is replaced, because the framework
                            // reuses the event it passes in.
                            if (event.getEventTime() - lastEvent.getEventTime() < ViewConfiguration.getDoubleTapTimeout()) {
                                toggleWindowSize();
                            }
                        }
                        if (lastEvent != null) {
                            lastEvent.recycle();
                        }
                        lastEvent = MotionEvent.obtain(event);
                        break;
                }
                // Touches are consumed only in full screen; in the small window returning false
                // lets the event continue to other handlers.
                return fullscreen;
            }
        });

        this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first so that the controller setup runs once per attach, not on
                // every layout pass.
                textureView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                initRxController();
            }
        };
    }


    private void hideSystemUi() {
        FrameLayout rootWindow = F(0);
        if (rootWindow != null) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE       // Prevent the content of the view from resizing
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  // Hide the system navigation
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // for sticky navigation
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            rootWindow.setSystemUiVisibility(uiOptions);

        }
    }

    private void restartWindow() {
        Z(0);
    }

    /**
     * Creates the ads loader and the controller only when no controller exists, so repeated layout
     * callbacks after focus changes do not build a second one. The controller is given the cached
     * views and the same schema string shown in the window.
     */
    private void initRxController() {
        if (rxController == null) {
            initAdsLoader();
            rxController = new RxController(getApplicationContext(), DeviceUtils.getString(getApplicationContext(), "com.teltetix.iezvu.schema.schema_uuid"), fullscreenContent, webView, textureView, musicView, 1);
            rxController.setConnectionListener(new RxController.ConnectionListener() {
                @Override
                public void onStatusChanged(int reason) {
                    // Reason 0 triggers restartWindow; other reasons are ignored.
                    if(reason == 0){
                        // Connection callbacks are posted to the main looper because window and
                        // view changes must run on the UI thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                restartWindow();
                            }
                        });
                    }
                }

                @Override
                public void onConnected() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            standbyPlace.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onDisconnected() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            standbyPlace.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
            rxController.setDeviceInfo(RxDeviceHelper.getDeviceInfo());
            rxController.setPlaybackCondition(new RxController.PlaybackCondition() {
                @Override
                public boolean isMet() {
                    // Playback is allowed only while the device info reports a supported device;
                    // this is checked again on every call.
                    return RxDeviceHelper.isSupported(RxDeviceHelper.getDeviceInfo());
                }
            });
        }
    }

    private boolean isDebugMode() {
        // Missing preference defaults to false, which selects the non-debug server.
        SharedPreferences prefs = getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE);
        boolean isDebugMode = prefs.getBoolean("mitenor_debug_mode", false);
        return isDebugMode;
    }

    private void initAdsLoader() {
        // Builds the ads request URL from the server base and a query carrying the URL-encoded
        // manufacturer, the model and the client id.
        String server = getServerUrl() + "/upgrade/ezscreen/ezscreen.php?";
        String param = "&dev=" + URLEncoder.encode(Build.MANUFACTURER) + "&mod=" + URLEncoder.encode(Build.MODEL) + "&tt=" + DeviceUtils.getClientId(getApplicationContext());
        adsLoader = new AdsLoader(getApplicationContext(), "com.teltetix.ezcastrx.prference_name", "com.teltetix.ezcastrx.ads_image_key", server + param);
        adsLoader.setCallback(new AdsLoader.AdsLoadCallback() {
            @Override
            public void onFailure() {
                // Both failure and success read the loader's current ad-disable flags and apply
                // them, so the session mode is set whatever the outcome of the load.
                updateSessionMode(adsLoader.isNormalAdDisabled(), adsLoader.isFullscreenAdDisabled(), adsLoader.isAllAdDisabled());

            }

            @Override
            public void onSuccess(String result) {
                updateSessionMode(adsLoader.isNormalAdDisabled(), adsLoader.isFullscreenAdDisabled(), adsLoader.isAllAdDisabled());
            }
        });
        adsLoader.load();
    }

    private String getServerUrl() {
        if (isDebugMode()) {
            return "http://test.vendor.example";
        }
        return "https://www.vendor.example";
    }


    /**
     * Chooses session mode 3 when normal ads are disabled and mode 1 otherwise, and passes the
     * fullscreen and all-ads flags through unchanged.
     */
    protected void updateSessionMode(boolean disableNormalAd, boolean disableFullscreenAd, boolean disableAllAd) {
        if (disableNormalAd) {
            rxController.setSessionMode(3, disableFullscreenAd, disableAllAd);
        } else {
            rxController.setSessionMode(1, disableFullscreenAd, disableAllAd);
        }
    }

    /**
     * Returns the window to its small state: anchored bottom-right, sized windowWidth by
     * windowHeight, with its orientation following the activity behind, keep-screen-on cleared and
     * the four u8.a_2 flags restored.
     */
    private void expandWindow() {
        Window window = F(0);
        if (window == null) {
            return;
        }
        Point screenSize = new Point();
        readRealScreenSize(screenSize);
        int h = (screenSize.x - windowWidth);
        // Unlike u, this position does not subtract the status bar height, so the window sits
        // flush with the bottom edge or with a bottom navigation bar.
        int v = (screenSize.y - (windowHeight + (navigationBarSize.x < screenSize.x ? 0 : navigationBarSize.y)));
        window.c().c(h, v);

        WindowManager.LayoutParams wmParams = window.getLayoutParams();
        wmParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;

        wmParams.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        window.f |= u8.a_2.m |
                u8.a_2.g |
                u8.a_2.k |
                u8.a_2.l;
        window.c().f(windowWidth, windowHeight);
        window.setBackgroundResource(R.drawable.border_focused);
        // The position, size and background changes are staged first and then applied by this
        // final call in the chain.
        window.c().a();
    }

    private void showSystemUi() {
        FrameLayout rootWindow = F(0);
        if (rootWindow != null) {
            // Keeps the stable, full-screen layout flags but drops the hide flags, so the bars
            // come back while the content layout does not jump.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE       // Prevent the content of the view from resizing
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            rootWindow.setSystemUiVisibility(uiOptions);

        }
    }

    /**
     * Puts the window into full screen: it is forced to landscape, the screen is kept on, it is
     * moved to 0,0 and the four u8.a_2 flags that expandWindow sets are cleared.
     */
    private void shrinkWindow() {
        Window window = F(0);
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams wmParams = window.getLayoutParams();
        wmParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        wmParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        window.f &= ~u8.a_2.m &
                ~u8.a_2.g &
                ~u8.a_2.k &
                ~u8.a_2.l;
        window.c().c(0, 0);
        // Multiplying back by 3 restores roughly the screen's long and short sides; for example
        // 640x360 becomes 1920x1080. Up to 2 pixels can be lost in each direction from the earlier
        // integer division by 3.
        window.c().f(windowWidth * 3, windowHeight * 3);
        window.setBackground(null);
        window.c().a();
    }

    private void toggleWindowSize() {
        if (fullscreen) {
            // reduce to small window
            expandWindow();
            showSystemUi();
        } else {
            // enlarge to fullscreen
            shrinkWindow();
            hideSystemUi();
        }
        // Flipped only after the resize, so the flag always describes the state the window is now
        // in.
        fullscreen = !fullscreen;
    }

    private void closeWindow() {
        c(0);
    }

    @Override
    public boolean S(int id, Window window) {
        // WindowHelper.prepare runs before the base handling for this window.
        WindowHelper.prepare(this);
        return super.S(id, window);
    }

    @Override
    public boolean O(int id, Window window, KeyEvent event) {
        // Only the release of the back key is handled here, by calling G with the window id; every
        // other key event is left to the base class.
        if (KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            G(id);
            return false;
        } else {
            return super.O(id, window, event);
        }
    }

    @Override
    public boolean K(int id, Window window) {
        unregisterComponentCallbacks(configListener);
        textureView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        // Detaching the callback keeps a late ads response from calling updateSessionMode after
        // the controller field has been cleared below.
        adsLoader.setCallback(null);
        // Release runs on a separate thread so the close path does not wait for it. The field is
        // cleared here first, so a release that already happened is not repeated.
        final RxController controller = rxController;
        rxController = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (controller != null) {
                    controller.release();
                }
            }
        }).start();
        // Restores the saved default handler only when one has been stored.
        if (defaultExceptionHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
        }
        return super.K(id, window);
    }

    @Override
    public boolean M(int id, Window window, boolean focus) {
        if (focus) {
            window.setBackgroundResource(R.drawable.border_focused);
        } else {
            window.setBackground(null);
        }
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return super.M(id, window, focus);
    }

    @Override
    public boolean N(int id, Window window) {
        // Detaches the layout listener if it has not fired yet, so it cannot start controller
        // setup afterwards.
        textureView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        return super.N(id, window);
    }

    @Override
    public void R(int id, Window window, View view, MotionEvent event) {
        super.R(id, window, view, event);
        int width = window.getWidth();
        int height = window.getHeight();
        // After the base handling, a window shrunk to 280px wide or 170px high or smaller is
        // closed instead of being kept at that size.
        if (width <= 280 || height <= 170) {
            closeWindow();
        }
    }

    @Override
    public void Q(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
        super.Q(id, requestCode, data, fromCls, fromId);
        // Request code 0 restarts the window; any other code is only logged.
        switch (requestCode) {
            case 0:
                restartWindow();
                break;
            default:
                Log.d(AndroidRxWindow.class.getSimpleName(), "Unexpected data received.");
        }
    }

    //this method looks for the real size of the device screen.
    private void readRealScreenSize(Point size) {
        // Unlike getRealScreenSize, this calls getRealSize directly with no API-level branch; the
        // result includes the system bars.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getRealSize(size);
    }

    /**
     * This method will calculate/estimate the size of the navigation bar
     * if the bar is visible.
     *
     * @param context the active context that will be determine the measurements.
     * @return if shown, a Point with the x,y values of the bar's dimensions, if not, x=0,y=0
     */
    public static Point getNavigationBarSize(Context context) {
        // Compares the app's usable area with the full display. The side on which the usable area
        // is smaller tells where the bar is; for example real 1920x1080 with usable 1794x1080
        // gives (126,1080) for a right-side bar.
        Point appUsableSize = getScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar on the right
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new Point();
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's status_bar_height dimension by name and returns 0 when the
        // resource id is not found.
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * This method measures the size oy the applicable device screen using the application's
     * {code Context}.
     *
     * @param context the active context that will be determine the measurements.
     * @return the device's screen, application's usable area, in pixels.
     */
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        return screenSize;
    }

    /**
     * This method measures the size of the device's screen using the application's
     * {code Context}.
     *
     * @param context the active context that will be determine the measurements.
     * @return the device's screen size, real area, in pixels.
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point realScreenSize = new Point();
        // On API 17 and later the real size comes from getRealSize. On API 14 to 16 the raw size
        // is read through reflection, and any reflection failure is swallowed, so a dimension that
        // fails stays 0. On older versions the point stays (0,0).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(realScreenSize);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                realScreenSize.x = (Integer) mGetRawW.invoke(display);
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                realScreenSize.y = (Integer) mGetRawH.invoke(display);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }
        return realScreenSize;
    }

    @TargetApi(16)
    private void buildNotification(int id) {
        Intent show = StandOutWindow.l(this,
                AndroidRxWindow.class, id);
        Intent hide = StandOutWindow.C(this,
                AndroidRxWindow.class, id);

        /* Create the pending intents wrapping the above intents */
        PendingIntent piShow = PendingIntents.getServicePendingIntent(this, 0, show, 0);
        PendingIntent piHide = PendingIntents.getServicePendingIntent(this, 0, hide, 0);

        RemoteViews remoteViews = new RemoteViews(getPackageName(),
                R.layout.ezscreen_notification);
        // The cancel button fires the hide intent, and the text view fires the show intent.
        remoteViews.setOnClickPendingIntent(R.id.cancel_button, piHide);
        remoteViews.setOnClickPendingIntent(R.id.ezscreen_text_view, piShow);
        remoteViews.setTextViewText(R.id.ezscreen_name, DeviceUtils.getString(this, "com.teltetix.iezvu.schema.schema_uuid"));

        /* Assign the notification's content and pending intent, and build it */
        String title = y(id);
        String message = x(id);
        int icon = i();
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_music_album);
        // On Android O and later a notification must have a channel, so a low-importance channel
        // is created first. Creating a channel that already exists with the same id does not add a
        // second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id2 = "AndroidRxChannelID";
            CharSequence name2 = "AndroidRx";
            String description2 = "ScreenRx";
            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel;
            int imp2 = NotificationManager.IMPORTANCE_LOW;
            mChannel = new NotificationChannel(id2, name2, imp2);
            mChannel.setDescription(description2);
            manager.createNotificationChannel(mChannel);
            notification = new Notification.Builder(this, "AndroidRxChannelID").setContent(remoteViews)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setLargeIcon(bmp)
                    .setSmallIcon(icon)
                    .setOngoing(true)
                    .setChannelId(id2).build();
        } else {
            notification = new Notification.Builder(this)
                    .setContent(remoteViews)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setLargeIcon(bmp)
                    .setSmallIcon(icon)
                    .setOngoing(true)
                    .build();
        }
    }

    @Override
    @TargetApi(16)
    public Notification v(int id) {
        /* Starting at API level 16, use a new, convenient API for building the notification */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (notification == null) {
                buildNotification(id);
            }
            return notification;
        }
        /* On older platforms, let default implementation do its thing */
        return super.v(id);
    }

    @Override
    public String x(int id) {
        // Returns a fixed title string resource, whatever the id.
        return getString(R.string.ezscreen_notification_title);
    }

    @Override
    public Intent w(int id) {
        // Returns the same kind of intent that buildNotification uses for its cancel button, made
        // with C for this window id.
        return StandOutWindow.C(this, AndroidRxWindow.class, id);
    }
}
