/*
 * Posted when a session opens; when run, it acts only if the session is still the activity's
 * current one, then clears the search state and queries the device.
 */
package com.teltetix.iezvu;

import session.ProjectorSession;

/**
 * A device was taken: the search's timeout, progress and warning go, and the device is asked
 * which service it runs (its answer shows that page).
 */
class SessionReadyRunnable implements Runnable {
    final IEzVuMainActivity activity;
    final ProjectorSession session;

    SessionReadyRunnable(IEzVuMainActivity activity, ProjectorSession session) {
        this.activity = activity;
        this.session = session;
    }

    @Override
    public void run() {
        // A session that was replaced or dropped before this ran is ignored, so a stale open
        // cannot clear a newer search.
        if (activity.getSession() != session) {
            return;
        }
        activity.cancelSearchTimeout();
        activity.hideProgress();
        activity.hideWarning();
        session.queryState();
    }
}
