/*
 * A headless fragment that launches activities for ActivityResultHelper and routes each result to
 * the listener that started it, keyed by the listener's hash code.
 */
package com.teltetix.iezvu.helper;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

/**
 * An invisible Fragment to start activities
 */
public class OnActResultEventDispatcherFragment extends Fragment {
    private SparseArray pendingListeners = new SparseArray();

    public void startForResult(Intent intent, ActivityResultHelper.ActivityResultListener listener) {
        // The hash code also serves as request code; a pending listener with the same hash is
        // replaced.
        pendingListeners.put(listener.hashCode(), listener);
        startActivityForResult(intent, listener.hashCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultHelper.ActivityResultListener listener = (ActivityResultHelper.ActivityResultListener) pendingListeners.get(requestCode);
        // Removed before the callback, so each listener runs at most once; an unknown request code
        // is ignored.
        pendingListeners.remove(requestCode);
        if (listener != null) {
            listener.onActivityResult(resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so pendingListeners survive a configuration change of the host activity.
        setRetainInstance(true);
    }
}
