/*
 * Grants display authorization once the current session is ready, reporting through the listener
 * taken from the builder. requestToDisplay reports at once if the session is already ready;
 * otherwise it starts a thread that polls the session every 500 ms and reports when it turns
 * ready. With no session, nothing is reported.
 */
package app.display;

import com.teltetix.androidkit.mitenor.AuthorizationApi;
import com.teltetix.androidkit.mitenor.AuthorizationApiBuilder;

public class AuthorizationApiImpl extends ApiBase implements AuthorizationApi {
    private AuthorizationListener listener;

    public AuthorizationApiImpl(AuthorizationApiBuilder builder) {
        super(builder);
        listener = builder.getAuthorizationListener();
    }

    @Override
    public void cancelPendingRequest() {
        // Not supported by this implementation.
    }

    @Override
    public void requestToDisplay(int screenWidth, int screenHeight) {
        final Session session = getSession();
        if(session != null) {
            if(session.isReady()) {
                if(listener!= null) {
                    // Here the callback runs on the caller's thread, while in the pending branch
                    // it runs on the polling thread.
                    listener.authorizationIsGranted(this, 1, 1);
                }
            } else { // PENDING
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Session s;
                        // The session is re-read on each pass, so the loop ends when it turns
                        // ready or when getSession yields null, and in the null case no grant is
                        // sent.
                        while(((s = getSession()) != null) && !s.isReady()) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if(s != null && listener != null) {
                            listener.authorizationIsGranted(AuthorizationApiImpl.this, 1, 1);
                        }
                    }
                }).start();

            }
        }
    }

}
