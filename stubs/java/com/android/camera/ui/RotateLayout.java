package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the camera app's rotating frame (not served): the frame that holds the focus
 * indicator.
 */
public class RotateLayout extends FrameLayout {
    /**
     * Never rotates its child, unlike the camera app's RotateLayout.
     */
    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
