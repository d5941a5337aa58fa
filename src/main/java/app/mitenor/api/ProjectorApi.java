/*
 * Base for the projector APIs: ties one device from the builder to a pooled ProjectorSession.
 * connect obtains a session from SessionPool by the projector's address, registers this object for
 * connection errors, then calls the onConnected hook before the inherited connect. disconnect runs
 * these steps in reverse order and clears the field. Subclasses test session for null to tell
 * whether they are connected.
 */
package app.mitenor.api;

import com.teltetix.androidkit.mitenor.Api;
import com.teltetix.androidkit.mitenor.ApiBuilder;
import com.teltetix.androidkit.mitenor.ConnectionManager;
import com.teltetix.androidkit.mitenor.TrackableApi;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.falcon.Falcon;

import session.PositionalSession;
import session.ProjectorSession;
import session.SessionPool;

public abstract class ProjectorApi extends TrackableApi implements Api, ProjectorSession.ConnectionListener {

    protected ProjectorSession session;
    protected Falcon.ProjectorInfo projectorInfo;
    protected ConnectionManager connectionManager;

    public ProjectorApi(ApiBuilder builder) {
        super(builder);
        // Requires the builder's device to be a PigeonDeviceInfo; any other type fails with
        // ClassCastException.
        projectorInfo = ((PigeonDeviceInfo) builder.getDevice()).getProjectorInfo();
        connectionManager = builder.getConnectionManager();
    }

    @Override
    public void onConnectionError(ProjectorSession session, Exception exception) {
        if (connectionManager != null) {
            connectionManager.onConnectionFailed(this, exception);
        }
    }

    @Override
    public void connect() {
        if (session == null) {
            session = SessionPool.obtain(projectorInfo.getAddress(), projectorInfo);
            session.addConnectionListener(this);
            onConnected(session);
            super.connect();
        }
    }

    @Override
    public void disconnect() {
        if (session != null) {
            // The hook runs while the session is still set, so subclasses can detach their own
            // listeners before the session goes back to the pool.
            onDisconnected(session);
            session.removeConnectionListener(this);
            SessionPool.release(session);
            session = null;
            super.disconnect();
        }
    }

    protected void onConnected(ProjectorSession session) {

    }

    protected void onDisconnected(ProjectorSession session) {

    }

    /**
     * Returns 0 when not connected or when the session does not track position; getDuration below
     * follows the same rule.
     */
    public int getPosition2() {
        int position = 0;
        if (session instanceof PositionalSession) {
            position = ((PositionalSession) session).getPosition();
        }
        return position;
    }

    public int getDuration() {
        int duration = 0;
        if (session instanceof PositionalSession) {
            duration = ((PositionalSession) session).getDuration();
        }
        return duration;
    }
}
