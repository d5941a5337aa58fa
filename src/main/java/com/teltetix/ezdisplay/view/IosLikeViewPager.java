/*
 * ViewPager that records whether each touch event was handled and stops intercepting the rest of a
 * gesture once one was.
 */
package com.teltetix.ezdisplay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.util.LogUtil;

public class IosLikeViewPager extends ViewPager {
    private boolean handledTouch;

    public IosLikeViewPager(Context context) {
        super(context);
    }

    public IosLikeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // onInterceptTouchEvent runs inside this call, so there handledTouch still holds the
        // previous event's result.
        handledTouch = super.dispatchTouchEvent(ev);
        LogUtil.logVerbose("IosLikeViewPager", "handled:" + (handledTouch ? "YES" : "NO"));
        return handledTouch;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // After a down event has been handled, later events of the gesture are not intercepted.
        LogUtil.logVerbose("IosLikeViewPager", "onInterceptTouchEvent:" + ev);
        if(ev.getAction() == MotionEvent.ACTION_DOWN || !handledTouch)
            return super.onInterceptTouchEvent(ev);
        return false;
    }

}
