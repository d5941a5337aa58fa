package callbacks;

/**
 * Callback interface for handling exceptions that may occur during an operation.
 */
public interface ExceptionHandler {

    /**
     * Implemented to handle an exception thrown during an operation.
     * 
     * @param e The exception to handle.
     */
    void onError(Exception e);

    /**
     * Nop ExceptionHandler implementation
     */
    class NoOpExceptionHandler implements ExceptionHandler {

        /**
         * Swallows the exception silently.
         */
        @Override
        public void onError(Exception e) {
        }
    }
}
