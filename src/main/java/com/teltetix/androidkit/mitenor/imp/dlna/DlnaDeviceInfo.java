package com.teltetix.androidkit.mitenor.imp.dlna;

import com.teltetix.androidkit.mitenor.DeviceInfo;

/**
 * A DLNA media renderer.
 */
public abstract class DlnaDeviceInfo extends DeviceInfo {
}
