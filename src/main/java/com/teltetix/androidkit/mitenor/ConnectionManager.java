/*
 * The callback that APIs call when their connection fails.
 */
package com.teltetix.androidkit.mitenor;

/**
 * Told when an API loses, or can't reach, its device.
 */
public interface ConnectionManager {
    void onConnectionFailed(Api api, Exception exception);
}
