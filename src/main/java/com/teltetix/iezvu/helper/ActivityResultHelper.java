/*
 * Launches an activity for result and hands the result to a listener through a headless dispatcher
 * fragment. The constructor finds that fragment by a fixed tag or adds one, so helpers built on
 * the same activity share it.
 */
package com.teltetix.iezvu.helper;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

public class ActivityResultHelper {
    private OnActResultEventDispatcherFragment dispatcher;

    public ActivityResultHelper(Activity activity) {
        dispatcher = getOrAddDispatcher(activity);
    }

    private OnActResultEventDispatcherFragment findDispatcher(FragmentManager fragmentManager) {
        return (OnActResultEventDispatcherFragment) fragmentManager.findFragmentByTag("on_act_result_event_dispatcher");
    }

    private OnActResultEventDispatcherFragment getOrAddDispatcher(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        OnActResultEventDispatcherFragment dispatcherFragment = findDispatcher(fragmentManager);
        if (dispatcherFragment == null) {
            dispatcherFragment = new OnActResultEventDispatcherFragment();
            // Committing and then running pending transactions attaches the fragment before the
            // constructor returns, so startForResult can launch from it and the next helper finds
            // it by tag.
            fragmentManager.beginTransaction().add(dispatcherFragment, "on_act_result_event_dispatcher").commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        return dispatcherFragment;
    }

    public void startForResult(Intent intent, ActivityResultListener listener) {
        dispatcher.startForResult(intent, listener);
    }

    /**
     * A callback interface to listen to start activity results
     */
    public interface ActivityResultListener {
        void onActivityResult(int resultCode, Intent data);
    }
}
