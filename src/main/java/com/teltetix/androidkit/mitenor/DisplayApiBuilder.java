/*
 * Collects the display listener and hands itself to the device's createDisplayApi, so the device's
 * class picks the implementation; a device that cannot display, such as DlnaDeviceInfo, returns
 * null.
 */
package com.teltetix.androidkit.mitenor;

/**
 * Makes the device's DisplayApi.
 */
public class DisplayApiBuilder extends ApiBuilder {
    private DisplayApi.DisplayListener displayListener;

    public DisplayApiBuilder setDisplayListener(DisplayApi.DisplayListener displayListener) {
        this.displayListener = displayListener;
        return this;
    }

    public DisplayApi.DisplayListener getDisplayListener() {
        return displayListener;
    }

    public DisplayApiBuilder(MiteNorSdk sdk, DeviceInfo device) {
        super(sdk, device);
    }

    @Override
    public DisplayApi build() {
        return getDevice().createDisplayApi(this);
    }
}
