/*
 * Constraint controller for work that needs a connected network. It tracks WorkSpecs whose
 * required network type is CONNECTED and listens to the network state tracker that TrackerManager
 * supplies.
 */
package app.scheduler.constraints;

import android.content.Context;
import android.os.Build;

import androidx.work.NetworkType;

import model.WorkSpec;
import scheduler.TaskExecutor;
import trackers.TrackerManager;
import tracking.NetworkState;

public class NetworkConnectedController extends ConstraintController {

    public NetworkConnectedController(Context context, TaskExecutor taskExecutor) {
        super(TrackerManager.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
    }

    @Override
    boolean isConstrained(Object trackedState) {
        return checkNetworkState((NetworkState) trackedState);
    }

    boolean checkNetworkState(NetworkState status) {
        // From API 26 a connected network must also be validated, so a connected but unvalidated
        // one still holds the work back; older versions check connectivity only.
        if (Build.VERSION.SDK_INT >= 26) {
            return !status.isConnected() || !status.isValidated();
        }
        return !status.isConnected();
    }
}
