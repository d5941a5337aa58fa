package e7;

import android.view.MotionEvent;

import com.xiaopo.flying.sticker.StickerView;

/**
 * Stand-in for the sticker library's delete icon event (not served): let go, it removes the
 * sticker that the icon belongs to.
 */
public class c_2 implements i_2 {
    @Override
    public void a(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void b(StickerView stickerView, MotionEvent event) {
        stickerView.removeCurrentSticker();
    }

    @Override
    public void c(StickerView stickerView, MotionEvent event) {
    }
}
