/*
 * Floating action button that the user can drag around inside its parent view and still tap. Each
 * constructor installs the button as its own touch listener. ACTION_DOWN stores the finger
 * position and the offset between view and finger. ACTION_MOVE moves the view to follow the
 * finger, keeping it inside the parent below the status bar and above the navigation bar.
 * ACTION_UP turns a release within 10 pixels of the press into a click.
 */
package com.teltetix.iezvu.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class DragAbleFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {

    /**
     * Raw screen coordinates of the press, used on release to tell a tap from a drag.
     */
    private float downX;
    private float downY;
    /**
     * View position minus finger position at the press, so the view keeps the same offset under
     * the finger while it is dragged.
     */
    private float offsetX;
    private float offsetY;

    public DragAbleFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchListener();
    }

    /**
     * Height of the system navigation bar, read from the platform dimen for the current
     * orientation, or 0 if the platform has no such resource.
     */
    private int  getNavigationBarHeight(Context context) {
        int resourceId;
        Resources resources = context.getResources();
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        else
            resourceId =   resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        if (resourceId > 0)
            return resources.getDimensionPixelSize(resourceId);
        return 0;
    }

    private void initTouchListener() {
        this.setOnTouchListener(this);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // The same platform dimen lookup, done for the status bar; the result is the top limit for
        // dragging.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            offsetX = v.getX() - downX;
            offsetY = v.getY() - downY;
            return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            int w = v.getWidth();
            int h = v.getHeight();
            View viewGroup = (View ) v.getParent();

            int parentWidth = viewGroup.getWidth();
            int parentHeight = viewGroup.getHeight() - getNavigationBarHeight(getContext());
            // Clamps x to the range 0 to parentWidth - w; for example, a 1080 px parent and a 168
            // px button allow x from 0 to 912.
            float newX = Math.min(parentWidth - w, Math.max(0, event.getRawX() + offsetX));
            float newY = event.getRawY() + offsetY;
            newY = Math.min(parentHeight - h, Math.max(getStatusBarHeight(), newY));
            // A duration of 0 makes the move take effect at once instead of animating.
            v.animate()
                    .x(newX)
                    .y(newY)
                    .setDuration(0)
                    .start();
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            float upX = event.getRawX();
            float upY = event.getRawY();
            float deltaX = upX - downX;
            float deltaY = upY - downY;
            // A move under 10 px on both axes counts as a tap; anything larger is a drag and is
            // consumed without a click.
            if (Math.abs(deltaX) < 10 && Math.abs(deltaY) < 10) {
                return performClick();
            } else {
                return true;
            }
        }else {
            // Other actions, such as ACTION_CANCEL, go to the normal touch handling.
            return super.onTouchEvent(event);
        }
    }

    public DragAbleFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouchListener();
    }

    public DragAbleFloatingActionButton(Context context) {
        super(context);
        initTouchListener();
    }
}
