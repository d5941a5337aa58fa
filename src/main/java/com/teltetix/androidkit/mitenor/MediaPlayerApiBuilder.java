/*
 * Carries an optional state listener to the device's createMediaPlayerApi, which picks the
 * implementation by device class. AirPlayMediaPlayerApi reads the listener once in its
 * constructor, so it must be set before build; a null listener means no callbacks.
 */
package com.teltetix.androidkit.mitenor;

/**
 * Makes the device's MediaPlayerApi.
 */
public class MediaPlayerApiBuilder extends ApiBuilder {
    private MediaPlayerApi.MediaPlayerStateListener mediaPlayerStateListener;

    public MediaPlayerApiBuilder setMediaPlayerStateListener(MediaPlayerApi.MediaPlayerStateListener mediaPlayerStateListener) {
        this.mediaPlayerStateListener = mediaPlayerStateListener;
        return this;
    }

    public MediaPlayerApi.MediaPlayerStateListener getMediaPlayerStateListener() {
        return mediaPlayerStateListener;
    }

    public MediaPlayerApiBuilder(MiteNorSdk sdk, DeviceInfo device) {
        super(sdk, device);
    }

    @Override
    public MediaPlayerApi build() {
        return getDevice().createMediaPlayerApi(this);
    }
}
