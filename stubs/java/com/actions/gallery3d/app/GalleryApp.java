package com.actions.gallery3d.app;

import com.actions.gallery3d.data.DataManager;

import galleryutil.ThreadPool;

/**
 * Stand-in for the Gallery3D engine (not rebuilt): what the gallery needs from the app's
 * Application.
 */
public interface GalleryApp {
    DataManager getDataManager();

    ThreadPool getThreadPool();
}
