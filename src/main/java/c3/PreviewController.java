/*
 * Ties a Camera's preview to a SurfaceHolder's lifecycle. start() registers for surface events and
 * begins the preview at once if the surface already exists, or otherwise when surfaceCreated
 * arrives. The started flag makes surface events start the preview only between start() and
 * stop(). Size changes are passed on to the listener, and a destroyed surface stops the preview.
 */
package c3;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Runs a camera's preview on a surface once the surface is there, with each frame going to the
 * preview callback, and tells the size that the surface takes.
 */
public class PreviewController implements SurfaceHolder.Callback {
    private final Camera camera;
    private final SurfaceHolder holder;
    private final Camera.PreviewCallback previewCallback;
    private final PreviewSizeListener sizeListener;
    /**
     * Set by start and cleared by stop; surfaceCreated checks it so a late surface starts nothing
     * after stop.
     */
    private boolean started;

    public interface PreviewSizeListener {
        void onSizeChanged(int width, int height);
    }

    public PreviewController(Camera camera, SurfaceHolder holder, Camera.PreviewCallback previewCallback, PreviewSizeListener sizeListener) {
        this.camera = camera;
        this.holder = holder;
        this.previewCallback = previewCallback;
        this.sizeListener = sizeListener;
    }

    public void start() {
        started = true;
        holder.addCallback(this);
        // A surface that already exists gets no surfaceCreated, so the preview starts here
        // instead.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            startPreview();
        }
    }

    public void stop() {
        started = false;
        holder.removeCallback(this);
        // The frame callback is removed before the preview stops, so no frame reaches it after
        // stop.
        camera.setPreviewCallback(null);
        camera.stopPreview();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
        } catch (IOException e) {
            // The checked IOException becomes unchecked, so a bad surface fails the caller of
            // start or surfaceCreated.
            throw new IllegalStateException("The camera preview can't use this surface", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (started) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // This runs at least once after creation and again on every resize.
        sizeListener.onSizeChanged(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // started stays true, so a surface created again restarts the preview.
        camera.stopPreview();
    }
}
