/*
 * Reads the phone's place straight from the shared session on every call; the layout is held in
 * the session's duration field.
 */
package display;

import session.PositionalSession;

/**
 * A display session that tells the phone's place: the number of places of the device's screen
 * (its layout) and which of them is the phone's (0 before the device gives one).
 */
public class RegionSession extends DisplaySession {
    RegionSession(PositionalSession session) {
        super(session);
    }

    public int getLayout() {
        return session.getDuration();
    }

    public int getPosition() {
        return session.getPosition();
    }
}
