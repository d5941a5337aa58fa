package com.teltetix.iezvu.demo;

import com.teltetix.androidkit.mitenor.DeviceInfo;

/**
 * The app's own demo device, which shows what casting does without a device.
 */
public abstract class DemoDeviceInfo extends DeviceInfo {
}
