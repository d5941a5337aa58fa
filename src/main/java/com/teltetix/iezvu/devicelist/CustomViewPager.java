/*
 * When swipe mode is off, both touch handlers return false without passing the event on. Drags
 * then never move pages, while setCurrentItem still does.
 */
package com.teltetix.iezvu.devicelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager whose pages can be kept from being swiped, so that only its buttons turn them.
 */
public class CustomViewPager extends ViewPager {
    /**
     * On by default, so the pager acts as a normal ViewPager until it is told otherwise.
     */
    private boolean swipeMode = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeMode(boolean swipeMode) {
        this.swipeMode = swipeMode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuit: with swipe mode off the parent handler is never called, so it never
        // starts tracking a drag.
        return swipeMode && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeMode && super.onTouchEvent(event);
    }
}
