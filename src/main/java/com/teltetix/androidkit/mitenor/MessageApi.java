package com.teltetix.androidkit.mitenor;

/**
 * Exchanges messages with a device; no family in this app gives one.
 */
public interface MessageApi extends Api {
}
