/*
 * Turns each bitmap captured by a CaptureView into data for the device. Frames are handled only
 * while the ApiManager session is in CAPTURE with no streamer active. For non-H264 capture types
 * the bitmap goes straight to the controller's ImageSender. For H264 it restarts the one-second
 * tick, scales the bitmap to a device-fitted size and feeds it to a lazily built H264Encoder. The
 * encoder's two callbacks pass its output to the session's sendCapture.
 */
package app.mitenor.media;

import android.graphics.Bitmap;

import com.teltetix.ezdisplay.view.CaptureView;

import app.util.LogUtil;
import app.util2.VideoSizeUtils;
import device.DeviceManager;
import app.video.encoder.H264Encoder;

import org.jcodec.common.model.Size;

class CaptureCallback implements com.teltetix.ezdisplay.view.CaptureView.CaptureDelegate {
    final CaptureView captureView;
    final ApiManager session;
    /**
     * Delay in milliseconds before the tick task runs after the latest frame, fixed at 1000.
     */
    final private int frameIntervalMs;
    H264Encoder encoder;
    final DisplayController controller;
    /**
     * Unscaled size of the previous captured frame, kept to spot a change of source resolution.
     */
    private Size lastSize;
    Runnable tickTask;
    CaptureCallback(DisplayController controller, CaptureView captureView){
        this.controller = controller;
        this.captureView = captureView;
        session = DeviceManager.getInstance().getApiManager();
        frameIntervalMs = 1000;
        tickTask = new CaptureTickTask(this);
    }
    /**
     * Builds the encoder only when none exists, sized to the scaled bitmap. Both callbacks keep
     * this bitmap, so every encoded chunk reports the size the encoder was built for.
     */
    private void initEncoder(Bitmap bmp){
        if(encoder == null) {
            encoder = new H264Encoder();
            encoder.start(bmp.getWidth(), bmp.getHeight(), 24, 3840 * 1000);
            encoder.setEncodedDataListener(new JpegEncodeCallback(this, bmp));
            encoder.setEncodedBufferCallback(new H264EncodeCallback(this, bmp));
        }
    }
    /**
     * Nulling lets the next initEncoder build a fresh encoder; DisplayController also calls this
     * when the capture view is released.
     */
    void releaseEncoder(){
        if(encoder != null){
            encoder.release();
            encoder = null;
        }
    }
    @Override
    public void onFrameCaptured(Bitmap bmp) {
        long start;
        LogUtil.logVerbose("DispayApiManager", "on capture bmp width = " + bmp.getWidth() + " height = " + bmp.getHeight());
        if(session.currentState() == ApiManager.ConnectionState.CAPTURE && !session.isStreamerActive()) {
            if(!captureView.getCatureType().equals(CaptureView.CaptureType.TYPE_H264)) {
                if(controller.imageSender != null) controller.imageSender.sendImage(bmp);
            }else{
                do {
                    // Restart the refresh tick on every captured frame
                    controller.handler.removeCallbacks(tickTask);
                    // Removing before posting keeps a single pending tick, which fires one second
                    // after the latest frame.
                    controller.handler.postDelayed(tickTask, frameIntervalMs);

                    start = System.currentTimeMillis();
                    // The target size comes from the current device and the captured dimensions;
                    // the bitmap is scaled without filtering.
                    Size size = VideoSizeUtils.computeDeviceSize(controller.getDevice(), bmp.getWidth(), bmp.getHeight(), 0);
                    Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, size.getWidth(), size.getHeight(), false);

                    LogUtil.logVerbose("DispayApiManager", "scale time " + (System.currentTimeMillis() - start));
                    // Compares the unscaled size: a frame of 1080x1920 after one of 1920x1080
                    // releases the encoder, and initEncoder then builds one for the new scaled
                    // size.
                    Size videoSize = new Size(bmp.getWidth(), bmp.getHeight());
                    if( lastSize != null && !lastSize.equals(videoSize))
                        releaseEncoder();
                    lastSize = videoSize;
                    initEncoder(bmp2);
                    if(encoder != null)
                        encoder.encodeBitmap(bmp2);
                }while (false);

            }
        }
    }
}
