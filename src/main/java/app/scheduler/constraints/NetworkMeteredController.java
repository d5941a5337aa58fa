/*
 * Constraint controller for work that needs a metered network. It tracks WorkSpecs whose required
 * network type is METERED and reads the network state tracker from TrackerManager, holding the
 * work back whenever checkNetworkState returns true.
 */
package app.scheduler.constraints;

import android.content.Context;
import android.os.Build;

import androidx.work.NetworkType;
import androidx.work.Logger;

import model.WorkSpec;
import scheduler.TaskExecutor;
import trackers.TrackerManager;
import tracking.NetworkState;

public class NetworkMeteredController extends ConstraintController {

    private static final String TAG = Logger.tagWithPrefix("NetworkMeteredCtrlr");

    public NetworkMeteredController(Context context, TaskExecutor taskExecutor) {
        super(TrackerManager.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    @Override
    boolean isConstrained(Object trackedState) {
        return checkNetworkState((NetworkState) trackedState);
    }

    boolean checkNetworkState(NetworkState state) {
        // Below API 26 the metered flag is ignored and only connectivity decides. This message is
        // logged on every check.
        if (Build.VERSION.SDK_INT < 26) {
            Logger.get().debug(TAG,
                    "Metered network constraint is not supported before API 26, only checking for"
                            + " connected state.");
            return !state.isConnected();
        }
        // Held back when disconnected or on an unmetered network: connected and metered gives
        // false, so the work may run, while connected and unmetered gives true.
        return !state.isConnected() || state.isNotMetered();
    }
}
