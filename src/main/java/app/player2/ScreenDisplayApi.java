/*
 * Implements DisplayApi with every method empty: the constructor ignores its builder, each send,
 * start, stop and resend call returns at once, and connect and disconnect are the inherited
 * no-ops.
 */
package app.player2;

import android.graphics.YuvImage;

import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;

import java.io.InputStream;

public class ScreenDisplayApi extends BaseMiteNorApi implements DisplayApi {
    public ScreenDisplayApi(DisplayApiBuilder builder) {}
    @Override
    public void sendYuvScreenData(YuvImage yuvImage, int i) {

    }

    @Override
    public void sendH264EncodedScreenData(byte[] bs, int i, int i1) {

    }

    @Override
    public void sendJpegEncodedScreenData(InputStream inputStream, long l) {

    }

    @Override
    public void startDisplaying() {

    }

    @Override
    public void stopDisplaying() {

    }

    @Override
    public void resendLastImage() {

    }
}
