package com.teltetix.iezvu;

import android.app.Fragment;
import android.os.Bundle;

import device.DeviceManager;
import session.ProjectorSession;

/**
 * Base page that registers itself as a session listener for the life of the fragment. All
 * callbacks are empty so subclasses override only what they need. The older remote
 * (IEzVuMainActivity) hands each page its own device's session instead.
 */
public abstract class MiteNorPageFragment extends Fragment implements MiteNorSession.SessionListener, ProjectorSessionListener {
    private ProjectorSession projectorSession;
    private MiteNorSession pageSession;

    public void setSession(ProjectorSession session) {
        if (projectorSession != null) {
            projectorSession.removeListener(this);
        }
        projectorSession = session;
        pageSession = session == null ? null : new MiteNorSession(session);
        if (session != null) {
            session.addListener(this);
        }
    }

    @Override
    public void onSessionReady(ProjectorSession session) {
    }

    @Override
    public void onSessionStateChanged(ProjectorSession session, ServiceType type) {
    }

    @Override
    public void onServiceStateChanged(ProjectorSession session, ServiceType type, ServiceState state) {
    }

    @Override
    public void onSessionError(ProjectorSession session, Exception reason) {
    }

    @Override
    public void onSessionLost(ProjectorSession session) {
    }

    @Override
    public void onRequest(MiteNorSession session, MiteNorSession.SessionRequest sessionRequest) {

    }

    @Override
    public void onSessionStarted(MiteNorSession session) {

    }

    @Override
    public void onRequestResult(MiteNorSession session, MiteNorSession.SessionRequest sessionRequest, MiteNorSession.SessionResult sessionResult) {

    }

    @Override
    public void onSessionEnded(MiteNorSession session) {

    }

    public MiteNorSession getSession() {
        if (pageSession != null) {
            return pageSession;
        }
        // The current device's remote session; null for a device that isn't the app's own.
        return DeviceManager.getInstance().getApiManager().getEzDisplayApi();
    }

    @Override
    public void onSessionError(MiteNorSession session, Exception e) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is looked up again here and in onDestroy. If the current device changed in
        // between, removal targets a different session than the one registered with.
        if (getSession() != null) {
            getSession().addListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getSession() != null) {
            getSession().removeListener(this);
        }
        if (projectorSession != null) {
            projectorSession.removeListener(this);
        }
    }

}
