package app.future;

/**
 * Represents a action that may be cancelled.
 */

public interface Cancellable {
    /**
     * Cancels the action. Returns false if the action could not be cancelled. Can still return true
     * if the action was previously cancelled.
     */
    boolean cancel();
    /**
     * True once cancelled. A chain may also report true when its attached action is cancelled.
     */
    boolean isCancelled();
}
