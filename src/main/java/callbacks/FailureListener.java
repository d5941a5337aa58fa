package callbacks;

import session.ResponseMessage;

/**
 * Callback interface for handling unsuccessful requests.
 * 
 * @see ResultListener
 */
public interface FailureListener {

    /**
     * Implemented to handle an unsuccessful request.
     * 
     * @param e The exception that has occurred.
     * @param responseMessage The response data.
     */
    void onFailure(Exception e, ResponseMessage responseMessage);

}
