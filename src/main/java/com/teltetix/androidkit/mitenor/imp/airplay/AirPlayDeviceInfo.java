package com.teltetix.androidkit.mitenor.imp.airplay;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.mitenor.AudioApi;
import com.teltetix.androidkit.mitenor.AudioApiBuilder;
import com.teltetix.androidkit.mitenor.AuthorizationApi;
import com.teltetix.androidkit.mitenor.AuthorizationApiBuilder;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;
import com.teltetix.androidkit.mitenor.MessageApi;
import com.teltetix.androidkit.mitenor.MessageApiBuilder;
import com.teltetix.androidkit.mitenor.imp.bonjour.BonjourDeviceInfo;

import javax.jmdns.ServiceInfo;

/**
 * An AirPlay receiver: it shows pictures (PUT /photo) and plays media URLs (POST /play) on its
 * AirPlay port; its properties are those of its service record, such as "rmodel".
 */
public class AirPlayDeviceInfo extends BonjourDeviceInfo {
    private String capability = "";

    public AirPlayDeviceInfo(ServiceInfo serviceInfo) {
        super(serviceInfo);
    }

    protected AirPlayDeviceInfo(Parcel in) {
        super(in);
        capability = in.readString();
    }

    @Override
    public String getParameter(String name) {
        return getProperty(name);
    }

    @Override
    public String getCapability() {
        return capability;
    }

    @Override
    public void setCapability(String capability) {
        this.capability = capability;
    }

    @Override
    public boolean supportImageToH264() {
        return false;
    }

    @Override
    public boolean supportsRemoteControl() {
        return false;
    }

    @Override
    public boolean supportH264Streaming() {
        return false;
    }

    @Override
    public boolean supportMediaFileExtension(String extension) {
        return true;
    }

    @Override
    public boolean supportsSplitScreen() {
        return false;
    }

    @Override
    public boolean supportsHttpStreaming() {
        return true;
    }

    @Override
    public boolean supportAVSplit() {
        return false;
    }

    @Override
    public boolean supportsDisplay() {
        return true;
    }

    @Override
    public boolean supportAd() {
        return false;
    }

    @Override
    public boolean supportAACELD() {
        return false;
    }

    /**
     * AirPlay takes no sound stream, authorization or messages from this app.
     */
    @Override
    protected AudioApi createAudioApi(AudioApiBuilder builder) {
        return null;
    }

    @Override
    protected AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder builder) {
        return null;
    }

    @Override
    protected DisplayApi createDisplayApi(DisplayApiBuilder builder) {
        return new AirPlayDisplayApi(builder);
    }

    @Override
    protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder) {
        return new AirPlayMediaPlayerApi(builder);
    }

    @Override
    protected MessageApi createMessageApi(MessageApiBuilder builder) {
        return null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(capability);
    }

    public static final Parcelable.Creator<AirPlayDeviceInfo> CREATOR = new Parcelable.Creator<AirPlayDeviceInfo>() {
        public AirPlayDeviceInfo createFromParcel(Parcel in) {
            return new AirPlayDeviceInfo(in);
        }

        public AirPlayDeviceInfo[] newArray(int size) {
            return new AirPlayDeviceInfo[size];
        }
    };
}
