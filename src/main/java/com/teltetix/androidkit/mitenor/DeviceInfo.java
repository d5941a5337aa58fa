package com.teltetix.androidkit.mitenor;

import android.os.Parcelable;

import java.net.InetAddress;

/**
 * The one base of every device family: who the device is, where it is, what it supports, and the
 * APIs that it gives.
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

    public abstract String getCapability();

    public abstract void setCapability(String capability);

    public abstract boolean supportImageToH264();

    public abstract boolean supportsRemoteControl();

    public abstract boolean supportH264Streaming();

    public abstract boolean supportMediaFileExtension(String extension);

    public abstract boolean supportsSplitScreen();

    public abstract boolean supportsHttpStreaming();

    public abstract boolean supportAVSplit();

    public abstract boolean supportsDisplay();

    public abstract boolean supportAd();

    public abstract boolean supportAACELD();

    protected abstract AudioApi createAudioApi(AudioApiBuilder builder);

    protected abstract AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder builder);

    protected abstract DisplayApi createDisplayApi(DisplayApiBuilder builder);

    protected abstract MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder);

    protected abstract MessageApi createMessageApi(MessageApiBuilder builder);
}
