/*
 * A single hook that tells the web viewer whether to enable gesture detection.
 */
package com.teltetix.iezvu.function.servicefunc;

public interface WebTouchInterface {
    boolean supportGestureDetector();
}
