package app.future;

/**
 * Receives the exception or the result once a future completes.
 */
public interface FutureCallback {
    /**
     * On success e is null. A cancelled SettableFuture passes a CancellationException.
     */
    void onComplete(Exception e, Object result);
}
