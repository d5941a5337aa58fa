package callbacks;

import session.SessionController;
import session.SessionRequest;

/**
 * Callback interface for handling received requests.
 */
public interface RequestListener {

    /**
     * Implemented to handle a received request.
     * 
     * @param sessionRequest Data representing the request.
     * @param sessionController Controller for the session from which the
     *            request originated.
     */
    void handleRequest(SessionRequest sessionRequest, SessionController sessionController);

    /**
     * Default {@link RequestListener} implementation
     */
    public static class EmptyRequestListener implements RequestListener {
        /**
         * Does no work but still completes the session, so a request handled by this default never
         * leaves the session open.
         */
        @Override
        public void handleRequest(SessionRequest sessionRequest, SessionController sessionController) {
            sessionController.complete();
        }
    }
}
