/*
 * Sends screen frames to the projector session as H.264, JPEG or YUV, and passes the projector's
 * remote requests on to a display listener. When the base class connects, onConnected registers an
 * anonymous remote listener on the session. That listener forwards disconnect, start, stop and
 * position events, each passing this object. onDisconnected removes the same listener. The
 * frame-sending methods do nothing while no session exists. Starting and stopping display only
 * switch the inherited Wi-Fi display tracking on and off.
 */
package app.mitenor.api;

import android.graphics.YuvImage;

import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;

import java.io.IOException;
import java.io.InputStream;

import session.ProjectorSession;

public class DisplayApiImpl extends ProjectorApi implements DisplayApi {
    /**
     * Kept so that onDisconnected can remove the exact instance that onConnected added. It is
     * replaced on every connect.
     */
    private ProjectorSession.RemoteListener remoteListener;
    public DisplayApiImpl(DisplayApiBuilder builder) {
        super(builder);
        displayListener = builder.getDisplayListener();
    }

    private DisplayListener displayListener;

    @Override
    public void resendLastImage() throws IOException {
        if (session != null) {
            session.resendLastImage();
        }
    }

    @Override
    public void sendH264EncodedScreenData(byte[] data, int offset, int length) throws IOException {
        if (session != null) {
            session.sendH264Data(data, offset, length);
        }
    }

    @Override
    public void sendJpegEncodedScreenData(InputStream jpegStream, long startTime) throws IOException {
        if (session != null) {
            // startTime is not passed on; only the stream reaches the session.
            session.sendJpegData(jpegStream);
        }
    }

    @Override
    public void sendYuvScreenData(YuvImage frameToSend, int flags) throws IOException {
        if (session != null) {
            session.sendYuvData(frameToSend, flags);
        }
    }

    @Override
    protected void onConnected(ProjectorSession session) {
        // Each callback checks displayListener for null because the builder may supply none.
        remoteListener = new ProjectorSession.RemoteListener() {
            @Override
            public void onDisconnectRequested(ProjectorSession session) {
                if (displayListener != null) {
                    displayListener.remoteRequestToDisconnect(DisplayApiImpl.this);
                }
            }

            @Override
            public void onStartDisplayRequested(ProjectorSession session, int width, int height) {
                if (displayListener != null) {
                    displayListener.remoteRequestToStartDisplaying(DisplayApiImpl.this, width, height);
                }
            }

            @Override
            public void onPositionChanged(ProjectorSession session, int currentTime, int maxTime) {
                if (displayListener != null) {
                    displayListener.positionDidChange(DisplayApiImpl.this, currentTime, maxTime);
                }
            }

            @Override
            public void onStopDisplayRequested(ProjectorSession session) {
                if (displayListener != null) {
                    displayListener.remoteRequestToStopDisplaying(DisplayApiImpl.this);
                }
            }
        };
        session.addRemoteListener(remoteListener);
    }

    @Override
    protected void onDisconnected(ProjectorSession session) {
        // Relies on remoteListener still holding the instance that onConnected registered for this
        // session.
        session.removeRemoteListener(remoteListener);
    }

    @Override
    public void startDisplaying() {
        startTrackingWifiDisplay();
    }

    @Override
    public void stopDisplaying() {
        stopTrackingWifiDisplay();
    }
}
