/*
 * The connection lifecycle shared by every device API.
 */
package com.teltetix.androidkit.mitenor;

/**
 * An API of a device: it reaches the device from connect until disconnect.
 */
public interface Api {
    void connect();

    void disconnect();
}
