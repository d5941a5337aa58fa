package com.teltetix.androidkit.mitenor.imp.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;
import com.teltetix.falcon.Falcon;

import java.net.InetAddress;

/**
 * A DLNA media renderer, found by the search of kind "dlna": it plays media URLs that its
 * AVTransport service is given ("avtransport" and "renderingcontrol" are its control paths).
 */
public class DlnaDeviceInfo extends DeviceInfo {
    private final Falcon.ProjectorInfo info;
    private String capability = "";

    public DlnaDeviceInfo(Falcon.ProjectorInfo info) {
        this.info = info;
    }

    protected DlnaDeviceInfo(Parcel in) {
        info = in.readParcelable(Falcon.ProjectorInfo.class.getClassLoader());
        capability = in.readString();
    }

    /**
     * "http://ADDRESS:PORT", the renderer's web server.
     */
    public String getBaseUrl() {
        return "http://" + info.getAddress().getHostAddress() + ":" + info.getPort();
    }

    @Override
    public String getName() {
        return info.getProjectorName();
    }

    @Override
    public InetAddress getIpAddress() {
        return info.getAddress();
    }

    @Override
    public String getVendor() {
        return info.getParameter("manufacturer");
    }

    @Override
    public String getParameter(String name) {
        return info.getParameter(name);
    }

    @Override
    public String getCapability() {
        return capability;
    }

    @Override
    public void setCapability(String capability) {
        this.capability = capability;
    }

    /**
     * A renderer plays URLs; it has no screen that the phone draws on.
     */
    @Override
    public boolean supportsDisplay() {
        return false;
    }

    @Override
    protected DisplayApi createDisplayApi(DisplayApiBuilder builder) {
        return null;
    }

    @Override
    protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder) {
        return new DlnaMediaPlayerApi(builder);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(info, flags);
        out.writeString(capability);
    }

    public static final Parcelable.Creator<DlnaDeviceInfo> CREATOR = new Parcelable.Creator<DlnaDeviceInfo>() {
        public DlnaDeviceInfo createFromParcel(Parcel in) {
            return new DlnaDeviceInfo(in);
        }

        public DlnaDeviceInfo[] newArray(int size) {
            return new DlnaDeviceInfo[size];
        }
    };
}
