/*
 * Wraps the ProjectorInfo that a search reported and answers name, address and parameters from it.
 * The capability string is held apart and can be replaced later. Both fields travel through a
 * Parcel in a fixed order.
 */
package com.teltetix.androidkit.mitenor;

import android.os.Parcel;

import com.teltetix.falcon.Falcon;

import java.net.InetAddress;

/**
 * A device that Falcon's search found: its name, address and parameters are those that it
 * announced.
 */
public abstract class FalconDeviceInfo extends DeviceInfo {
    protected final Falcon.ProjectorInfo projectorInfo;
    private String capability;

    protected FalconDeviceInfo(Falcon.ProjectorInfo projectorInfo, String capability) {
        this.projectorInfo = projectorInfo;
        this.capability = capability;
    }

    /**
     * Reads in the order writeToParcel writes: the ProjectorInfo first, then the capability. A
     * subclass that adds fields must read them after this and write them after
     * super.writeToParcel.
     */
    protected FalconDeviceInfo(Parcel in) {
        projectorInfo = in.readParcelable(Falcon.ProjectorInfo.class.getClassLoader());
        capability = in.readString();
    }

    public Falcon.ProjectorInfo getProjectorInfo() {
        return projectorInfo;
    }

    @Override
    public String getName() {
        return projectorInfo.getProjectorName();
    }

    @Override
    public InetAddress getIpAddress() {
        return projectorInfo.getAddress();
    }

    @Override
    public String getParameter(String name) {
        return projectorInfo.getParameter(name);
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
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(projectorInfo, flags);
        out.writeString(capability);
    }
}
