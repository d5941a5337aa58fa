package com.teltetix.androidkit.mitenor.imp.googlecast;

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

import app.display.AuthorizationApiImpl;
import app.display.MediaPlayerApiImpl;
import app.mitenor.MiteNorDisplayApi;

/**
 * A Google Cast receiver: it grants display as soon as its Cast session is ready, shows pictures,
 * and plays media URLs (app/display); its properties are those of its service record.
 */
public class GoogleCastDeviceInfo extends BonjourDeviceInfo {
    private String capability = "";

    public GoogleCastDeviceInfo(ServiceInfo serviceInfo) {
        super(serviceInfo);
    }

    protected GoogleCastDeviceInfo(Parcel in) {
        super(in);
        capability = in.readString();
    }

    @Override
    public String getVendor() {
        return getProperty("md");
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
    protected AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder builder) {
        return new AuthorizationApiImpl(builder);
    }

    @Override
    protected DisplayApi createDisplayApi(DisplayApiBuilder builder) {
        return new MiteNorDisplayApi(builder);
    }

    @Override
    protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder) {
        return new MediaPlayerApiImpl(builder);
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

    public static final Parcelable.Creator<GoogleCastDeviceInfo> CREATOR = new Parcelable.Creator<GoogleCastDeviceInfo>() {
        public GoogleCastDeviceInfo createFromParcel(Parcel in) {
            return new GoogleCastDeviceInfo(in);
        }

        public GoogleCastDeviceInfo[] newArray(int size) {
            return new GoogleCastDeviceInfo[size];
        }
    };
}
