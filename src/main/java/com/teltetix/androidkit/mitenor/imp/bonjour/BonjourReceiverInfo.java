/*
 * Adds a replaceable capability string to BonjourDeviceInfo and answers getParameter from the
 * service record's properties. The capability starts empty and travels in the Parcel after the
 * superclass's fields.
 */
package com.teltetix.androidkit.mitenor.imp.bonjour;

import android.os.Parcel;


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
        // Read after super(in) because writeToParcel writes it after super.writeToParcel; the two
        // orders must match.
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
    public boolean supportsDisplay() {
        return true;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(capability);
    }
}
