package com.teltetix.androidkit.mitenor.imp.bonjour;

import android.os.Parcel;

import com.teltetix.androidkit.mitenor.AudioApi;
import com.teltetix.androidkit.mitenor.AudioApiBuilder;
import com.teltetix.androidkit.mitenor.MessageApi;
import com.teltetix.androidkit.mitenor.MessageApiBuilder;

import javax.jmdns.ServiceInfo;

/**
 * A receiver found over Bonjour that shows pictures and plays media URLs, as AirPlay and Google
 * Cast receivers do: its parameters are its service record's properties, and it takes no sound
 * stream or messages from this app.
 */
public abstract class BonjourReceiverInfo extends BonjourDeviceInfo {
    private String capability = "";

    public BonjourReceiverInfo(ServiceInfo serviceInfo) {
        super(serviceInfo);
    }

    protected BonjourReceiverInfo(Parcel in) {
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

    @Override
    protected AudioApi createAudioApi(AudioApiBuilder builder) {
        return null;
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
}
