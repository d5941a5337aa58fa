package com.teltetix.androidkit.mitenor;

/**
 * The API that exchanges messages with a device. Each device family gives its own from its DeviceInfo.
 */
public abstract class MessageApi {
}
