/*
 * Base fragment that ties a screen's capture view to the shared ApiManager and drives mirroring of
 * that screen through the fragment lifecycle. onCreateView picks the capture type for the current
 * device and starts capture; onStart starts mirror capture and onStop restores the previous state,
 * each gated by an optional StateChecker (allow and pause) and by whether the content listener
 * wants mirroring. displayState survives recreation through the saved instance bundle, and device
 * changes re-pick the capture type.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.mitenor.media.ApiManager;
import app.util.LogUtil;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.view.CaptureView;

import device.DeviceManager;

abstract public class WifiDisplayFragment extends Fragment implements ApiManager.DeviceStateListener {
    private ApiManager controller;
    private StateChecker stateChecker;
    private WifiDisplayListener contentListener;
    /**
     * Set to DISPLAY by startDisplay and restored in onCreate; onStart acts the same for INIT and
     * DISPLAY and does nothing for PAUSED.
     */
    private DisplayState displayState = DisplayState.INIT;
    protected CaptureView captureView;

    public enum DisplayState {INIT, PAUSED, DISPLAY}

    /**
     * Decides whether the fragment may drive the display.
     */
    public interface StateChecker {
        /**
         * @return true if the fragment may control the display. false otherwise.
         */
        public boolean isAllowed();

        /**
         *
         * @return true if a pause of display is requested.
         */
        public boolean isPaused();
    }
    /**
     * The content shown: whether its moves are mirrored to the device (otherwise it sends stills
     * itself), and whether it has a slideshow.
     */
    public interface WifiDisplayListener {
        boolean isAnimationEnabled();

        boolean isSlideshowAllowed();
    }

    protected void setContentListener(WifiDisplayListener contentListener) {
        this.contentListener = contentListener;
    }

    private boolean isMirrored() {
        // No content listener counts as mirrored, so a subclass that never sets one always
        // mirrors.
        return contentListener == null || contentListener.isAnimationEnabled();
    }

    abstract protected int getLayoutResId();
    protected DeviceInfo getDeviceInfo() {
        return DeviceManager.getInstance().getDeviceInfo();
    }
    
    protected boolean isWebModeActive(){
        return DeviceManager.getInstance().getApiManager().isH264Streaming();
    }

    protected boolean isMediaStreaming() {
        return DeviceManager.getInstance().getApiManager().isStreamerActive();
    }

    protected void setStateChecker(StateChecker stateChecker) {
        this.stateChecker = stateChecker;
    }

    /**
     * Without a StateChecker the fragment is never paused and, below, is always allowed to drive
     * the display.
     */
    private boolean isPauseRequested() {
        if (stateChecker != null) return stateChecker.isPaused();
        return false;
    }

    private boolean isDisplayAllowed() {
        if (stateChecker != null) return stateChecker.isAllowed();
        return true;
    }

    private void releaseDisplay() {
        // A WebViewerFragment in H.264 web mode keeps the device's current state; every other case
        // restores the state held before this screen.
        if (!((this instanceof WebViewerFragment) && isWebModeActive()))
            DeviceManager.getInstance().getApiManager().restorePreviousState();
    }

    protected void resumeDisplay() {
        if (isDisplayAllowed()) {
            if (isMirrored()) controller.startMirrorCapture();
        }
    }

    /**
     * Unlike the start in onCreateView, this records DISPLAY and also starts mirroring; the
     * capture type is not re-picked here.
     */
    protected void startDisplay() {
        displayState = DisplayState.DISPLAY;
        if (isDisplayAllowed()) {
            String category = getArguments().getString("com.teltetix.MediaPlayerWindow.category");
            controller.startCapture(captureView, category);
            if (isMirrored()) controller.startMirrorCapture();
        }
    }

    protected void stopApplication() {
        if (isDisplayAllowed()) {
            // With a Google Cast device still streaming media, mirroring is left running so the
            // media session is not stopped.
            if (controller.isStreamerActive() && getDeviceInfo() instanceof GoogleCastDeviceInfo) {
                LogUtil.logVerbose("WifiDisplayFragment", "don't stop application for googlecast if still mediastreaming");
                return;
            }
            controller.stopMirrorCapture();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the value written by onSaveInstanceState, so a recreated fragment that had
            // started displaying comes back as DISPLAY rather than INIT.
            displayState = (DisplayState) savedInstanceState.getSerializable(SAVE_PAUSE_DISPLAY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutResId(), container, false);
        // The layout from getLayoutResId supplies the capture view under id capture_view; if that
        // id holds another view type the cast throws, and if it is absent captureView stays null.
        captureView = (CaptureView) v.findViewById(R.id.capture_view);

        // controller is only assigned here, so the lifecycle methods that use it rely on the view
        // having been created first.
        controller = DeviceManager.getInstance().getApiManager();
        if (isDisplayAllowed()) {
            String category = getArguments().getString("com.teltetix.MediaPlayerWindow.category");
            // Set before startCapture so capture starts with the type matching the current device.
            updateCaptureType();
            controller.startCapture(captureView, category);
        }
        return v;
    }
    
    private void updateCaptureType(){
       if(captureView != null) {
           if(getDeviceInfo().supportImageToH264()) {
               captureView.setCatureType(CaptureView.CaptureType.TYPE_H264);
           } else {
               captureView.setCatureType(CaptureView.CaptureType.TYPE_IMAGE);
           }
       }
    }

    @Override
    public void onDestroyView() {
        // While the streamer is active the device state is left as it is when the view goes away.
        if(!isMediaStreaming()) {
            releaseDisplay();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        LogUtil.logVerbose("WifiDisplayFragment", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        LogUtil.logVerbose("WifiDisplayFragment", "onResume");
        super.onResume();
    }

    private static final String SAVE_PAUSE_DISPLAY = "com.teltetix.WifiDisplayFragment.pause_display";
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVE_PAUSE_DISPLAY, displayState);
    }

    @Override
    public void onStart() {
        super.onStart();
        switch (displayState) {
            case DISPLAY:
                if (isDisplayAllowed()) {
                    if (!isPauseRequested() && isMirrored()) controller.startMirrorCapture();
                }
                break;

            case INIT:
                if (isDisplayAllowed()) {
                    if (!isPauseRequested() && isMirrored()) {
                        controller.startMirrorCapture();
                    }
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isDisplayAllowed()) {
            // A requested pause keeps the device in its current state across stop; otherwise the
            // previous state is restored.
            if (!isPauseRequested()) controller.restorePreviousState();
        }
    }

    @Override
    public void onDeviceChanged(DeviceInfo deviceInfo) {
        // Only the capture type is refreshed; capture that is already running is not restarted.
        updateCaptureType();
    }
}
