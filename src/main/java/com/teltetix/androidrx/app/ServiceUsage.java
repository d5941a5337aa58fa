/*
 * Has no instances and no state: it only holds the Recorder interface, which declares no methods.
 */
package com.teltetix.androidrx.app;

/**
 * How much each service of the app is used.
 */
public final class ServiceUsage {
    private ServiceUsage() {
    }

    /**
     * Keeps the usage of the services.
     */
    public interface Recorder {
    }
}
