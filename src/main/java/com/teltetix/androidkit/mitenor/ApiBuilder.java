/*
 * Holds what every device API needs. Each subclass's build() hands itself to the device's matching
 * create method, which reads the context, device and connection manager back from it.
 */
package com.teltetix.androidkit.mitenor;

import android.content.Context;

/**
 * What an API is made from: the SDK, the device and who is told of connection failures. build()
 * asks the device's family for its API.
 */
public abstract class ApiBuilder {
    private final MiteNorSdk sdk;
    private final DeviceInfo device;
    /**
     * Optional; it stays null unless set before build().
     */
    private ConnectionManager connectionManager;

    protected ApiBuilder(MiteNorSdk sdk, DeviceInfo device) {
        this.sdk = sdk;
        this.device = device;
    }

    public Context getContext() {
        return sdk.getContext();
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * Returns this, so calls can be chained before build().
     */
    public ApiBuilder setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        return this;
    }

    /**
     * The device family's API, or null where the family has none of this kind.
     */
    public abstract Api build();
}
