package com.teltetix.androidkit.mitenor;

/**
 * The API that plays media on a device. Each device family gives its own from its DeviceInfo.
 */
public abstract class MediaPlayerApi {
}
