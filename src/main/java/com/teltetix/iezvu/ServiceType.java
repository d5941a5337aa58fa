/*
 * Maps each device service to the name it has on the wire, and back again; fromWireName scans
 * every constant and compares the names exactly, so case matters.
 */
package com.teltetix.iezvu;

/**
 * What the device is doing: showing the phone's casts (EZ_CAST), being a DLNA renderer, a
 * Miracast sink, or showing its settings; each is its name on the session's "service" messages.
 */
public enum ServiceType {
    EZ_CAST("ezcast"),
    DLNA("dlna"),
    MIRACAST("miracast"),
    SETTINGS("settings");

    private final String wireName;

    ServiceType(String wireName) {
        this.wireName = wireName;
    }

    public String getWireName() {
        return wireName;
    }

    /**
     * The type of a name on the wire, or null for a name that isn't one.
     */
    public static ServiceType fromWireName(String name) {
        for (ServiceType type : values()) {
            // The constant's own name is the receiver, so a null name only fails to match here,
            // and the method ends by returning null.
            if (type.wireName.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
