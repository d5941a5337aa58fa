package com.teltetix.androidkit.mitenor;

/**
 * The API that shows the phone's pictures and screen on a device. Each device family gives its own from its DeviceInfo.
 */
public abstract class DisplayApi {
}
