/*
 * Turns rotated NV21 frames into frames sized and laid out for the device's H.264 encoder. When
 * the device info reports no image-to-H264 support, frames are sent as YuvImage live-camera frames
 * instead and never reach the output queue. Each converted frame gets a new array of the computed
 * size and is pushed with zero type and rotation.
 */
package app.alladex;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.media.MediaCodecInfo;

import app.codec.ColorFormat;

import com.teltetix.ezdisplay.utils.YuvUtils;

import app.util.Stopwatch;
import app.util2.VideoSizeUtils;

import device.DeviceManager;

import org.jcodec.common.model.Size;

public class YuvConvertTask implements Runnable {

    private static final String THREAD_NAME = "b";
    private final FrameQueue inputQueue;
    private final FrameQueue outputQueue;
    private boolean stopped;
    private Stopwatch convertTimer = new Stopwatch();
    private Stopwatch callbackTimer = new Stopwatch();

    /**
     * The first argument is the queue read from and the second the queue written to, whatever the
     * parameter names say.
     */
    public YuvConvertTask(FrameQueue frameQueue, FrameQueue inputQueue) {
        this.inputQueue = frameQueue;
        this.outputQueue = inputQueue;
        convertTimer.reset();
        callbackTimer.reset();
    }

    // Scales the NV21 frame into the encoder's color format.
    private Size convertFrame(RawFrame frame, byte[] output, Size outputSize) {
        convertTimer.start();
        byte[] data = frame.getData();
        Size inputSize = frame.getSize();
        long time = System.currentTimeMillis();
        // Semi-planar formats get NV12 and planar ones I420; any other format leaves output as
        // allocated, all zeros, and the size is still returned.
        switch (ColorFormat.getColorFormat()) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                YuvUtils.scaleNV21toNV12(data, output, inputSize.getWidth(), inputSize.getHeight(), outputSize.getWidth(), outputSize.getHeight());
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                YuvUtils.scaleNV21ToI420(data, output, inputSize.getWidth(), inputSize.getHeight(), outputSize.getWidth(), outputSize.getHeight());
                break;
        }
        convertTimer.stop();

        return outputSize;
    }

    @Override
    public void run() {
        Thread.currentThread().setName(THREAD_NAME);

        RawFrame frame = null;
        while (!stopped) {
            try {
                frame = inputQueue.poll();
            } catch (InterruptedException e) {
                e.printStackTrace();
                stopped = true;
            }
            if (frame != null) {
                if (!DeviceManager.getInstance().getDeviceInfo().supportImageToH264()) {
                    Size size = frame.getSize();
                    final YuvImage image = new YuvImage(frame.getData(), ImageFormat.NV21, size.getWidth(), size.getHeight(), null);
                    DeviceManager.getInstance().getApiManager().sendLiveCamFrame(image, 70);
                    continue;
                }
                // Output dimensions come from the device info, so scaling may change them; the
                // rotation passed is the one the rotator applied.
                Size output = VideoSizeUtils.computeDeviceSize(DeviceManager.getInstance().getDeviceInfo(), frame.getSize().getWidth(), frame.getSize().getHeight(), frame.getRotation());
                // Three halves of the pixel count hold 4:2:0 data, so 1280x720 needs 1,382,400
                // bytes; a new array per frame keeps the queued frame apart from the next
                // conversion.
                final byte[] converted = new byte[output.getWidth() * output.getHeight() * 3 / 2];
                convertFrame(frame, converted, output);
                RawFrame rawFrame = new RawFrame(converted, output);
                try {
                    outputQueue.push(rawFrame);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stop() {
        this.stopped = true;
    }
}
