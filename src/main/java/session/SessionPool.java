/*
 * Keeps one session per device address and counts its users. obtain hands out the address's
 * session, or a new one when there is none or it failed; release closes a session only when its
 * count reaches zero. Both are synchronized on the class, so counting and replacing never
 * interleave.
 */
package session;

import com.teltetix.falcon.Falcon;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * One session per device address, shared by every API of that device and closed when the last
 * one releases it.
 */
public final class SessionPool {
    private static final Map<InetAddress, ProjectorSession> sessions = new HashMap<>();
    /**
     * Counts per session, not per address, so a failed session that was replaced keeps its own
     * count until its users release it.
     */
    private static final Map<ProjectorSession, Integer> users = new HashMap<>();

    private SessionPool() {
    }

    public static synchronized ProjectorSession obtain(InetAddress address, Falcon.ProjectorInfo projectorInfo) {
        ProjectorSession session = sessions.get(address);
        // A session that failed (the device went away) is not handed out again: a new one is made.
        if (session == null || session.hasFailed()) {
            session = new PositionalSession(projectorInfo);
            sessions.put(address, session);
            users.put(session, 0);
        }
        // Example: two obtains for one address give a count of 2. One release leaves 1; the next
        // closes the session.
        users.put(session, users.get(session) + 1);
        return session;
    }

    public static synchronized void release(ProjectorSession session) {
        Integer count = users.get(session);
        if (count == null) {
            // Releasing a session the pool does not count, or releasing it more times than it was
            // obtained, does nothing.
            return;
        }
        if (count > 1) {
            users.put(session, count - 1);
        } else {
            users.remove(session);
            // Removes the address's entry only if it still points at this session, so releasing a
            // replaced, failed session leaves its successor in place.
            sessions.values().remove(session);
            session.close();
        }
    }
}
