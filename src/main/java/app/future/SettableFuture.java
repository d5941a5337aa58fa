/*
 * Holds an outcome, a result or an exception, that is set through setResultOrException or cancel,
 * and hands it to one FutureCallback and to threads blocked in get. The outcome is stored, the
 * waiter released and the callback taken under the object lock, and the callback itself runs only
 * after the lock is left. A callback set after completion is called at once. takeCallback clears
 * the field, so one completion calls it only once. Cancelling stores a CancellationException, so
 * get throws ExecutionException and the callback receives that exception.
 */
package app.future;

import sync.WaitSignal;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future that is completed from outside via setResult, setException or setResultOrException.
 * get() blocks until then.
 */
public class SettableFuture extends BaseFuture implements ListenableFuture, CancellableChain {
    FutureCallback callback;
    Object result;
    Exception exception;
    WaitSignal waiter;


    @Override
    public final FutureCallback addCallback(FutureCallback callback) {
        // A callback that is itself cancellable gets this future attached, so cancelling the
        // callback also cancels this future.
        if (callback instanceof CancellableChain) {
            CancellableChain cancellableChain = (CancellableChain)callback;
            cancellableChain.attachCancellable(this);
        }
        setCallback(callback);
        return callback;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return cancel();
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        WaitSignal waiter;
        synchronized (this) {
            // An already finished future returns or throws without waiting. Otherwise the waiter
            // is fetched under the lock and awaited outside it, so a completing thread can still
            // take the lock and release it.
            if (isCancelled() || isDone())
                return getOrThrow();
            waiter = getWaiter();
        }
        waiter.acquire();
        return getOrThrow();
    }

    @Override
    public boolean complete() {
        // A plain completion counts as a null result.
        return setResult(null);
    }

    WaitSignal getWaiter() {
        if (waiter == null) {
            waiter = new WaitSignal();
        }
        return waiter;
    }

    public FutureCallback createCallback() {
        return new FutureCallback() {
            @Override
            public void onComplete(Exception e, Object result) {
                setResultOrException(e, result);
            }
        };
    }

    void releaseWaiter() {
        if (waiter != null) {
            waiter.release();
            waiter = null;
        }
    }

    boolean mayInterrupt;
    private boolean cancelInternal(boolean mayInterrupt) {
        // This fails once the future is already done, and then result and exception are left as
        // they are.
        boolean markedCancelled = super.cancel();
        if (!markedCancelled)
            return false;
        FutureCallback openCallback;
        synchronized (this) {
            this.exception = new CancellationException();
            releaseWaiter();
            openCallback = takeCallback();
            this.mayInterrupt = mayInterrupt;
        }
        dispatch(openCallback);
        return true;
    }

    private Object getOrThrow() throws ExecutionException {
        // A stored exception, including the CancellationException set by cancel, is wrapped in
        // ExecutionException.
        if (exception != null)
            throw new ExecutionException(exception);
        return result;
    }

    @Override
    public SettableFuture setCallback(final FutureCallback callback) {
        FutureCallback openCallback;
        synchronized (this) {
            this.callback = callback;
            if (isDone() || isCancelled())
                openCallback = takeCallback();
            else
                openCallback = null;
        }
        dispatch(openCallback);
        return this;
    }

    private void dispatch(FutureCallback callback) {
        // No call happens when no callback is set or when mayInterrupt is set.
        if (callback == null || mayInterrupt)
            return;
        callback.onComplete(exception, result);
    }

    private FutureCallback takeCallback() {
        FutureCallback callback = this.callback;
        this.callback = null;
        return callback;
    }

    public SettableFuture chainFrom(ListenableFuture future) {
        // Mirrors another future's outcome into this one and attaches it, so cancelling this
        // future cancels the source.
        future.setCallback(createCallback());
        attachCancellable(future);
        return this;
    }

    public boolean setException(Exception e) {
        return setResultOrException(e, null);
    }

    public boolean setResultOrException(Exception e, Object result) {
        FutureCallback openCallback;
        synchronized (this) {
            // BaseFuture.complete returns false after a cancel, so a cancelled future ignores
            // later results.
            boolean completed = super.complete();
            if (!completed)
                return false;

            this.result = result;
            this.exception = e;
            releaseWaiter();
            openCallback = takeCallback();
        }
        dispatch(openCallback);
        return true;
    }

    public boolean setResult(Object result) {
        return setResultOrException(null, result);
    }

    @Override
    public SettableFuture attachCancellable(Cancellable cancellable) {
        super.attachCancellable(cancellable);
        return this;
    }

    @Override
    public boolean cancel() {
        return cancelInternal(mayInterrupt);
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        WaitSignal waiter;
        synchronized (this) {
            if (isCancelled() || isDone())
                return getOrThrow();
            waiter = getWaiter();
        }

        // A timeout leaves the future unfinished; only this caller stops waiting.
        boolean success = waiter.tryAcquire(timeout, unit);
        if (!success)
            throw new TimeoutException();
        return getOrThrow();
    }
}
