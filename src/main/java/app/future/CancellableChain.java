package app.future;

/**
 * A cancellable that forwards a successful cancel to one attached action.
 */
public interface CancellableChain extends Cancellable {
    /**
     * Attach a cancellable action to this. The attached action is cancelled when this one is
     * cancelled successfully. Nothing is attached once this is already done.
     */
    CancellableChain attachCancellable(Cancellable cancellable);
}
