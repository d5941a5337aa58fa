/*
 * Runs queued continuations in order, handing each this response and a one-shot handler. A handler
 * called with null starts the next continuation, and one called with an exception ends the run.
 * The first error, or null once the queue empties, goes to the ExceptionHandler callback through
 * fail, which reports only the first completion. A handler may fire inside onResult or later, and
 * runNext copes with both.
 */
package app.future;

import callbacks.ExceptionHandler;
import callbacks.ResultListener;

import java.util.LinkedList;

/**
 * Runs queued continuations one after another. Each continuation starts only after the previous
 * one reported success; the first error completes this with that error.
 */
public class ServerResponse extends BaseFuture implements ResultListener, Runnable, Cancellable {
    ExceptionHandler callback;
    LinkedList continuations = new LinkedList();
    boolean started;
    private boolean executing;
    private boolean awaitingCallback;

    /**
     * A continuation that is a CancellableChain gets this response attached, so cancelling that
     * continuation also cancels the whole response.
     */
    private ResultListener attach(ResultListener listener) {
        if (listener instanceof CancellableChain) {
            CancellableChain cancellable = (CancellableChain)listener;
            cancellable.attachCancellable(this);
        }
        return listener;
    }

    public ServerResponse(ExceptionHandler callback) {
        this(callback, null);
    }

    // the action to run after a cancel is successful
    Runnable cancelAction;

    public ServerResponse(ExceptionHandler callback, Runnable cancelAction) {
        this.cancelAction = cancelAction;
        this.callback = callback;
    }

    private void runNext() {
        // a continuation is still running inside the loop below,
        // which goes on by itself once that call returns.
        if (executing)
            return;
        // The loop pauses while a handler is still pending; when that handler fires later, it
        // calls runNext again.
        while (continuations.size() > 0 && !awaitingCallback) {
            if (isDone() || isCancelled())
                break;
            ResultListener continuation = (ResultListener)continuations.remove();
            try {
                executing = true;
                awaitingCallback = true;
                // If the continuation calls its handler before returning, awaitingCallback is
                // already false here, so the loop takes the next one.
                continuation.onResult(this, createCallback());
            }
            catch (Exception ex) {
                // A continuation that throws ends the run with its exception, just as if it had
                // reported it.
                fail(ex);
            }
            finally {
                executing = false;
            }
        }
        // With nothing pending, the queue is empty or the run has ended; an empty queue at start
        // reports success at once.
        if (!awaitingCallback) {
            if (!isDone() && !isCancelled()) {
                // success!
                fail(null);
            }
        }
    }

    private ExceptionHandler createCallback() {
        return new ExceptionHandler() {
            boolean called = false;
            @Override
            public void onError(Exception e) {
                if (called) {
                    return;
                }
                called = true;
                awaitingCallback = false;

                if (null == e) {
                    runNext();
                }
                else {
                    fail(e);
                }
            }
        };
    }

    @Override
    public void onResult(final ServerResponse response, final ExceptionHandler handler) {
        // Lets a ServerResponse act as a continuation of another: the outer handler becomes this
        // callback, so this run's outcome advances or fails the outer run.
        setCallback(handler);
        start();
    }

    @Override
    public boolean cancel() {
        if (!super.cancel()) {
            return false;
        }
        if (cancelAction != null)
            cancelAction.run();
        return true;
    }

    public ServerResponse then(ResultListener continuation) {
        continuations.add(attach(continuation));
        return this;
    }

    void fail(Exception ex) {
        if (complete()) {
            if (callback != null)
                callback.onError(ex);
        }
    }

    public void setCallback(ExceptionHandler callback) {
        this.callback = callback;
    }

    public ServerResponse start() {
        if (started)
            throw new IllegalStateException("already started");

        started = true;
        runNext();
        return this;
    }

    @Override
    public void run() {
        start();
    }
}
