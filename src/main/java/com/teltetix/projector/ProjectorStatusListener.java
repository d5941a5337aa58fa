/*
 * Called on the main thread; onSessionReady receives the device's width and height as its second
 * and third arguments.
 */
package com.teltetix.projector;

/**
 * The device giving its screen to the phone again (with its size) or taking it away.
 */
public interface ProjectorStatusListener {
    void onSessionReady(AccessRequest session, int clientId, int messageId);

    void onSessionStopped(AccessRequest session);
}
