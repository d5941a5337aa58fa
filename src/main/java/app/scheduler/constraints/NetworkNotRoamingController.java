/*
 * Constraint controller for work that must not run while roaming. It tracks WorkSpecs whose
 * required network type is NOT_ROAMING and reads the network state tracker from TrackerManager,
 * holding the work back whenever checkNetworkState returns true.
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

public class NetworkNotRoamingController extends ConstraintController {

    private static final String TAG = Logger.tagWithPrefix("NetworkNotRoamingCtrlr");

    public NetworkNotRoamingController(Context context, TaskExecutor taskExecutor) {
        super(TrackerManager.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
    }

    @Override
    boolean isConstrained(Object trackedState) {
        return checkNetworkState((NetworkState) trackedState);
    }

    boolean checkNetworkState(NetworkState state) {
        // Below API 24 roaming is not checked and only connectivity decides. This message is
        // logged on every check.
        if (Build.VERSION.SDK_INT < 24) {
            Logger.get().debug(TAG,
                    "Not-roaming network constraint is not supported before API 24, only checking"
                            + " for connected state.");
            return !state.isConnected();
        }
        // Held back when disconnected or roaming: connected and not roaming gives false, so the
        // work may run, while connected and roaming gives true.
        return !state.isConnected() || !state.isNotRoaming();
    }
}
