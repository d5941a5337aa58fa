package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import e7.b_2;
import e7.h_2;

/**
 * Stand-in for the sticker library's view (not served), under the member names that the photo
 * editor uses: it holds the stickers added (a in the middle, b at the top), draws them with the
 * chosen one's corner icons, moves the one dragged, runs an icon's event when it is touched, and
 * tells its listener (C) when one is added (a), deleted (c), tapped twice (d) or let go after a
 * drag (e). A replaces a sticker after an edit, y removes them all, m draws them into a bitmap.
 */
public class StickerView extends FrameLayout {

    public interface OnStickerOperationListener {
        void a(h_2 sticker);

        void b(h_2 sticker);

        void c(h_2 sticker);

        void d(h_2 sticker);

        void e(h_2 sticker);

        void f(h_2 sticker);

        void g(h_2 sticker);
    }

    private final List<h_2> stickers = new ArrayList<>();
    private List<b_2> icons = new ArrayList<>();
    private OnStickerOperationListener listener;
    private h_2 current;
    private b_2 touchedIcon;
    private float lastX, lastY;
    private long lastTap;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setIcons(List<b_2> icons) {
        this.icons = icons;
        invalidate();
    }

    public void C(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    public void a(h_2 sticker) {
        b(sticker, 0);
    }

    /**
     * Adds a sticker, in the middle (0) or at the top (1) of the view.
     */
    public void b(h_2 sticker, int position) {
        float x = (getWidth() - sticker.getWidth()) / 2f;
        float y = position == 1 ? 0 : (getHeight() - sticker.getHeight()) / 2f;
        sticker.getMatrix().setTranslate(x, y);
        stickers.add(sticker);
        current = sticker;
        if (listener != null) {
            listener.a(sticker);
        }
        invalidate();
    }

    public void A(h_2 sticker) {
        int index = stickers.indexOf(sticker);
        if (index >= 0) {
            stickers.set(index, sticker);
        }
        invalidate();
    }

    public void y() {
        stickers.clear();
        current = null;
        invalidate();
    }

    public Bitmap m() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Draws only the stickers, onto a clear bitmap, while the library's StickerView draws the
        // whole view, including the child views under the stickers.
        for (h_2 sticker : stickers) {
            sticker.draw(canvas);
        }
        return bitmap;
    }

    public void removeCurrentSticker() {
        if (current != null) {
            stickers.remove(current);
            if (listener != null) {
                listener.c(current);
            }
            current = null;
            invalidate();
        }
    }

    /**
     * Scales the chosen sticker so that its far corner follows the touch.
     */
    public void zoomCurrentSticker(MotionEvent event) {
        if (current == null) {
            return;
        }
        RectF bound = current.getBound();
        float before = (float) Math.hypot(lastX - bound.centerX(), lastY - bound.centerY());
        float after = (float) Math.hypot(event.getX() - bound.centerX(), event.getY() - bound.centerY());
        if (before > 0) {
            current.getMatrix().postScale(after / before, after / before, bound.centerX(), bound.centerY());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (h_2 sticker : stickers) {
            sticker.draw(canvas);
        }
        if (current != null) {
            RectF bound = current.getBound();
            for (b_2 icon : icons) {
                int position = icon.getPosition();
                icon.draw(canvas, position % 2 == 0 ? bound.left : bound.right, position < 2 ? bound.top : bound.bottom);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handles one finger only, while the library's StickerView also zooms and turns the chosen
        // sticker with a second finger.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedIcon = null;
                for (b_2 icon : current == null ? new ArrayList<b_2>() : icons) {
                    if (icon.contains(event.getX(), event.getY()) && icon.getEvent() != null) {
                        touchedIcon = icon;
                        icon.getEvent().a(this, event);
                    }
                }
                if (touchedIcon == null) {
                    h_2 touched = null;
                    for (h_2 sticker : stickers) {
                        if (sticker.getBound().contains(event.getX(), event.getY())) {
                            touched = sticker;
                        }
                    }
                    if (touched != null && touched == current && event.getEventTime() - lastTap < ViewConfiguration.getDoubleTapTimeout()
                            && listener != null) {
                        listener.d(touched);
                    }
                    current = touched;
                    lastTap = event.getEventTime();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchedIcon != null) {
                    touchedIcon.getEvent().c(this, event);
                } else if (current != null) {
                    current.getMatrix().postTranslate(event.getX() - lastX, event.getY() - lastY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchedIcon != null) {
                    touchedIcon.getEvent().b(this, event);
                } else if (current != null && listener != null) {
                    listener.e(current);
                }
                touchedIcon = null;
                break;
            default:
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        return true;
    }
}
