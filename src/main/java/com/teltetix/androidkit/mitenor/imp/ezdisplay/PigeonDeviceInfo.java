package com.teltetix.androidkit.mitenor.imp.ezdisplay;

import com.teltetix.androidkit.mitenor.DeviceInfo;

/**
 * A device of the app's own family (Pigeon), found by the SDK's discovery.
 */
public abstract class PigeonDeviceInfo extends DeviceInfo {
}
