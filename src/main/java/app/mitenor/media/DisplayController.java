/*
 * Owns the DisplayApi connection to the current device and ties it to an optional CaptureView.
 * createDisplayApi builds the API with listeners that drive the capture view from remote requests
 * and pass each event on to the outer listener, then connects. Frames reach the device through the
 * ImageSender that wraps the API and the view, or through the send*Frame methods, each of which
 * rebuilds the API when it is null. Release order matters: the image sender goes before the API it
 * wraps, and shutdown also releases the view and its encoder.
 */
package app.mitenor.media;

import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.mitenor.Api;
import com.teltetix.androidkit.mitenor.ConnectionManager;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;
import com.teltetix.androidkit.mitenor.MiteNorSdk;
import com.teltetix.androidkit.mitenor.helper.ImageSender;
import com.teltetix.ezdisplay.view.CaptureView;

import java.io.InputStream;

import device.DeviceManager;

public class DisplayController {
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    public enum DisplayState {
        INIT,
        PAUSED,
        DISPLAY
    }

    /**
     * Set only by startDisplay and stopDisplay, and reset to false whenever the API is rebuilt.
     */
    private boolean displaying;
    private ConnectionManager connectionManager;
    private DisplayApi.DisplayListener displayListener;
    private DisplayState state = DisplayState.INIT;
    private DisplayApi displayApi;
    private CaptureView captureView;
    private CaptureCallback captureCallback;

