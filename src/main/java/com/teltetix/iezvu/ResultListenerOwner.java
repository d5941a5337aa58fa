/*
 * Paired calls: a listener added here is later taken off through removeResultListener.
 */
package com.teltetix.iezvu;

/**
 * An activity that hands the results it receives to its listeners.
 */
public interface ResultListenerOwner {
    void addResultListener(ActivityResultListener listener);

    void removeResultListener(ActivityResultListener listener);
}
