/*
 * Compression and sending run on one worker thread, so the calling thread only claims the bitmap
 * and queues the work. The busy flag, guarded by the instance lock, lets a single frame be in
 * flight; the worker clears it after each send whether or not it succeeded. stop shuts the worker
 * down once queued work ends.
 */
package com.teltetix.androidkit.mitenor.helper;

import android.graphics.Bitmap;
import android.util.Log;

import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.ezdisplay.view.CaptureView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the frames that a CaptureView captures to a device through its DisplayApi, as JPEG
 * pictures. A frame is claimed from the view's bitmap pool while it is compressed and handed back
 * after; a frame that comes while the last one is still being sent is dropped.
 */
public class ImageSender {
    private static final String TAG = "ImageSender";
    private static final int QUALITY = 90;

    /**
     * The bitmaps that a capturing view draws into, shared with whoever sends them.
     */
    public interface BitmapPool {
        void returnBitmap(Bitmap bitmap);

        /**
         * Claims this bitmap; false where it is not in the pool.
         */
        boolean takeBitmap(Bitmap bitmap);

        boolean isCaptureMode();
    }

    private final DisplayApi displayApi;
    private final CaptureView captureView;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean busy;

    public ImageSender(DisplayApi displayApi, CaptureView captureView) {
        this.displayApi = displayApi;
        this.captureView = captureView;
    }

    /**
     * Sends one captured frame, unless the last one is still on its way.
     */
    public synchronized void sendImage(final Bitmap bitmap) {
        // Checking busy first means a dropped frame is never claimed, so it stays in the view's
        // pool.
        if (busy || !captureView.takeBitmap(bitmap)) {
            return;
        }
        busy = true;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, image);
                // The bitmap goes back to the pool right after compression, before the slower
                // send, so the view can draw into it again while the bytes travel.
                captureView.returnBitmap(bitmap);
                try {
                    displayApi.sendJpegEncodedScreenData(new ByteArrayInputStream(image.toByteArray()), image.size());
                } catch (IOException e) {
                    Log.w(TAG, "picture not sent: " + e);
                }
                // Cleared under the same lock that sendImage reads it with; only after this can
                // the next frame be claimed.
                synchronized (ImageSender.this) {
                    busy = false;
                }
            }
        });
    }

    public void stop() {
        worker.shutdown();
    }
}
