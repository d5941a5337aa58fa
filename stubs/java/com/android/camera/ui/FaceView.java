package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the camera app's face marks (not served): the live camera starts no face
 * detection, so there is nothing to mark.
 */
public class FaceView extends View {
    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
