package com.teltetix.androidkit.mitenor.imp.airplay;

import com.teltetix.androidkit.mitenor.DeviceInfo;

/**
 * An AirPlay receiver.
 */
public abstract class AirPlayDeviceInfo extends DeviceInfo {
}
