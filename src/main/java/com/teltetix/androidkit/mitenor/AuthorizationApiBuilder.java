/*
 * Carries the authorization listener into the device's createAuthorizationApi.
 */
package com.teltetix.androidkit.mitenor;

/**
 * Makes the device's AuthorizationApi.
 */
public class AuthorizationApiBuilder extends ApiBuilder {
    private AuthorizationApi.AuthorizationListener authorizationListener;

    /**
     * The listener must be set before build() for the API to get it.
     */
    public AuthorizationApiBuilder setAuthorizationListener(AuthorizationApi.AuthorizationListener authorizationListener) {
        this.authorizationListener = authorizationListener;
        return this;
    }

    public AuthorizationApi.AuthorizationListener getAuthorizationListener() {
        return authorizationListener;
    }

    public AuthorizationApiBuilder(MiteNorSdk sdk, DeviceInfo device) {
        super(sdk, device);
    }

    @Override
    public AuthorizationApi build() {
        return getDevice().createAuthorizationApi(this);
    }
}
