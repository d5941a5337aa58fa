/*
 * Sends a single bitmap to the current device. present returns at once when no device is known.
 * Otherwise a new thread builds a DisplayApi, JPEG-encodes the bitmap, connects, starts
 * displaying, sends the frame and then disconnects. Each call opens and closes its own connection.
 */
package app.support;

import android.graphics.Bitmap;
import android.util.Log;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;
import com.teltetix.androidkit.mitenor.MiteNorSdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import device.DeviceManager;

/**
 * Shows one picture on the connected device through a DisplayApi of its own, without asking the
 * device for authorization; the work is done on a thread of its own.
 */
public class ImagePresenter {
    private static final String TAG = "ImagePresenter";

    public void present(final Bitmap bitmap) {
        // The device is read on the caller's thread, so a later device change doesn't redirect a
        // picture already on its way.
        final DeviceInfo device = DeviceManager.getInstance().getDeviceInfo();
        if (device == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                DisplayApi display = new DisplayApiBuilder(MiteNorSdk.getSharedSdk(), device).build();
                if (display == null) {
                    return;
                }
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // Quality 90 on the 0 to 100 scale. The bitmap is encoded on the worker thread, so
                // the caller must not recycle it before that thread is done.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                display.connect();
                try {
                    display.startDisplaying();
                    display.sendJpegEncodedScreenData(new ByteArrayInputStream(jpeg.toByteArray()), jpeg.size());
                } catch (IOException e) {
                    Log.w(TAG, "picture not shown: " + e);
                } finally {
                    // Runs whether sending worked or not, so each picture's connection is closed.
                    display.disconnect();
                }
            }
        }, TAG).start();
    }
}
