package com.teltetix.ezdisplay.activity;

/**
 * isEnabled tells whether this handler currently takes back presses.
 */
public interface BackPressHandler {
    boolean isEnabled();
}
