/*
 * Turns every frame kind it accepts into one JPEG byte array and PUTs it to the receiver through
 * AirPlayClient. It remembers the last array so that frame can be shown again. startDisplaying and
 * stopDisplaying only open and close the analytics display period and send nothing.
 */
package com.teltetix.androidkit.mitenor.imp.airplay;

import android.graphics.YuvImage;

import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;
import com.teltetix.androidkit.mitenor.TrackableApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.jpeg.JpegStreamEncoder;
import app.network.HttpClient2;

/**
 * Shows pictures on an AirPlay receiver (PUT /photo). It takes no H.264 stream.
 */
public class AirPlayDisplayApi extends TrackableApi implements DisplayApi {
    private final AirPlayClient client;
    /**
     * Set before each request, even one that then fails, so resendLastImage repeats the latest
     * frame.
     */
    private byte[] lastImage;

    public AirPlayDisplayApi(DisplayApiBuilder builder) {
        super(builder);
        client = new AirPlayClient((AirPlayDeviceInfo) builder.getDevice());
    }

    private void showPhoto(byte[] jpeg) throws IOException {
        lastImage = jpeg;
        client.request("PUT", "/photo", "image/jpeg", jpeg);
    }

    @Override
    public void sendJpegEncodedScreenData(InputStream jpegStream, long size) throws IOException {
        // size is not used because the whole stream is read, which lets sendYuvScreenData pass 0.
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        HttpClient2.copyStream(jpegStream, image);
        showPhoto(image.toByteArray());
    }

    @Override
    public void sendYuvScreenData(YuvImage image, int quality) throws IOException {
        JpegStreamEncoder encoder = JpegStreamEncoder.getInstance();
        // The encoder is one shared instance; its lock covers both the encoding and the upload of
        // the returned stream, so no other caller uses the encoder between them.
        synchronized (encoder) {
            sendJpegEncodedScreenData(encoder.encode(image, quality), 0);
        }
    }

    @Override
    public void sendH264EncodedScreenData(byte[] data, int offset, int length) {
    }

    @Override
    public void resendLastImage() throws IOException {
        if (lastImage != null) {
            showPhoto(lastImage);
        }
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
