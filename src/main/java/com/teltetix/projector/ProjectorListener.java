/*
 * AccessRequest posts these on the main thread. Progress comes once per picture, with both counts
 * equal to the picture's length.
 */
package com.teltetix.projector;

/**
 * The session itself: a picture sent (bytes sent of all), or the connection broken.
 */
public interface ProjectorListener {
    void onSessionAttached(AccessRequest session);

    void onSessionProgress(AccessRequest session, int progress, int total);

    void onSessionError(AccessRequest session, Exception e);
}
