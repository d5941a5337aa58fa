/*
 * Each call passes the listener that asks back in as the caller.
 */
package progress;

/**
 * Shows and hides a progress indicator on behalf of the screen that asks.
 */
public interface ProgressListener {
    void showProgress(ProgressListener caller);

    void hideProgress(ProgressListener caller);
}
