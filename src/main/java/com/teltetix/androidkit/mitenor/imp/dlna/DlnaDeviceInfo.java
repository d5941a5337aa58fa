/*
 * Describes a renderer from the ProjectorInfo it announced. It offers a media player only, so
 * createDisplayApi gives null and supportsDisplay is false. Its web server's URL comes from the
 * announced address and port, and its vendor comes from the "manufacturer" parameter.
 */
package com.teltetix.androidkit.mitenor.imp.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;
import com.teltetix.androidkit.mitenor.FalconDeviceInfo;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;
import com.teltetix.falcon.Falcon;

/**
 * A DLNA media renderer, found by the search of kind "dlna": it plays media URLs that its
 * AVTransport service is given ("avtransport" and "renderingcontrol" are its control paths).
 */
public class DlnaDeviceInfo extends FalconDeviceInfo {
    public DlnaDeviceInfo(Falcon.ProjectorInfo info) {
        // Every renderer starts with an empty capability, which setCapability can replace later.
        super(info, "");
    }

    protected DlnaDeviceInfo(Parcel in) {
        super(in);
    }

    /**
     * "http://ADDRESS:PORT", the renderer's web server.
     */
    public String getBaseUrl() {
        return "http://" + projectorInfo.getAddress().getHostAddress() + ":" + projectorInfo.getPort();
    }

    @Override
    public String getVendor() {
        return projectorInfo.getParameter("manufacturer");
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
        // Callers that build a DisplayApi for this device get null and must check for it.
        return null;
    }

    @Override
    protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder) {
        return new DlnaMediaPlayerApi(builder);
    }

    /**
     * Android rebuilds the device from a Parcel through this public static field named CREATOR;
     * the Parcel constructor reads what FalconDeviceInfo wrote.
     */
    public static final Parcelable.Creator<DlnaDeviceInfo> CREATOR = new Parcelable.Creator<DlnaDeviceInfo>() {
        public DlnaDeviceInfo createFromParcel(Parcel in) {
            return new DlnaDeviceInfo(in);
        }

        public DlnaDeviceInfo[] newArray(int size) {
            return new DlnaDeviceInfo[size];
        }
    };
}
