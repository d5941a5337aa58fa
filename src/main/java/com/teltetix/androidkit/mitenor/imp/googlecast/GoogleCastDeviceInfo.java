package com.teltetix.androidkit.mitenor.imp.googlecast;

import com.teltetix.androidkit.mitenor.DeviceInfo;

/**
 * A Google Cast receiver.
 */
public abstract class GoogleCastDeviceInfo extends DeviceInfo {
}
