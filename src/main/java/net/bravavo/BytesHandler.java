/*
 * Turns a session request into a future that completes with a SessionController or fails with the
 * reported exception. A request listener fills the shared controller, and the error handler,
 * called with null or an exception, decides how the future ends.
 */
package net.bravavo;

import callbacks.ExceptionHandler;
import callbacks.RequestListener;
import app.future.ListenableFuture;
import app.future.SettableFuture;
import stream.SessionController;
import stream.SessionRequest;

public class BytesHandler implements ResponseHandler {

    @Override
    public ListenableFuture handle(final SessionRequest request) {
        final SessionController controller = new SessionController();
        final SettableFuture future = new SettableFuture() {
            @Override
            protected void onCancelled() {
                // Cancelling the returned future closes the underlying request.
                request.close();
            }
        };

        request.setRequestListener(new RequestListener() {
            @Override
            public void handleRequest(SessionRequest r, SessionController s) {
                // Hands the shared controller to copyTo on the controller that was delivered; the
                // shared instance is the value the future completes with.
                s.copyTo(controller);
            }
        });
        request.setErrorHandler(new ExceptionHandler() {
            @Override
            public void onError(Exception e) {
                // A null exception counts as success and completes the future with the controller;
                // a non-null one fails it.
                if (e != null) {
                    future.setException(e);
                    return;
                }

                // If setting the result throws, that exception fails the future and does not
                // escape the handler.
                try {
                    future.setResult(controller);
                } catch (Exception e2) {
                    future.setException(e2);
                }
            }
        });
        return future;
    }

}
