package com.teltetix.androidkit.mitenor;

/**
 * The API that asks a device for the right to show on it. Each device family gives its own from its DeviceInfo.
 */
public abstract class AuthorizationApi {
}
