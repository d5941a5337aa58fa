/*
 * ListView that takes every touch for itself and, once scrolled away from its top, stops its
 * parent from intercepting the gesture.
 */
package com.teltetix.ezdisplay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {
    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public boolean isAtListEdge(AbsListView absListView) {
        if (absListView != null && absListView.getChildCount() > 0) {
            boolean atTopEdge = false;
            // True when the list is scrolled off its top; atTopEdge can only become true when this
            // is, so the method returns this value. A null or empty list gives false.
            boolean atBottomEdge = absListView.getFirstVisiblePosition() != 0 || absListView.getChildAt(0).getTop() != 0;
            if (atBottomEdge && absListView.getLastVisiblePosition() == absListView.getChildCount()) {
                atTopEdge = true;
            }

            return atBottomEdge || atTopEdge;
        } else {
            return false;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.isAtListEdge(this)) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Intercepting every event routes all touches to this list's onTouchEvent rather than its
        // item views.
        return true;
    }
}
