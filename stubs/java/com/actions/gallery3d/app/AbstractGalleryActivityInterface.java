package com.actions.gallery3d.app;

import android.content.Context;
import android.os.Looper;

import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.data.MediaSet;
import com.actions.gallery3d.ui.GLRoot;

import galleryutil.PanoramaHelpers;
import galleryutil.ThreadPool;

/**
 * Stand-in for the Gallery3D engine (not rebuilt): the screen that holds the gallery; it is told
 * the picture that the user picked.
 */
public interface AbstractGalleryActivityInterface {
    Context getAndroidContext();

    DataManager getDataManager();

    GLRoot getGLRoot();

    GalleryActionBar getGalleryActionBar();

    Looper getMainLooper();

    OrientationManager getOrientationManager();

    PanoramaHelpers.PanoramaViewHelper getPanoramaViewHelper();

    StateManager getStateManager();

    ThreadPool getThreadPool();

    TransitionStore getTransitionStore();

    void onGetContent(MediaItem item, MediaSet set, int index);
}
