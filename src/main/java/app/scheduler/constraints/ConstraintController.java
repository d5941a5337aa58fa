package app.scheduler.constraints;

import model.WorkSpec;
import trackers.ConstraintTracker;
import tracking.TrackerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for controllers that track one kind of constraint.
 */
public abstract class ConstraintController implements TrackerListener {

    /**
     * Receives the tracked IDs whenever the state, the tracked set or the listener changes.
     */
    public interface ConstraintListener {
        void onConstraintMet(List workSpecIds);
        void onConstraintNotMet(List workSpecIds);
    }
    private ConstraintListener listener;
    private ConstraintTracker tracker;
    /**
     * This list is handed to listeners directly, not copied, so a later replace or reset changes
     * it under them.
     */
    private final List matchingWorkSpecIds = new ArrayList();
    /**
     * Null until the tracker first reports.
     */
    private Object currentValue;
    ConstraintController(ConstraintTracker tracker) {
        this.tracker = tracker;
    }
    /**
     * Sends nothing when no IDs are tracked or no listener is set. A null state is reported as not
     * met.
     */
    private void notifyListener(ConstraintListener listener, Object value) {
        if (!matchingWorkSpecIds.isEmpty()) {
            if (listener != null) {
                if (value == null || isConstrained(value)) {
                    listener.onConstraintNotMet(matchingWorkSpecIds);
                } else {
                    listener.onConstraintMet(matchingWorkSpecIds);
                }
            }
        }
    }
    @Override
    public void onStateChanged(Object newState) {
        // Stored before notifying so that isWorkSpecConstrained, called from a callback, sees the
        // new state.
        this.currentValue = newState;
        notifyListener(listener, newState);
    }

    /**
     * @param workSpecId The identifier for the WorkSpec.
     * @return {@code true} if {@code currentValue} is constrained and {@code workSpecId} has a
     * relevant constraint.
     */
    public boolean isWorkSpecConstrained(String workSpecId) {
        // Unlike notifyListener, a null state gives false here.
        return currentValue != null && isConstrained(currentValue) && matchingWorkSpecIds.contains(
                workSpecId);
    }

    /**
     * Replaces the list of WorkSpecs being tracked and notifies the listener.
     *
     * @param workSpecs The {@link WorkSpec}s to check.
     */
    public void replace(Iterable workSpecs) {
        matchingWorkSpecIds.clear();
        for (Object obj : workSpecs) {
            WorkSpec spec = (WorkSpec) obj;
            if (hasConstraint(spec)) {
                matchingWorkSpecIds.add(spec.id);
            }
        }
        // Registered with the tracker only while some WorkSpec needs this constraint; empty input
        // unregisters.
        if (matchingWorkSpecIds.isEmpty()) {
            tracker.removeListener(this);
        } else {
            tracker.addListener(this);
        }
        notifyListener(listener, currentValue);
    }

    public void reset() {
        // Unregisters only if a non-empty replace had registered; no notification is sent.
        if (!matchingWorkSpecIds.isEmpty()) {
            matchingWorkSpecIds.clear();
            tracker.removeListener(this);
        }
    }
    /**
     * @param changedWorkSpec A {@link WorkSpec} that may have constraints to track.
     * @return {@code true} if the WorkSpec has the constraint this controller tracks
     */
    abstract boolean hasConstraint(WorkSpec changedWorkSpec);

    /**
     * @param trackedState The tracked state
     * @return {@code true} if the tracked state does not satisfy the constraint
     */
    abstract boolean isConstrained(Object trackedState);

    /**
     * Sets the listener and notifies it of the current state when it changes.
     *
     * @param listener The ConstraintListener.
     */
    public void setListener(ConstraintListener listener) {
        // Setting the same listener again does not repeat the notification.
        if (this.listener != listener) {
            this.listener = listener;
            notifyListener(listener, currentValue);
        }
    }
}
