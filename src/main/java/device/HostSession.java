/*
 * Caches whether this phone is the host of the connected device, reading it from
 * HostControlGateway only when refresh is called. The value starts false and does not change
 * between refreshes.
 */
package device;

import account.HostControlGateway;

/**
 * This phone's standing on the connected device: whether it is the device's host, as the
 * device's control channel last said.
 */
public class HostSession {
    private boolean host;

    public boolean isHost() {
        return host;
    }

    /**
     * Forgets the role until the next refresh.
     */
    public void resetHost() {
        host = false;
    }

    /**
     * Reads the role again from the control channel; without one this phone is no host.
     */
    public void refresh() {
        HostControlGateway gateway = HostControlGateway.getInstance();
        host = gateway != null && gateway.isHost();
    }
}
