package callbacks;

import session.RequestMessage;
import session.ResponseMessage;

/**
 * Callback interface for handling connection responses and messages.
 */
public interface ConnectionListener extends ExceptionHandler {

    /**
     * Implemented to handle a connection response.
     * 
     * @param responseMessage The response data.
     */
    void onConnect(ResponseMessage responseMessage);

    /**
     * Implemented to handle a received message.
     * 
     * @param requestMessage The request data.
     */
    void onMessage(RequestMessage requestMessage);

}
