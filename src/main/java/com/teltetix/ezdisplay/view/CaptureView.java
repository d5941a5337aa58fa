/*
 * FrameLayout that, while capturing, renders its children into pooled off-screen bitmaps and hands
 * each frame to a CaptureDelegate and, when a server address is set, to a FrameSender as JPEG at
 * quality 90. Capture is driven by drawing: dispatchDraw or buildDrawingCache take a bitmap from
 * the pool, draw into it, put it back and pass it on, then schedule the next redraw when an
 * interval is set. The same pool is offered to the sender through the BitmapPool methods, with
 * every access synchronized on the set. A target must be set before starting; stopCapture frees
 * the sender and buffers, while pauseCapture keeps them.
 */
package com.teltetix.ezdisplay.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.mitenor.media.ApiManager;
import app.util.LogUtil;

import com.teltetix.androidkit.mitenor.helper.ImageSender;

import sender.FrameSender;
import sender.FrameSenderFactory;

import device.DeviceManager;

import java.util.HashSet;
import java.util.Iterator;

public class CaptureView extends FrameLayout implements ImageSender.BitmapPool {
    public enum CaptureType {
        TYPE_IMAGE,
        TYPE_H264,
    }

    public interface CaptureDelegate{
        /**
         * Receives each captured frame.
         */
        void onFrameCaptured(Bitmap bitmap);
    }

    /**
     * Each run invalidates the view, whose dispatchDraw captures a frame, and books the next run.
     */
    private class PeriodicalUpdateTask implements Runnable{
        @Override
        public void run() {
            LogUtil.logVerbose("CaptureView", "PeriodicalUpdate invalidate");
            invalidate();
            schedulePeriodicalUpdate();
        }
    };

    private boolean capturing;
    /**
     * While true, stopEncoder leaves the sender in place.
     */
    private boolean encoderBusy;
    private FrameSender encoder;
    /**
     * Bitmaps this view has created, limited to 2 by obtainBitmap and reset to 0 by
     * recycleBuffers.
     */
    private int bufferCount;
    private CaptureType captureType = CaptureType.TYPE_IMAGE;
    /**
     * Redraw period in milliseconds; 0 or less means no periodic redraw.
     */
    private int updateIntervalMs;
    /**
     * Free frame buffers; the set is also the lock for every pool access.
     */
    private HashSet bitmapPool = new HashSet(2);
    private PeriodicalUpdateTask periodicalUpdate = new PeriodicalUpdateTask();
    private String host;
    private int port;
    private String serverId;
    /**
     * Most recent captured frame, returned by getDrawingCache while capturing; it stays in the
     * pool, so a later frame can reuse it.
     */
    private Bitmap lastBitmap;
    private CaptureDelegate captureDelegate;

    public CaptureView(Context context) {
        super(context);
    }

    public CaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CaptureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean hasTarget() {
        // A host alone counts as a target even before its sender exists.
        return host != null || encoder != null || captureDelegate != null;
    }

    private void cancelPeriodicalUpdate() {
        // There is no handler while the view is detached, so then nothing pending can be removed.
        if (getHandler() != null) {
            LogUtil.logVerbose("CaptureView", ": cancelLastPeriodicalUpdate");
            getHandler().removeCallbacks(periodicalUpdate);
        }
    }

    private void stopEncoder() {
        if (encoder != null && !encoderBusy) {
            FrameSenderFactory.release(encoder);
            encoder = null;
        }
    }

    private void startEncoder() {
        stopEncoder();

        // Without a host no sender is created, leaving capture to the delegate alone.
        if(host != null) {
            encoder = FrameSenderFactory.create(serverId, host, port);
            // Registers this view as the sender's BitmapPool.
            encoder.setBitmapPool(this);
            encoderBusy = false;
        }
    }

    private void startEncoderIfNeeded() {
        if (encoder == null) {
            startEncoder();
        }
    }

