/*
 * The abstract base that each device family extends. Discovery and naming members are abstract,
 * while most capability checks have fixed defaults that a family overrides. The create methods are
 * called by the matching ApiBuilder.build(); display and media-player APIs must be given by every
 * family, and the others default to null.
 */
package com.teltetix.androidkit.mitenor;

import android.os.Parcelable;

import java.net.InetAddress;

/**
 * The one base of every device family: who the device is, where it is, what it supports, and the
 * APIs that it gives. By default a device plays media files and HTTP streams, and supports nothing
 * else: no H.264, remote control, split screen, A/V split, ads or AAC-ELD, and gives no audio,
 * authorization or message API; a family says where it does more.
 */
public abstract class DeviceInfo implements Parcelable {

    public abstract String getName();

    public abstract InetAddress getIpAddress();

    public abstract String getVendor();

    /**
     * A parameter that the device announced, such as "deviceid" or the service bits of
     * "mitenor.service.android"; null where it announced none.
     */
    public abstract String getParameter(String name);

    /**
     * A capability text kept per device; setCapability replaces it.
     */
    public abstract String getCapability();

    public abstract void setCapability(String capability);

    public boolean supportImageToH264() {
        return false;
    }

    public boolean supportsRemoteControl() {
        return false;
    }

    public boolean supportH264Streaming() {
        return false;
    }

    public boolean supportMediaFileExtension(String extension) {
        // Every extension passes by default, so "mkv" returns true unless a family overrides this.
        return true;
    }

    public boolean supportsSplitScreen() {
        return false;
    }

    public boolean supportsHttpStreaming() {
        return true;
    }

    public boolean supportAVSplit() {
        return false;
    }

    /**
     * Every family must say whether it can display.
     */
    public abstract boolean supportsDisplay();

    public boolean supportAd() {
        return false;
    }

    public boolean supportAACELD() {
        return false;
    }

    protected AudioApi createAudioApi(AudioApiBuilder builder) {
        // A null here reaches the caller of AudioApiBuilder.build() unchanged.
        return null;
    }

    protected AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder builder) {
        return null;
    }

    /**
     * The display API and the media player API are abstract, so every family must give them.
     */
    protected abstract DisplayApi createDisplayApi(DisplayApiBuilder builder);

    protected abstract MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder);

    protected MessageApi createMessageApi(MessageApiBuilder builder) {
        return null;
    }
}
