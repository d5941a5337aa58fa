package app.future;

/**
 * Tracks the done and cancelled state shared by the futures, and cancels an attached
 * cancellable along with itself.
 */
public class BaseFuture implements CancellableChain {
    /**
     * Only one attachment is kept, and a later attach replaces it.
     */
    private Cancellable cancellable;
    boolean done;
    boolean cancelled;

    public boolean cancel() {
        Cancellable cancellable;
        // State changes under the lock, but the attached cancel and the hooks run outside it, so
        // they may call back into this object.
        synchronized (this) {
            // Completion wins over cancel. A repeated cancel returns true without rerunning the
            // hooks.
            if (done)
                return false;
            if (cancelled)
                return true;
            cancelled = true;
            cancellable = this.cancellable;
            this.cancellable = null;
        }
        if (cancellable != null)
            cancellable.cancel();
        onCancelled();
        onFinished();
        return true;
    }

    protected void onCancelled() {}

    protected void onFinished() {}

    protected void onResolving() {}

    /**
     * Marks this as done. Returns false if it was cancelled before.
     */
    public boolean complete() {
        synchronized (this) {
            if (cancelled)
                return false;
            // this can occur if a future resolves itself multiple times.
            if (done)
                return true;
            done = true;
            // Dropping the attachment means later cancels no longer reach it.
            cancellable = null;
        }
        onResolving();
        onFinished();
        return true;
    }

    public boolean isCancelled() {
        synchronized (this) {
            if (cancelled)
                return true;
            // Also true when the attached action reports cancelled, even though this object's
            // cancelled flag stays false.
            return cancellable != null && cancellable.isCancelled();
        }
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Shared instance that is already completed, so cancel on it always returns false.
     */
    public static final Cancellable COMPLETED = new BaseFuture() {
        {
            complete();
        }
    };

    @Override
    public BaseFuture attachCancellable(Cancellable cancellable) {
        synchronized (this) {
            // Attachments made after completion are ignored.
            if (!isDone())
                this.cancellable = cancellable;
        }
        return this;
    }
}
