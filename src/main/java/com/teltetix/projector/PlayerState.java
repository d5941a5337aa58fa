/*
 * The player's state as MediaStreamingProjector tracks it, set by its commands and by the device's
 * reports.
 */
package com.teltetix.projector;

/**
 * What the device's player is doing with the phone's media.
 */
public enum PlayerState {
    STOPPED,
    PLAYING,
    PAUSED
}
