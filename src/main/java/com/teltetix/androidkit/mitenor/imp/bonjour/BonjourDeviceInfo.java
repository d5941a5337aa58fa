/*
 * Holds the address, port, name and text properties of a device found through jmdns service
 * discovery, captured once from a ServiceInfo. The same fields are written to a Parcel and read
 * back by the Parcel constructor, and subclasses append their own fields after these.
 */
package com.teltetix.androidkit.mitenor.imp.bonjour;

import android.os.Parcel;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.ServiceInfo;

public abstract class BonjourDeviceInfo extends DeviceInfo {
    
    private int port;
    private InetAddress ipAddress;
    private String name;
    /**
     * Filled from the service record or from a Parcel; its values are Strings, which getProperty
     * returns through a cast.
     */
    private Map properties = new HashMap();
    
    public int getPort() {
        return port;
    }

    @Override
    public InetAddress getIpAddress() {
        return ipAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVendor() {
        return "MiteNor";
    }

    public BonjourDeviceInfo(ServiceInfo serviceInfo) {
        port = serviceInfo.getPort();
        ipAddress = serviceInfo.getInet4Address();
        name = serviceInfo.getName();
        
        Enumeration<String> propertyNames = serviceInfo.getPropertyNames();
        // A record without properties leaves the map empty rather than failing.
        if (propertyNames != null) {
            while(propertyNames.hasMoreElements()) {
                String propName = propertyNames.nextElement();
                properties.put(propName, serviceInfo.getPropertyString(propName));
            }
        }
    }
    
    public String getProperty(String propName) {
        return (String) properties.get(propName);
    }
    
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(port);
        out.writeSerializable(ipAddress);
        out.writeString(name);
        out.writeMap(properties);
    }

    public BonjourDeviceInfo(Parcel in) {
        port = in.readInt();
        ipAddress = (InetAddress) in.readSerializable();
        name = in.readString();
        // readMap fills the map the field initializer has already created, and the reads follow
        // the same order as writeToParcel.
        in.readMap(properties, null);
    }
}
