package com.teltetix.ezdisplay.activity;

/**
 * A screen that handles the back key itself: onBackPressed returns true when it took the press.
 */
public interface BackPressHandler {
    boolean onBackPressed();
}
