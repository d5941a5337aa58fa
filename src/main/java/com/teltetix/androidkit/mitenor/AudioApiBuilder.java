/*
 * Delegates to the device's createAudioApi, which gives null by default.
 */
package com.teltetix.androidkit.mitenor;

/**
 * Makes the device's AudioApi.
 */
public class AudioApiBuilder extends ApiBuilder {
    public AudioApiBuilder(MiteNorSdk sdk, DeviceInfo device) {
        super(sdk, device);
    }

    @Override
    public AudioApi build() {
        return getDevice().createAudioApi(this);
    }
}
