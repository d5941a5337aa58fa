/*
 * Callbacks for a device session's events; every method receives the session that raised the
 * event, so one listener can tell sessions apart, and service events also carry the type and,
 * where given, its on or off state.
 */
package com.teltetix.iezvu;

import session.ProjectorSession;

/**
 * The older remote's view of a device's session: open, the device's service changed (which one it
 * runs now, and each service turned on or off), broken, or closed by the device.
 */
public interface ProjectorSessionListener {
    void onSessionReady(ProjectorSession session);

    void onSessionStateChanged(ProjectorSession session, ServiceType type);

    void onServiceStateChanged(ProjectorSession session, ServiceType type, ServiceState state);

    void onSessionError(ProjectorSession session, Exception reason);

    void onSessionLost(ProjectorSession session);
}
