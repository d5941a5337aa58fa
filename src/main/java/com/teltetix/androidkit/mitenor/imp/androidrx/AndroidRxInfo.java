/*
 * Describes a discovered device whose service record carries a deviceid property. It reports a
 * fixed set of capabilities and builds only display and media player APIs for that device. The
 * device id is read once from the service record and kept beside the Bonjour fields the superclass
 * holds. It is written to a Parcel after those fields so the object can be rebuilt on the other
 * side.
 */
package com.teltetix.androidkit.mitenor.imp.androidrx;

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

import rxapi.RxDisplayApi;
import rxapi.RxMediaPlayerApi;

public class AndroidRxInfo extends BonjourDeviceInfo {
    private String deviceId;

    public AndroidRxInfo(ServiceInfo serviceInfo) {
        super(serviceInfo);
        deviceId = serviceInfo.getPropertyString("deviceid");
    }

    @Override
    public String getCapability() {
        return null;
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
        return true;
    }

    @Override
    public boolean supportMediaFileExtension(String ext) {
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
        return true;
    }

    @Override
    public void setCapability(String cap) {
    }

    @Override
    public boolean supportAACELD() {
        return false;
    }

    @Override
    public String getParameter(String name) {
        // The service key is matched ignoring case and answered with the hex text of a fixed
        // number. "deviceid" is matched exactly and comes from the stored field. Any other name
        // falls back to the service record's properties, which give null for unknown names. A null
        // name throws NullPointerException here.
        if (name.equalsIgnoreCase("mitenor.service.android")) return Long.toHexString(1291471);
        else if (name.equals("deviceid")) return deviceId;
        else return getProperty(name);
    }

    @Override
    protected AudioApi createAudioApi(AudioApiBuilder b) {
        return null;
    }

    @Override
    protected AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder b) {
        return null;
    }

    /**
     * Display and media player are the only APIs built for this device; the audio, authorization
     * and message creators return null.
     */
    @Override
    protected DisplayApi createDisplayApi(DisplayApiBuilder b) {
        return new RxDisplayApi(b);
    }

    @Override
    protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder b) {
        return new RxMediaPlayerApi(b);
    }

    @Override
    protected MessageApi createMessageApi(MessageApiBuilder b) {
        return null;
    }

    public static final Parcelable.Creator<AndroidRxInfo> CREATOR = new Parcelable.Creator<AndroidRxInfo>() {
        // Used by Android to rebuild an instance from a Parcel written by writeToParcel.
        public AndroidRxInfo createFromParcel(Parcel in) {
            return new AndroidRxInfo(in);
        }

        public AndroidRxInfo[] newArray(int size) {
            return new AndroidRxInfo[size];
        }
    };

    /**
     * Writes the superclass fields first and the device id last, and the Parcel constructor must
     * read them in that same order.
     */
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(deviceId);
    }

    public AndroidRxInfo(Parcel in) {
        super(in);
        deviceId = in.readString();
    }
}
