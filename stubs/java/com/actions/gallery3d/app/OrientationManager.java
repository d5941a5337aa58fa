package com.actions.gallery3d.app;

import android.app.Activity;

/**
 * Stand-in for the Gallery3D engine (not rebuilt): the engine turns its pictures with the phone;
 * the stand-in gallery leaves that to the views.
 */
public class OrientationManager {
    public OrientationManager(Activity activity) {
    }

    public void pause() {
    }

    public void resume() {
    }
}