    private final Bitmap obtainBitmap() {
        Bitmap bitmap = null;
        synchronized (bitmapPool) {
            if (!bitmapPool.isEmpty()) {
                bitmap = (Bitmap) bitmapPool.iterator().next();
                bitmapPool.remove(bitmap);
            }
        }
        // A pooled bitmap is reused only if it is live and matches the current view size; e.g.
        // after a resize from 800x600 to 1024x768 the old buffer is recycled (count 2 to 1) and a
        // 1024x768 one is created (count back to 2).
        if (bitmap == null || bitmap.isRecycled()
                || bitmap.getWidth() != getWidth()
                || bitmap.getHeight() != getHeight()) {

            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bufferCount--;
            }
            // Once two buffers exist and none is free, null is returned and the caller draws
            // without capturing.
            if (bufferCount < 2) {
                try {
                    bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                            Bitmap.Config.ARGB_8888);
                    bufferCount++;
                    LogUtil.logVerbose("CaptureView","buffercount"+bufferCount);
                } catch (OutOfMemoryError x) {
                    // An allocation failure is caught and null is returned, so drawing falls back
                    // to the normal path.
                    x.printStackTrace();
                }
            } else {
                LogUtil.logError("CaptureView","buffercount exceed max buffer count allowed:"+2);
            }
        }
        if (bitmap != null) {
            // make sure there's no stale data on this bitmap
            bitmap.eraseColor(getDrawingCacheBackgroundColor());
        }
        return bitmap;
    }

    private void recycleBuffers() {
        // Recycles every pooled bitmap and the last frame and restarts the buffer count, so later
        // captures allocate fresh buffers.
        synchronized (bitmapPool) {
            for (Iterator it = bitmapPool.iterator(); it.hasNext(); ) {
                ((Bitmap) it.next()).recycle();
            }
            bitmapPool.clear();
            bufferCount = 0;
        }
        if (lastBitmap != null) {
            if (!lastBitmap.isRecycled()) {
                lastBitmap.recycle();
            }
            lastBitmap = null;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Capture needs an existing sender or a delegate; a host whose sender is not yet made is
        // not enough.
        if (!capturing
                || (encoder == null && captureDelegate == null)) {
            super.dispatchDraw(canvas);
            return;
        }
        Bitmap offScreenBitmap = obtainBitmap();

        if (offScreenBitmap != null) {
            // Children draw into the off-screen bitmap, which is then copied to the screen, so the
            // displayed and the passed-on frame hold the same pixels.
            super.dispatchDraw(new Canvas(offScreenBitmap));
            canvas.drawBitmap(offScreenBitmap, 0f, 0f, null);
            synchronized (bitmapPool) {
                // Back in the pool before the delegate and sender see it, so a later obtainBitmap
                // may reuse it unless takeBitmap removes it first.
                bitmapPool.add(offScreenBitmap);
            }
            if (captureDelegate != null) {
                captureDelegate.onFrameCaptured(offScreenBitmap);
            }
            if(encoder != null)
                encoder.send(offScreenBitmap, Bitmap.CompressFormat.JPEG, 90);
            lastBitmap = offScreenBitmap;
        } else {
            // No buffer available: the view draws normally and no frame is captured this time.
            super.dispatchDraw(canvas);
        }
        LogUtil.logVerbose("CaptureView", "dispatchDraw");
        // Scheduling after each captured draw drives the next redraw when an interval is set.
        schedulePeriodicalUpdate();
    }

    @Override
    public Bitmap getDrawingCache(boolean autoScale) {
        // Outside capture, temporarily enables the cache to get a bitmap, passes it through
        // Bitmap.createBitmap and restores the earlier enabled state; while capturing, returns
        // lastBitmap, which is null after recycleBuffers.
        if (!capturing) {
            boolean isEnabled = isDrawingCacheEnabled();
            setDrawingCacheEnabled(true);
            Bitmap bitmap = super.getDrawingCache(autoScale);
            if (bitmap != null) {
                bitmap = Bitmap.createBitmap(bitmap);
            }
            setDrawingCacheEnabled(isEnabled);
            return bitmap;
        }
        else
            return lastBitmap;
    }

    @Override
    public void buildDrawingCache(boolean autoScale) {
        // Same capture path as dispatchDraw but without copying the frame to a screen canvas.
        if (!capturing
                || (encoder == null && captureDelegate == null)) {
            super.buildDrawingCache(autoScale);
            return;
        }
        Bitmap bitmap = obtainBitmap();
        if(bitmap != null) {
            super.dispatchDraw(new Canvas(bitmap));
            synchronized (bitmapPool) {
                bitmapPool.add(bitmap);
            }
            if (captureDelegate != null) {
                captureDelegate.onFrameCaptured(bitmap);
            }
            if(encoder != null)
                encoder.send(bitmap, Bitmap.CompressFormat.JPEG, 90);
            lastBitmap = bitmap;
        } else {
            super.buildDrawingCache(autoScale);
        }
        LogUtil.logVerbose("CaptureView", "buildDrawingCache");
        schedulePeriodicalUpdate();
    }

    private void schedulePeriodicalUpdate() {
        // Cancelling first leaves at most one pending update however often this is called.
        cancelPeriodicalUpdate();
        if (capturing) {
            if (updateIntervalMs > 0) {
                LogUtil.logVerbose("CaptureView", ": schedule PeriodicalUpdate");
                postDelayed(periodicalUpdate, updateIntervalMs);
            }
        }
    }

    /**
     * Starts capturing; a positive interval also redraws the view periodically.
     *
     * @param intervalMs redraw interval in milliseconds
     */
    public void startCaptureWithInterval(int intervalMs) {
        // With no address and no delegate the call does nothing, the interval included.
        if (hasTarget()) {
            if (!capturing) {
                capturing = true;
                startEncoderIfNeeded();
                // invalidate is allowed only on the main thread; other threads use postInvalidate.
                if (Looper.myLooper() == Looper.getMainLooper()){
                    invalidate();
                } else{
                    this.postInvalidate();
                }
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } else {
                    // Off the main thread the layer change is posted and re-checks capturing,
                    // since stopCapture or pauseCapture may run before it.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (capturing) {
                                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            }
                        }
                    });
                }
                this.setWillNotCacheDrawing(true);
            }
            // Applies even when already capturing: moving from 0 to 500 starts redraws every 500
            // ms, and calling again with 500 changes nothing.
            if (updateIntervalMs != intervalMs) {
                updateIntervalMs = intervalMs;
                schedulePeriodicalUpdate();
            }
        }
    }

    public void startCapture() {
        // Interval 0 means frames are captured only when something else redraws the view.
        startCaptureWithInterval(0);
    }

    public void stopCapture() {
        // Full stop: the sender is released unless busy and all buffers are freed, so the next
        // start creates them anew.
        if (capturing) {
            capturing = false;
            stopEncoder();
            recycleBuffers();
            cancelPeriodicalUpdate();
            setLayerType(View.LAYER_TYPE_NONE, null);
            this.setWillNotCacheDrawing(false);
        }
    }

    public void pauseCapture() {
        // Keeps the sender and the pooled buffers for the next start; only the capture flag and
        // the redraws stop.
        if (capturing) {
            capturing = false;
            cancelPeriodicalUpdate();
            setLayerType(View.LAYER_TYPE_NONE, null);
            this.setWillNotCacheDrawing(false);
        }
    }

    public boolean isCapturing() {
        return capturing;
    }

    /**
     * Puts the bitmap back into the pool.
     * @param bitmap the bitmap to return
     */
    @Override
    public void returnBitmap(Bitmap bitmap) {
        synchronized (bitmapPool) {
            bitmapPool.add(bitmap);
        }
    }

    /**
     * Takes the bitmap out of the pool; returns false if it was not pooled.
     */
    @Override
    public boolean takeBitmap(Bitmap bitmap) {
        synchronized (bitmapPool) {
            if (!bitmapPool.contains(bitmap))
                return false;
            bitmapPool.remove(bitmap);
            return true;
        }
    }

    @Override
    public boolean isCaptureMode() {
        // Reads the connection state held by DeviceManager's ApiManager, not this view's capturing
        // flag.
        return DeviceManager.getInstance().getApiManager().currentState() == ApiManager.ConnectionState.CAPTURE;
    }


    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    public void setServerAddr(String serverId, String host, int port) {
        this.host = host;
        this.port = port;
        this.serverId = serverId;

        // While capturing, only a missing sender or a changed host or port restarts it; serverId
        // is used only when a sender is next created. host must not be null here while capturing,
        // as it is dereferenced.
        if(capturing && (encoder == null || !host.equals(encoder.getHost()) || port != encoder.getPort())){
            startEncoder();
        }
    }



    public void release(){
        // Frees the sender, buffers and drawing cache but leaves the capturing flag as it is.
        stopEncoder();
        recycleBuffers();
        destroyDrawingCache();
    }

    public CaptureType getCatureType() {
        return captureType;
    }

    public void setCaptureDelegate(CaptureDelegate captureDelegate) {
        this.captureDelegate = captureDelegate;
    }

    public void setCatureType(CaptureType catureType) {
        this.captureType = catureType;
    }
}
