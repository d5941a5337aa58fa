/*
 * Describes a Cast receiver found through its DNS-SD service record and picks the authorization,
 * display and media player APIs that drive it. The vendor is read from the record's "md" property.
 * The object can travel in a parcel and is rebuilt by CREATOR through the protected constructor.
 */
package com.teltetix.androidkit.mitenor.imp.googlecast;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.mitenor.AuthorizationApi;
import com.teltetix.androidkit.mitenor.AuthorizationApiBuilder;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;
import com.teltetix.androidkit.mitenor.imp.bonjour.BonjourReceiverInfo;

import javax.jmdns.ServiceInfo;

import app.display.AuthorizationApiImpl;
import app.display.MediaPlayerApiImpl;
import app.mitenor.MiteNorDisplayApi;

/**
 * A Google Cast receiver: it grants display as soon as its Cast session is ready, shows pictures,
 * and plays media URLs (app/display); its properties are those of its service record.
 */
public class GoogleCastDeviceInfo extends BonjourReceiverInfo {

    public GoogleCastDeviceInfo(ServiceInfo serviceInfo) {
        super(serviceInfo);
    }

    protected GoogleCastDeviceInfo(Parcel in) {
        super(in);
    }

    @Override
    public String getVendor() {
        return getProperty("md");
    }

    @Override
    protected AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder builder) {
        return new AuthorizationApiImpl(builder);
    }

    @Override
    protected DisplayApi createDisplayApi(DisplayApiBuilder builder) {
        // Display goes through the mitenor implementation, while authorization and media playback
        // use the app.display ones.
        return new MiteNorDisplayApi(builder);
    }

    @Override
    protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder) {
        return new MediaPlayerApiImpl(builder);
    }

    /**
     * Android uses this creator to rebuild the receiver info on the other side of a parcel.
     */
    public static final Parcelable.Creator<GoogleCastDeviceInfo> CREATOR = new Parcelable.Creator<GoogleCastDeviceInfo>() {
        public GoogleCastDeviceInfo createFromParcel(Parcel in) {
            return new GoogleCastDeviceInfo(in);
        }

        public GoogleCastDeviceInfo[] newArray(int size) {
            return new GoogleCastDeviceInfo[size];
        }
    };
}
