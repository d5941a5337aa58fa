package callbacks;

/**
 * Callback interface for handling errors together with additional arguments.
 */
public interface ErrorWithArgsListener {

    /**
     * Implemented to handle an error
     *
     * @param e error
     * @param args1 first argument
     * @param args2 second argument
     */
    void onError(Exception e, Object args1, Object args2);
}
