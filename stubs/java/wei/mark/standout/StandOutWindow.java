package wei.mark.standout;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import wei.mark.standout.ui.Window;

/**
 * Stand-in for the floating window library (not served): a service that shows each window id as
 * a view added to the WindowManager, under the member names that the app's windows use (the two
 * windows name the library's members differently, and both names are here). Showing, closing and
 * data are intents to the service: a0 shows, d closes, D and l are the intents that show, C the one
 * that hides, sendData hands a bundle to R and Q. A shown window's notification (v) keeps the
 * service in the foreground.
 */
public abstract class StandOutWindow extends Service {
    private static final String ACTION_SHOW = "wei.mark.standout.SHOW";
    private static final String ACTION_CLOSE = "wei.mark.standout.CLOSE";
    private static final String ACTION_HIDE = "wei.mark.standout.HIDE";
    private static final String ACTION_SEND_DATA = "wei.mark.standout.SEND_DATA";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_REQUEST_CODE = "requestCode";
    private static final String EXTRA_DATA = "data";

    private final SparseArray<Window> windows = new SparseArray<>();
    private WindowManager windowManager;

    public static void a0(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(D(context, cls, id));
    }

    public static void d(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(new Intent(context, cls).setAction(ACTION_CLOSE).putExtra(EXTRA_ID, id));
    }

    public static Intent D(Context context, Class<? extends StandOutWindow> cls, int id) {
        return new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id);
    }

    public static Intent l(Context context, Class<? extends StandOutWindow> cls, int id) {
        return D(context, cls, id);
    }

    public static Intent C(Context context, Class<? extends StandOutWindow> cls, int id) {
        return new Intent(context, cls).setAction(ACTION_HIDE).putExtra(EXTRA_ID, id);
    }

    public static void sendData(Context context, Class<? extends StandOutWindow> cls, int id, int requestCode, Bundle data) {
        context.startService(new Intent(context, cls).setAction(ACTION_SEND_DATA).putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_REQUEST_CODE, requestCode).putExtra(EXTRA_DATA, data));
    }

    /** The app's name for the window's notification. */
    public abstract String j();

    /** The notification's icon. */
    public abstract int i();

    /** Puts the window's content into the frame. */
    public abstract void f(int id, FrameLayout frame);

    /** The window's size and place. */
    public abstract StandOutLayoutParams u(int id, Window window);

    public int p(int id) {
        return 0;
    }

    /** The window's flags (u8.a_2). */
    public int q(int id) {
        return 0;
    }

    public String y(int id) {
        return j();
    }

    public String x(int id) {
        return "";
    }

    public Intent w(int id) {
        return null;
    }

    public Notification v(int id) {
        return null;
    }

    /**
     * This stub never calls k or r, so windows appear and go without animation, while StandOut
     * plays the show animation as a window appears and the close animation before removing it.
     */
    public Animation k(int id) {
        return null;
    }

    public Animation r(int id) {
        return null;
    }

    /** Called once every window is gone and the service ends. */
    public void g() {
    }

    /** Before the window shows; true keeps it hidden. */
    public boolean T(int id, Window window) {
        return false;
    }

    /** Before the window hides; true keeps it. */
    public boolean O(int id, Window window) {
        return false;
    }

    /** Before the window closes; true keeps it. */
    public boolean L(int id, Window window) {
        return false;
    }

    public boolean N(int id, Window window, boolean focus) {
        return false;
    }

    /** Before the window shows, in the other window's names; true keeps it hidden. */
    public boolean S(int id, Window window) {
        return false;
    }

    /** Before the window hides; true keeps it. */
    public boolean N(int id, Window window) {
        return false;
    }

    /** Before the window closes; true keeps it. */
    public boolean K(int id, Window window) {
        return false;
    }

    /** The window got or lost the focus. */
    public boolean M(int id, Window window, boolean focus) {
        return false;
    }

    /** A key on the window; true when it is handled. */
    public boolean O(int id, Window window, KeyEvent event) {
        return false;
    }

    /** A touch that moved or resized the window. */
    public void R(int id, Window window, android.view.View view, android.view.MotionEvent event) {
    }

    /** Data that sendData sent to this window. */
    public void Q(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
    }

    /** A key on the window; true when it is handled. */
    public boolean P(int id, Window window, KeyEvent event) {
        return false;
    }

    /** Data that sendData sent to this window. */
    public void R(int id, int requestCode, Bundle data, Class fromCls, int fromId) {
    }

    public final Window G(int id) {
        return windows.get(id);
    }

    public final Window F(int id) {
        return windows.get(id);
    }

    /** Closes the window and shows it again, with new content. */
    public final void Z(int id) {
        c(id);
        a0(id);
    }

    public final void a0(int id) {
        Window window = windows.get(id);
        if (window == null) {
            window = new Window(this, id);
            // The flags are only stored on the window here, and this stub draws the content alone;
            // StandOut instead builds the window's frame, title bar and move and resize handles
            // from these flags.
            window.f = q(id);
            f(id, window);
            if (T(id, window) || S(id, window)) {
                return;
            }
            windows.put(id, window);
            windowManager().addView(window, u(id, window));
            Notification notification = v(id);
            if (notification != null) {
                startForeground(id + 1, notification);
            }
            M(id, window, true);
        } else {
            window.bringToFront();
        }
    }

    public final void c(int id) {
        Window window = windows.get(id);
        if (window == null || L(id, window) || K(id, window)) {
            return;
        }
        windows.remove(id);
        windowManager().removeView(window);
        if (windows.size() == 0) {
            stopSelf();
        }
    }

    /**
     * The window stops taking keys and focus, so the apps under it get them.
     */
    public final void c0(Window window) {
        WindowManager.LayoutParams params = window.getLayoutParams();
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManager().updateViewLayout(window, params);
    }

    private WindowManager windowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        return windowManager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int id = intent.getIntExtra(EXTRA_ID, 0);
            if (ACTION_SHOW.equals(intent.getAction())) {
                a0(id);
            } else if (ACTION_CLOSE.equals(intent.getAction())) {
                c(id);
            } else if (ACTION_HIDE.equals(intent.getAction()) && windows.get(id) != null && !N(id, windows.get(id))) {
                // Here a hidden window only becomes GONE: it stays in windows and stays added to
                // the WindowManager, and no hidden notification is posted. StandOut's hide instead
                // removes the view from the WindowManager and posts the window's hidden
                // notification.
                windows.get(id).setVisibility(android.view.View.GONE);
            } else if (ACTION_SEND_DATA.equals(intent.getAction())) {
                // The sender is always passed as null and 0, because sendData here takes no
                // sender. StandOut's sendData takes the sender's class and id and hands them to
                // the receiving window.
                R(id, intent.getIntExtra(EXTRA_REQUEST_CODE, 0), intent.getBundleExtra(EXTRA_DATA), null, 0);
                Q(id, intent.getIntExtra(EXTRA_REQUEST_CODE, 0), intent.getBundleExtra(EXTRA_DATA), null, 0);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        g();
        super.onDestroy();
    }

    /** A window's layout: an overlay of the given size at x, y. */
    public static class StandOutLayoutParams extends WindowManager.LayoutParams {
        public StandOutLayoutParams(int id, int width, int height, int x, int y) {
            super(width, height, Build.VERSION.SDK_INT >= 26 ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
                    FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
            this.x = x;
            this.y = y;
            this.gravity = android.view.Gravity.TOP | android.view.Gravity.LEFT;
        }
    }
}
