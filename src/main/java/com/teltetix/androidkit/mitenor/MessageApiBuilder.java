/*
 * Hands itself to the device's createMessageApi, which chooses the MessageApi implementation for
 * that device.
 */
package com.teltetix.androidkit.mitenor;

/**
 * Makes the device's MessageApi.
 */
public class MessageApiBuilder extends ApiBuilder {
    public MessageApiBuilder(MiteNorSdk sdk, DeviceInfo device) {
        super(sdk, device);
    }

    @Override
    public MessageApi build() {
        return getDevice().createMessageApi(this);
    }
}
