/*
 * Static entry points that open a MediaStreamingProjector for a discovered device and let it go
 * again. Every way of obtaining one goes through obtain. Every release goes through the request's
 * own release, which hands the pooled session back once queued sends have gone out.
 */
package com.teltetix.projector;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Hands out the phone's hold on a device's screen and player, at the address and port that the
 * device's discovery gave.
 */
public final class AccessManager {
    private AccessManager() {
    }

    public static AccessRequest obtain(String serverVersion, String serverAddress, int port) {
        try {
            // The address is a numeric one from discovery, so nothing is looked up.
            return new MediaStreamingProjector(InetAddress.getByName(serverAddress), port);
        } catch (UnknownHostException e) {
            // A host string that can't be turned into an address surfaces as an unchecked error
            // carrying that string.
            throw new IllegalArgumentException(serverAddress, e);
        }
    }

    public static void release(AccessRequest request) {
        // Call this once per obtained request. It shuts down the request's sender, so that request
        // can't queue anything afterwards.
        request.release();
    }

    public static AccessRequest create(String serverVersion, String serverAddress, int port) {
        return obtain(serverVersion, serverAddress, port);
    }

    /**
     * The hold on a device's screen that the older remote asks with (awaitDecision) and keeps while
     * its tab screen runs.
     */
    public static AccessRequest requestAccess(String serverVersion, String serverAddress, int port) {
        return obtain(serverVersion, serverAddress, port);
    }

    public static void releaseAccess(AccessRequest request) {
        release(request);
    }
}
