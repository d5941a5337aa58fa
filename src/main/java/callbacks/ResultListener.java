package callbacks;

import server.ServerResponse;

/**
 * Callback interface for handling successful requests.
 * 
 * @see FailureListener
 */
public interface ResultListener {

    /**
     * Implemented to handle a successful request.
     * 
     * @param serverResponse The response data.
     * @param exceptionHandler Handler for exceptions thrown while handling the
     *            response.
     */
    void onResult(ServerResponse serverResponse, ExceptionHandler exceptionHandler);

}
