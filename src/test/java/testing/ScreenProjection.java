package testing;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * The system's screen capture, which Robolectric doesn't have: the user's consent, answered with
 * a projection token that lets the app record the screen.
 */
public final class ScreenProjection extends IMediaProjection.Stub {
    private IMediaProjectionCallback callback;

    /**
     * The consent screen's answer: the data of RESULT_OK, carrying the projection.
     */
    public static Intent consent() {
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new ScreenProjection());
        return new Intent().putExtras(extras);
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean canProjectAudio() {
        return true;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        return flags;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
    }

    @Override
    public ActivityOptions.LaunchCookie getLaunchCookie() {
        return null;
    }

    @Override
    public int getTaskId() {
        return -1;
    }

    @Override
    public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
    }

    @Override
    public void setTaskId(int taskId) {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}
