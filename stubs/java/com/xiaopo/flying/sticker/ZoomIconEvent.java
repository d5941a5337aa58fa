package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

import e7.i_2;

/**
 * Stand-in for the sticker library's zoom icon event (not served): dragged, the icon scales the
 * chosen sticker about its centre.
 */
public class ZoomIconEvent implements i_2 {
    @Override
    public void a(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void b(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void c(StickerView stickerView, MotionEvent event) {
        // Only scales, while the library's zoom icon also turns the sticker.
        stickerView.zoomCurrentSticker(event);
    }
}
