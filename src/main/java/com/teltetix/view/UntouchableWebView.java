/*
 * A WebView with its own touch handling switched off.
 */
package com.teltetix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A web view that takes no touches: they go to the window under it.
 */
public class UntouchableWebView extends WebView {

    public UntouchableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without calling super means the page itself never receives the touch.
        return false;
    }
}
