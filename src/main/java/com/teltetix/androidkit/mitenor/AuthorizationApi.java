/*
 * A request to display at a given size, answered as a grant with a size or as a denial with a
 * reason.
 */
package com.teltetix.androidkit.mitenor;

/**
 * Asks a device for the right to show on it; the answer comes to the listener.
 */
public interface AuthorizationApi extends Api {

    interface AuthorizationListener {
        enum DeniedReason {
            /**
             * The only reason given for a denial is that the device is full.
             */
            FULLY_OCCUPIED
        }

        void authorizationIsGranted(AuthorizationApi authorizationApi, int width, int height);

        void authorizationIsDenied(AuthorizationApi authorizationApi, DeniedReason reason);
    }

    void requestToDisplay(int width, int height);

    void cancelPendingRequest();
}
