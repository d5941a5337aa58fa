/*
 * Ties an AirPlay service record to the two APIs this app drives on it. createDisplayApi and
 * createMediaPlayerApi each return a new object bound to this device, and createAuthorizationApi
 * returns null. The Parcel constructor and CREATOR let the device pass between Android components.
 */
package com.teltetix.androidkit.mitenor.imp.airplay;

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

/**
 * An AirPlay receiver: it shows pictures (PUT /photo) and plays media URLs (POST /play) on its
 * AirPlay port; its properties are those of its service record, such as "rmodel".
 */
public class AirPlayDeviceInfo extends BonjourReceiverInfo {

    public AirPlayDeviceInfo(ServiceInfo serviceInfo) {
        super(serviceInfo);
    }

    /**
     * Reads what BonjourReceiverInfo writes, so the field order stays that of the superclasses.
     */
    protected AirPlayDeviceInfo(Parcel in) {
        super(in);
    }

    /**
     * AirPlay asks no authorization of this app.
     */
    @Override
    protected AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder builder) {
        return null;
    }

    @Override
    protected DisplayApi createDisplayApi(DisplayApiBuilder builder) {
        // AirPlayDisplayApi casts the builder's device back to AirPlayDeviceInfo, so the builder
        // must carry this class.
        return new AirPlayDisplayApi(builder);
    }

    @Override
    protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder) {
        return new AirPlayMediaPlayerApi(builder);
    }

    /**
     * Android looks up this field by name to rebuild the device from a Parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<AirPlayDeviceInfo> CREATOR = new Parcelable.Creator<AirPlayDeviceInfo>() {
        public AirPlayDeviceInfo createFromParcel(Parcel in) {
            return new AirPlayDeviceInfo(in);
        }

        public AirPlayDeviceInfo[] newArray(int size) {
            return new AirPlayDeviceInfo[size];
        }
    };
}
