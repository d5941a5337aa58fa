package com.teltetix.androidkit.mitenor;

/**
 * The API that sends the phone's sound to a device. Each device family gives its own from its DeviceInfo.
 */
public abstract class AudioApi {
}
