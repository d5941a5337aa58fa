/*
 * Imitates screen capture end to end. install registers a jcodec H.264 encoder with Robolectric's
 * codec, and consentTo or consent give the app a projection binder of this class.
 * ScreenEncoderShadow names the codec that asked for a surface, and show draws a view, turns it
 * into YUV and queues it into that codec. The static fields tie these steps together: the codec's
 * configuration sets width, height and the encoder, recordInto sets recording, and resumed notes
 * whether displays were told they run. A test installs first, lets the app start recording, then
 * calls show for each frame.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Surface;
import android.view.View;

import com.teltetix.ezdisplay.service.ProjectionActivity;

import java.nio.ByteBuffer;
import java.util.Map;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's screen capture, which Robolectric doesn't have: the user's consent, answered with
 * a projection token that lets the app record the screen, and the phone's H.264 encoder, which
 * takes the screen that the virtual display mirrors and encodes it (jcodec).
 */
public final class ScreenProjection extends IMediaProjection.Stub {
    /**
     * The codec that frames go into; null before recordInto and after stop, when show draws
     * nothing.
     */
    private static MediaCodec recording;
    /**
     * Whether the virtual displays were told onResumed since this recording began; recordInto
     * clears it.
     */
    private static boolean resumed;
    private static int width;
    private static int height;
    private static H264Encoder h264;
    private IMediaProjectionCallback callback;

    /**
     * From now on, the phone's H.264 encoder is this stand-in.
     */
    public static void install() {
        // Input buffers fit one 1920x1088 YUV 4:2:0 frame, 1920 × 1088 × 3 / 2 = 3133440 bytes;
        // output buffers hold 1 MiB.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1920 * 1088 * 3 / 2, 1 << 20,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // The size that the app configured; show scales every frame to it.
                        width = format.getInteger(MediaFormat.KEY_WIDTH);
                        height = format.getInteger(MediaFormat.KEY_HEIGHT);
                        // Each recording's stream starts with a key frame.
                        h264 = H264Encoder.createH264Encoder();
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Reads the Y, then U, then V plane in turn, the layout that show writes;
                        // each plane's length sets how many bytes it takes.
                        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
                        for (byte[] plane : picture.getData()) {
                            in.get(plane);
                        }
                        // Scratch room of width × height × 2 bytes, so 1843200 for 1280x720; only
                        // the encoded bytes are copied out.
                        out.put(h264.encodeFrame(picture, ByteBuffer.allocate(width * height * 2)).getData());
                    }
                }));
    }

    static void recordInto(MediaCodec codec) {
        recording = codec;
        resumed = false;
    }

    /**
     * The system tells the recording's virtual displays that they run, as it does once the
     * screen goes into them.
     */
    private static Iterable<IVirtualDisplayCallback> virtualDisplays() {
        // Reads Robolectric's private table of virtual-display callbacks, so every display the app
        // created is reached.
        Object displays = ReflectionHelpers.getField(Shadow.extract(DisplayManagerGlobal.getInstance()), "mDm");
        Map<IVirtualDisplayCallback, Integer> callbacks = ReflectionHelpers.getField(displays, "virtualDisplayIds");
        return callbacks.keySet();
    }

    private static void resumeVirtualDisplays() throws RemoteException {
        for (IVirtualDisplayCallback callback : virtualDisplays()) {
            callback.onResumed();
        }
        resumed = true;
    }

    /**
     * Draws the screen as the virtual display mirrors it, at the recording's size, into the
     * recording encoder (a frame into the first input buffer that it has free).
     */
    public static void show(View screen) throws RemoteException {
        // Nothing is drawn until a codec asked for a surface and the encoder was configured; width
        // is 0 until then.
        if (recording == null || width == 0) {
            return;
        }
        // The first frame of each recording first tells the virtual displays they run.
        if (!resumed) {
            resumeVirtualDisplays();
        }
        // The view must already be laid out, since a width or height of 0 makes createBitmap
        // throw.
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        int[] pixels = new int[width * height];
        // Scaled to the recording's size whatever the view's own size.
        Bitmap.createScaledBitmap(drawn, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = pixels[y * width + x], r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
                // Luma weights out of 256 (77 + 150 + 29), shifted by −128 into the signed range
                // that jcodec's planes use; white gives 255 − 128 = 127.
                yuv[y * width + x] = (byte) (((77 * r + 150 * g + 29 * b) >> 8) - 128);
                // Chroma comes from the top-left pixel of each 2×2 block, not an average.
                if (x % 2 == 0 && y % 2 == 0) {
                    // U starts after the luma plane and V a further width × height / 4 on; at 4x2,
                    // pixel (2,0) writes U at 8 + 1 = 9 and V at 11.
                    int chroma = width * height + (y / 2) * (width / 2) + x / 2;
                    // Chroma weights sum to 0, so grey (r = g = b) gives 0 and needs no shift.
                    yuv[chroma] = (byte) ((-43 * r - 85 * g + 128 * b) >> 8);
                    yuv[chroma + width * height / 4] = (byte) ((128 * r - 107 * g - 21 * b) >> 8);
                }
            }
        }
        // Tries input buffers 0 to 15 in order and fills the first that the codec lets it take; if
        // all throw, the frame is dropped.
        for (int index = 0; index < 16; index++) {
            try {
                ByteBuffer input = recording.getInputBuffer(index);
                input.clear();
                input.put(yuv);
                // Presentation time in microseconds.
                recording.queueInputBuffer(index, 0, yuv.length, System.nanoTime() / 1000, 0);
                return;
            } catch (RuntimeException busy) {
                // That buffer is the encoder's now.
            }
        }
    }

    /**
     * The user consents on the screen that ProjectionActivity, started by this intent, asks for.
     */
    public static void consentTo(Intent projectionActivity) {
        // Runs ProjectionActivity with the app's intent, then answers the activity it started for
        // a result with RESULT_OK and the consent.
        ProjectionActivity asking = Robolectric.buildActivity(ProjectionActivity.class, projectionActivity).setup().get();
        shadowOf(asking).receiveResult(shadowOf(asking).getNextStartedActivityForResult().intent, Activity.RESULT_OK, consent());
        // The system's consent screen, answered.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The consent screen's answer: the data of RESULT_OK, carrying the projection.
     */
    public static Intent consent() {
        Bundle extras = new Bundle();
        // The projection travels as a binder under the extra that MediaProjectionManager reads
        // back.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new ScreenProjection());
        return new Intent().putExtras(extras);
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        // Kept so that stop can tell the app.
        this.callback = callback;
    }

    /**
     * The app stops the projection: the system stops its virtual displays and tells the app.
     */
    @Override
    public void stop() throws RemoteException {
        // Every virtual display is stopped before the app's callback hears onStop.
        for (IVirtualDisplayCallback display : virtualDisplays()) {
            display.onStopped();
        }
        if (callback != null) {
            callback.onStop();
        }
        // Ends the recording, so later show calls draw nothing.
        recording = null;
    }

    @Override
    public boolean canProjectAudio() {
        // Audio and plain video may be captured; secure video may not.
        return true;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        // The app's virtual-display flags pass through unchanged.
        return flags;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
    }

    @Override
    public ActivityOptions.LaunchCookie getLaunchCookie() {
        return null;
    }

    @Override
    public int getTaskId() {
        // -1 ties the projection to no task.
        return -1;
    }

    @Override
    public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
    }

    @Override
    public void setTaskId(int taskId) {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}
