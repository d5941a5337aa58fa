package app.future;

import java.util.concurrent.Future;

/**
 * Represents a java Future, with a mechanism for providing a callback on fulfillment of the Future.
 */
public interface ListenableFuture extends Cancellable, Future {
    /**
     * Set a FutureCallback to be automatically called when the Future is fulfilled, or immediately
     * if the Future is already complete.
     * @param callback The FutureCallback.
     */
    ListenableFuture setCallback(FutureCallback callback);

    // like setCallback, but also attaches this future to the callback if it is cancellable
    FutureCallback addCallback(FutureCallback callback);
}
