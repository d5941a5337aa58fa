package e7;

import android.view.MotionEvent;

import com.xiaopo.flying.sticker.StickerView;

/**
 * Stand-in for the sticker library's icon event (not served): what a sticker's corner icon does
 * when it is pressed (a), let go (b) and dragged (c).
 */
public interface i_2 {
    void a(StickerView stickerView, MotionEvent event);

    void b(StickerView stickerView, MotionEvent event);

    void c(StickerView stickerView, MotionEvent event);
}
