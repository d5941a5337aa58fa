package wei.mark.standout.ui;

import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;

/**
 * Stand-in for the floating window library's window (not served): the frame that holds a window's
 * content; c() edits its place and size, which a() applies. Keys go to the service's P.
 */
public class Window extends FrameLayout {
    private final StandOutWindow service;
    private final int id;
    /** The window's flags (u8.a_2). */
    public int f;

    public Window(StandOutWindow service, int id) {
        super(service);
        this.service = service;
        this.id = id;
    }

    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        return (WindowManager.LayoutParams) super.getLayoutParams();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return service.P(id, this, event) || service.O(id, this, event) || super.dispatchKeyEvent(event);
    }

    /**
     * A touch gives an unfocused window its keys back.
     */
    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        WindowManager.LayoutParams params = getLayoutParams();
        if ((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            c().a();
        }
        return super.dispatchTouchEvent(event);
    }

    public Editor c() {
        return new Editor();
    }

    /** Changes to the window's place, applied together by a(). */
    public class Editor {
        private final WindowManager.LayoutParams params = getLayoutParams();

        public Editor c(int x, int y) {
            params.x = x;
            params.y = y;
            return this;
        }

        /**
         * The width and height are taken exactly as given. StandOut's editor instead keeps them
         * between the window's minimum and maximum sizes from its layout params.
         */
        public Editor f(int width, int height) {
            params.width = width;
            params.height = height;
            return this;
        }

        public void a() {
            ((WindowManager) getContext().getSystemService(android.content.Context.WINDOW_SERVICE)).updateViewLayout(Window.this, params);
        }
    }
}
