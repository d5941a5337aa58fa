/*
 * Checks that the pool gives the same session for an address while it works and a new one after it
 * fails, using a session aimed at a local port with nothing listening and waiting until it reports
 * failure.
 */
package session;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.teltetix.falcon.Falcon;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sessions that a device's APIs share: one per address while it works, a new one once it
 * failed (the device went away and came back).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionPoolTest {
    @Test
    public void aFailedSessionIsNotHandedOutAgain() throws Exception {
        InetAddress address = InetAddress.getByName("127.0.0.9");
        int port;
        // Binding to port 0 takes any free port; closing the socket at once leaves that port with
        // nothing listening on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Falcon.ProjectorInfo info = new Falcon.ProjectorInfo(address, port, "Gone", null);
        ProjectorSession first = SessionPool.obtain(address, info);
        // A second request for the same address, while the session has not failed, must return the
        // very same object.
        assertSame(first, SessionPool.obtain(address, info));
        // Polls at most 100 times 50 ms, about 5 s, and stops as soon as the session has failed.
        for (int i = 0; i < 100 && !first.hasFailed(); i++) {
            Thread.sleep(50);
        }
        assertTrue(first.hasFailed());
        assertNotSame(first, SessionPool.obtain(address, info));
    }
}
