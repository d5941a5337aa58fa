/*
 * Builds a jmdns ServiceInfoImpl from a ProjectorInfo found by the search, so such a device can be
 * described as a Bonjour one. The address is kept in a separate field and returned by
 * getInet4Address; it is null when the found address is not IPv4.
 */
package com.teltetix.androidkit.mitenor.imp.bonjour;

import com.teltetix.falcon.Falcon;

import java.net.Inet4Address;
import java.util.Map;

import javax.jmdns.impl.ServiceInfoImpl;

/**
 * The service record of a device that answered the search, in the form that Bonjour devices are
 * described by: its name, port, address and properties.
 */
public class AnnouncedServiceInfo extends ServiceInfoImpl {
    private final Inet4Address address;

    public AnnouncedServiceInfo(String type, Falcon.ProjectorInfo info, Map<String, String> properties) {
        super(type, info.getProjectorName(), "", info.getPort(), 0, 0, false, properties);
        address = info.getAddress() instanceof Inet4Address ? (Inet4Address) info.getAddress() : null;
    }

    @Override
    public Inet4Address getInet4Address() {
        return address;
    }
}
