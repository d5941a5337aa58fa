/*
 * Builds display sessions over pooled device sessions and hands them back. Pair every create with
 * a release, which detaches the listener and returns the session to the pool.
 */
package display;

import com.teltetix.falcon.Falcon;

import java.net.InetAddress;
import java.net.UnknownHostException;

import session.PositionalSession;
import session.SessionPool;

/**
 * Display sessions for a device's address and port, over the one session per device that its
 * other APIs share (session.SessionPool).
 */
public final class SessionFactory {
    private SessionFactory() {
    }

    /**
     * The version is the device's display server's; every version speaks the same session.
     */
    public static DisplaySession create(String version, String address, int port) {
        try {
            // Resolving a host name may block on a lookup; an unresolvable address becomes an
            // unchecked IllegalArgumentException.
            InetAddress device = InetAddress.getByName(address);
            return new RegionSession((PositionalSession) SessionPool.obtain(device, new Falcon.ProjectorInfo(device, port, null, null)));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("not a device address: " + address, e);
        }
    }

    public static void release(DisplaySession session) {
        // The listener goes first, so the pooled session stops calling back into this display
        // session before it is released.
        session.session.removeRemoteListener(session);
        SessionPool.release(session.session);
    }
}
