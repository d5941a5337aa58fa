package network;

/**
 * Calls to the sign-in services' APIs; the answer comes to the callback.
 */
public class ApiClient {
    public interface ApiCallback {
        void onComplete(Exception error, Object response, Object json);
    }
}
