/*
 * Keeps a static reference to the single Application object so that static code can reach a
 * Context. It also creates the gallery's data manager and thread pool on first request and hands
 * back the same object afterwards.
 */
package com.teltetix.iezvu.app;

import android.content.Context;

import com.actions.gallery3d.app.GalleryApp;
import com.actions.gallery3d.data.DataManager;

import galleryutil.ThreadPool;

/**
 * The app's Application: it gives code without a Context of its own the app's context, and the
 * gallery its pictures and threads.
 */
public class Application extends android.app.Application implements GalleryApp {
    private static Application instance;
    private DataManager dataManager;
    private ThreadPool threadPool;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static getters return null until this line has run.
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public synchronized DataManager getDataManager() {
        if (dataManager == null) {
            dataManager = new DataManager(this);
        }
        return dataManager;
    }

    @Override
    public synchronized ThreadPool getThreadPool() {
        if (threadPool == null) {
            threadPool = new ThreadPool();
        }
        return threadPool;
    }
}