    /**
     * Wraps displayApi and captureView and is rebuilt whenever either changes; CaptureCallback
     * sends non-H264 frames through it.
     */
    ImageSender imageSender;
    /**
     * Package-visible so CaptureCallback and CaptureTickTask post to this handler; removeCallbacks
     * there cancels the tick only because the tick is posted to this same handler.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public DisplayController() {
        createDisplayApi();
    }

    private void createDisplayApi() {
        displaying = false;
        displayApi = (DisplayApi) new DisplayApiBuilder(MiteNorSdk.getSharedSdk(), getDevice())
                .setDisplayListener(new DisplayApi.DisplayListener() {
                    @Override
                    public void positionDidChange(DisplayApi displayApi, int x, int y) {
                        try{
                            // The last image is resent before the outer listener hears of the
                            // move; a resend error is logged so the forwarding still happens.
                            resendLastImage();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if(displayListener != null) {
                            displayListener.positionDidChange(displayApi, x, y);
                        }
                    }

                    @Override
                    public void remoteRequestToDisconnect(DisplayApi displayApi) {
                        // A remote disconnect stops capture, a start request starts it, and a stop
                        // request only pauses it.
                        if(captureView != null) {
                            captureView.stopCapture();
                        }
                        if(displayListener != null) {
                            displayListener.remoteRequestToDisconnect(displayApi);
                        }
                    }

                    @Override
                    public void remoteRequestToStartDisplaying(DisplayApi displayApi, int width, int height) {
                        if(captureView != null) {
                            captureView.startCapture();
                        }
                        if(displayListener != null) {
                            displayListener.remoteRequestToStartDisplaying(displayApi, width, height);
                        }
                    }

                    @Override
                    public void remoteRequestToStopDisplaying(DisplayApi displayApi) {
                        if(captureView != null) {
                            captureView.pauseCapture();
                        }
                        if(displayListener != null) {
                            displayListener.remoteRequestToStopDisplaying(displayApi);
                        }
                    }

                    @Override
                    public void roleDidChange(DisplayApi displayApi, DisplayApi.Role role) {
                        if(displayListener != null) {
                            displayListener.roleDidChange(displayApi, role);
                        }
                    }
                })
                .setConnectionManager(new ConnectionManager() {
                    @Override
                    public void onConnectionFailed(final Api api, final Exception exception) {
                        // Posted to the main-looper handler so the capture view is stopped and the
                        // outer manager told on the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(captureView != null) {
                                    captureView.stopCapture();
                                }
                                if (connectionManager != null) {
                                    connectionManager.onConnectionFailed(api ,exception);
                                }
                            }
                        });
                    }
                })
                .build();
        connectDisplay();
    }
    /**
     * Stops the image sender before the API it wraps is stopped, disconnected and nulled.
     */
    private void releaseAll()
    {
        releaseImageSender();
        releaseDisplayApi();
    }
    final DeviceInfo getDevice(){
        return DeviceManager.getInstance().getDeviceInfo();
    }
    private void connectDisplay() {
        if(displayApi != null) {
            displayApi.connect();
            // An ImageSender is made only when a view is attached; the redraw is posted to run on
            // the main thread.
            if(captureView != null) {
                imageSender = new ImageSender(displayApi, captureView);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        captureView.invalidate();
                    }
                });
            }
        }
    }

    /**
     * The null check sits inside the runnable because the view can be released between posting and
     * running.
     */
    final void invalidateView()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(captureView != null) {
                    captureView.invalidate();
                }
            }
        });
    }
    private void releaseCaptureView()
    {
        // The encoder is released too, so a newly attached view starts with a fresh encoder.
        if(captureView != null) {
            captureView.release();
            captureView = null;
        }
        if(captureCallback != null) {
            captureCallback.releaseEncoder();
            captureCallback = null;
        }
    }
    private void releaseDisplayApi()
    {
        if(displayApi != null) {
            // Displaying stops before the connection is dropped.
            displayApi.stopDisplaying();
            displayApi.disconnect();
            displayApi = null;
        }
    }
    private void releaseImageSender()
    {
        if(imageSender != null)
        {
            imageSender.stop();
            imageSender = null;
        }
    }

    public void startDisplay(){
        // With no API this does nothing and the displaying flag stays as it was.
        if(displayApi != null) {
            displayApi.startDisplaying();
            displaying = true;
        }
    }

    public void stopDisplay()
    {
        if(displayApi != null) {
            displayApi.stopDisplaying();
            displaying = false;
        }
    }

    public void detachCaptureView()
    {
        // Only stops capture on the main thread; the view stays attached and the image sender is
        // kept.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (captureView != null) {
                    captureView.stopCapture();
                }
            }
        });
    }

    public void restart(){
        // Rebuilding reconnects and, with a view attached, connectDisplay already makes an
        // ImageSender; the block below stops that one and replaces it.
        releaseAll();
        releaseImageSender();
        createDisplayApi();
        if(captureView != null) {
            releaseImageSender();
            imageSender = new ImageSender(displayApi, captureView);
            captureView.invalidate();
        }
    }

    public boolean isDisplaying()
    {
        return displaying;
    }

    /**
     * Pauses capture on the main thread instead of stopping it.
     */
    public void refreshView(){
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(captureView != null){
                    captureView.pauseCapture();
                }
            }
        });


    }
    /**
     * After shutdown every field is null, and a later send*Frame call would build and connect a
     * new API.
     */
    public void shutdown(){
        releaseCaptureView();
        releaseImageSender();
        releaseAll();
    }
    public void resendLastImage(){
        do {
                // No resend while streaming or capturing, now or before
                if (DeviceManager.getInstance().getApiManager().currentState() == ApiManager.ConnectionState.H264_STREAMING ||
                    DeviceManager.getInstance().getApiManager().currentState() == ApiManager.ConnectionState.CAPTURE ||
                    DeviceManager.getInstance().getApiManager().previousState() == ApiManager.ConnectionState.H264_STREAMING ||
                    DeviceManager.getInstance().getApiManager().previousState() == ApiManager.ConnectionState.CAPTURE ||
                    DeviceManager.getInstance().getApiManager().isStreamerActive() == true) {

                // Break leaves the loop and the method returns without resending.
                break;
            }
            // A missing API is rebuilt and connected before the resend.
            if(displayApi == null) createDisplayApi();
            if(displayApi == null) break;//Should never happen
            try {
                displayApi.resendLastImage();
            }catch (Exception e){
                e.printStackTrace();
            }
            return;
        } while (false);

    }
    /**
     * Same rebuild-then-send pattern as resendLastImage but with no state check; a send error is
     * logged and the frame dropped.
     */
    public void sendH264Frame(byte[] h264, int width, int height){
        do {
            if (displayApi == null) createDisplayApi();
            if(displayApi == null) break;//Should never happen
            try {
                displayApi.sendH264EncodedScreenData(h264, width, height);
            }catch (Exception e){
                e.printStackTrace();
            }
            return;
        } while (false);

    }
    /**
     * The stream and its length are handed on together; a send error is logged and the frame
     * dropped.
     */
    public void sendJpegFrame(InputStream jpeg, long length) {
        do {
            if (displayApi == null) createDisplayApi();
            if(displayApi == null) break;//Should never happen
            try {
                displayApi.sendJpegEncodedScreenData(jpeg, length);
            }catch (Exception e){
                e.printStackTrace();
            }
            return;
        } while (false);
    }
    public void sendYuvFrame(YuvImage image, int quality){
        do {
            if (displayApi == null) createDisplayApi();
            if(displayApi == null) break;//Should never happen
            try {
                displayApi.sendYuvScreenData(image, quality);
            }catch (Exception e){
                e.printStackTrace();
            }
            return;
        } while (false);
    }
    /**
     * Releases the old view and encoder, installs a new CaptureCallback as the view's delegate,
     * makes sure the API exists and then wraps the new view in an ImageSender. If the API had to
     * be built here, connectDisplay already made a sender, which the second releaseImageSender
     * stops before it is replaced.
     */
    public void attachCaptureView(final CaptureView view){
        releaseCaptureView();
        releaseImageSender();
        captureView = view;
        view.setDrawingCacheEnabled(false);
        captureCallback = new CaptureCallback(this, view);
        view.setCaptureDelegate(captureCallback);
        if (displayApi == null) createDisplayApi();
        releaseImageSender();
        imageSender = new ImageSender(displayApi, captureView);
        invalidateView();
    }
    /**
     * Callbacks read this field when a failure arrives, so it can be set or changed at any time.
     */
    public void setConnectionManager2(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public void setDisplayListener2(DisplayApi.DisplayListener displayListener) {
        this.displayListener = displayListener;
    }
    public void startCapture() {
        // The API is ensured first so captured frames have a connection to go to; capture starts
        // on the main thread.
        if (displayApi == null) createDisplayApi();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (captureView != null) {
                    captureView.startCapture();
                }
            }
        });
    }
}
