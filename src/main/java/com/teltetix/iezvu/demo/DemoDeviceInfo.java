/*
 * Describes a demo device backed by a DemoInfo. One shared instance is built lazily with a fixed
 * name and model. Its address is the loopback address, and display and media playback go to local
 * implementations. It can be parcelled, writing id, name and model and reading them back in that
 * same order.
 */
package com.teltetix.iezvu.demo;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;

import java.net.InetAddress;

import app.player2.ScreenDisplayApi;
import app.player2.VlcMediaPlayerApi;

/**
 * The app's own demo device, which shows what casting does without a device: it is the phone
 * itself, its media plays in a local player, and it has no screen to display on, no sound and no
 * authorization to ask.
 */
public class DemoDeviceInfo extends DeviceInfo {
    /**
     * Created on the first getInstance call, which is synchronized so concurrent callers get the
     * same object.
     */
    private static DemoDeviceInfo instance;

    private final DemoInfo info;

    public DemoDeviceInfo(DemoInfo info) {
        this.info = info;
    }

    public static DemoDeviceInfo createDemoDevice() {
        // The id is not set here, so for this instance getParameter("deviceid") returns null.
        DemoInfo info = new DemoInfo();
        info.setName("MiteNorDemo");
        info.setModel("Demo");
        return new DemoDeviceInfo(info);
    }

    public static synchronized DemoDeviceInfo getInstance() {
        if (instance == null) {
            instance = createDemoDevice();
        }
        return instance;
    }

    @Override
    public String getName() {
        return info.getName();
    }

    @Override
    public InetAddress getIpAddress() {
        // The loopback address, so any code that reaches the device by its address talks to this
        // phone.
        return InetAddress.getLoopbackAddress();
    }

    @Override
    public String getVendor() {
        return "MiteNor";
    }

    @Override
    public String getParameter(String name) {
        // Only two parameter names are known and any other returns null; a null name makes the
        // string switch throw NullPointerException.
        switch (name) {
            case "deviceid":
                return info.getId();
            case "model":
                return info.getModel();
            default:
                return null;
        }
    }

    @Override
    public String getCapability() {
        // There are no capabilities, and setCapability ignores what it is given, so this value
        // stays empty.
        return "";
    }

    @Override
    public void setCapability(String capability) {
    }

    @Override
    public boolean supportsDisplay() {
        return true;
    }

    @Override
    protected DisplayApi createDisplayApi(DisplayApiBuilder builder) {
        return new ScreenDisplayApi(builder);
    }

    @Override
    protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder) {
        return new VlcMediaPlayerApi(builder);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in createFromParcel; changing one without
        // the other mixes up id, name and model.
        out.writeString(info.getId());
        out.writeString(info.getName());
        out.writeString(info.getModel());
    }

    public static final Parcelable.Creator<DemoDeviceInfo> CREATOR = new Parcelable.Creator<DemoDeviceInfo>() {
        public DemoDeviceInfo createFromParcel(Parcel in) {
            DemoInfo info = new DemoInfo();
            info.setId(in.readString());
            info.setName(in.readString());
            info.setModel(in.readString());
            return new DemoDeviceInfo(info);
        }

        public DemoDeviceInfo[] newArray(int size) {
            return new DemoDeviceInfo[size];
        }
    };
}
