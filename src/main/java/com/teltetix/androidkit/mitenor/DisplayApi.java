/*
 * Declares what a device that shows the phone's screen offers: three ways to send a frame, a
 * resend of the last one, start and stop, and the listener through which the device asks for
 * these. Implementations come from the device through DisplayApiBuilder.build.
 */
package com.teltetix.androidkit.mitenor;

import android.graphics.YuvImage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the phone's pictures and screen on a device, as JPEG, YUV or H.264 frames.
 */
public interface DisplayApi extends Api {

    enum Role {
        HOST,
        GUEST
    }

    /**
     * What the device asks of the phone while it displays.
     */
    interface DisplayListener {
        void positionDidChange(DisplayApi displayApi, int currentPosition, int maxPosition);

        void remoteRequestToStartDisplaying(DisplayApi displayApi, int width, int height);

        void remoteRequestToStopDisplaying(DisplayApi displayApi);

        void remoteRequestToDisconnect(DisplayApi displayApi);

        void roleDidChange(DisplayApi displayApi, Role role);
    }

    void sendJpegEncodedScreenData(InputStream jpegStream, long size) throws IOException;

    void sendYuvScreenData(YuvImage image, int flags) throws IOException;

    void sendH264EncodedScreenData(byte[] data, int offset, int length) throws IOException;

    /**
     * Repeats the latest frame; AirPlayDisplayApi sends nothing until a frame has been sent once.
     */
    void resendLastImage() throws IOException;

    void startDisplaying();

    void stopDisplaying();
}
