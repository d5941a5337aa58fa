/*
 * The yes or no that awaitDecision makes of the device's reply to a display request.
 */
package com.teltetix.projector;

/**
 * The device's answer to the phone's asking for its screen.
 */
public enum AccessDecision {
    ALLOW,
    DENY
}
