/*
 * Sends screen content to a projector as JPEG through the base class's client; YUV images are
 * encoded to JPEG first, and starting or stopping display only toggles Wi-Fi display tracking.
 */
package app.mitenor;

import android.graphics.YuvImage;

import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;

import java.io.IOException;
import java.io.InputStream;

import app.jpeg.JpegStreamEncoder;

public class MiteNorDisplayApi extends BaseMiteNorApi implements DisplayApi {
    public MiteNorDisplayApi(DisplayApiBuilder builder) {
        super(builder);
    }

    @Override
    public void sendJpegEncodedScreenData(InputStream in, long size) {
        getClient().sendJpeg(in, size);
    }

    @Override
    public void sendYuvScreenData(YuvImage image, int quality) throws IOException {
        final JpegStreamEncoder mEncoder = JpegStreamEncoder.getInstance();
        // Encoding and sending both happen under the shared encoder's lock, so concurrent callers
        // cannot interleave their use of the singleton; the size passed is whatever available
        // reports for the encoded stream.
        synchronized (mEncoder) {
            InputStream in = mEncoder.encode(image, quality);

            sendJpegEncodedScreenData(in, in.available());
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

    @Override
    public void sendH264EncodedScreenData(byte[] data, int offset, int length) {

    }

    @Override
    public void resendLastImage() {

    }
}
