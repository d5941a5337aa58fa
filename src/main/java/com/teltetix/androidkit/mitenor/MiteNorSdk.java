/*
 * Lazily creates one static instance around the application context and, on first request, one
 * DeviceFinder that every caller then shares. Both getters are synchronized, so two concurrent
 * first calls still make a single object.
 */
package com.teltetix.androidkit.mitenor;

import android.content.Context;

import com.teltetix.iezvu.app.Application;

/**
 * The SDK's entry: the app's context and the one device finder.
 */
public class MiteNorSdk {
    private static MiteNorSdk sharedSdk;

    private final Context context;
    private DeviceFinder deviceFinder;

    private MiteNorSdk(Context context) {
        this.context = context;
    }

    public static synchronized MiteNorSdk getSharedSdk() {
        if (sharedSdk == null) {
            sharedSdk = new MiteNorSdk(Application.getAppContext());
        }
        return sharedSdk;
    }

    public Context getContext() {
        return context;
    }

    public synchronized DeviceFinder getDeviceFinder() {
        if (deviceFinder == null) {
            deviceFinder = new DeviceFinder();
        }
        return deviceFinder;
    }
}
