/*
 * Asks the connected projector session for permission to display at a given size and reports the
 * answer to the builder's listener. When the request is granted, the listener gets the session's
 * duration and position if the session tracks them, and 1 and 1 otherwise. Every other response is
 * reported as FULLY_OCCUPIED.
 */
package app.mitenor.api;

import com.teltetix.androidkit.mitenor.AuthorizationApi;
import com.teltetix.androidkit.mitenor.AuthorizationApiBuilder;

import session.PositionalSession;
import session.ProjectorSession;

public class AuthorizationApiImpl extends ProjectorApi implements AuthorizationApi {

    private AuthorizationListener authorizationListener;

    public AuthorizationApiImpl(AuthorizationApiBuilder builder) {
        super(builder);
        authorizationListener = builder.getAuthorizationListener();
    }

    @Override
    public void cancelPendingRequest() {
    }

    @Override
    public void requestToDisplay(int width, int height) {
        if (session != null) {
            // Any response other than ALLOW takes the denied branch, not only an explicit refusal.
            if (session.requestToDisplay(width, height) == ProjectorSession.DisplayResponse.ALLOW) {
                if (authorizationListener != null) {
                    if (session instanceof PositionalSession) {
                        authorizationListener.authorizationIsGranted(this, ((PositionalSession) session).getDuration(), ((PositionalSession) session).getPosition());
                    } else {
                        authorizationListener.authorizationIsGranted(this, 1, 1);
                    }
                }
            } else {
                if (authorizationListener != null) {
                    authorizationListener.authorizationIsDenied(this, AuthorizationListener.DeniedReason.FULLY_OCCUPIED);
                }
            }
        }

    }
}
