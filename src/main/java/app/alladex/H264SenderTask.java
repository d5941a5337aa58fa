/*
 * Encodes frames from its queue to H.264 on its own thread and sends each encoded chunk to the
 * device manager's API manager as a mirror frame. The encoder is created for the first frame and
 * rebuilt when the frame byte count changes. Both encoder callbacks send data, and when saveToFile
 * is set they also append it to a file opened for each encoder. After stop the loop ends within
 * about a second, and then the encoder and file are released.
 */
package app.alladex;

import android.media.MediaCodec;
import android.os.Looper;

import com.teltetix.iezvu.app.Application;

import app.util.Stopwatch;
import app.util2.DateUtils;

import app.video.encoder.H264Encoder;

import device.DeviceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.jcodec.common.model.Size;

public class H264SenderTask implements Runnable {

    private static final String THREAD_NAME = "a";
    private final FrameQueue frameQueue;
    private H264Encoder encoder;
    private boolean stopped;
    private Stopwatch encodeTimer = new Stopwatch();
    private Stopwatch callbackTimer = new Stopwatch();
    private FileOutputStream outputStream;
    private boolean saveToFile = false;

    public H264SenderTask(FrameQueue frameQueue) {
        this.frameQueue = frameQueue;
        encodeTimer.reset();
        callbackTimer.reset();
    }

    // Recreates the encoder when the frame size changes.
    private void configureEncoder(int width, int height) {
        // Compares byte counts, not dimensions: 1280x720 and 720x1280 both give 1,382,400 bytes,
        // so a change of orientation alone keeps the current encoder.
        if (encoder != null && encoder.getFrameSize() != width * height * 3 / 2) {
            releaseEncoder();
        }
        callbackTimer.start();
        if (encoder == null) {
            // The file name joins a UTC timestamp with the dimensions, so each encoder writes its
            // own file; if opening fails, the exception is printed and encoding still starts.
            if (saveToFile) {
                File outputDir = Application.getInstance().getExternalFilesDir("testh264sender");
                if (!outputDir.exists())
                    outputDir.mkdirs();
                try {
                    outputStream = new FileOutputStream(new File(outputDir, DateUtils.formatUtcMillis(new Date()) + "_" + width + "_" + height + ".h264"));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            encoder = new H264Encoder();
            encoder.start(width, height, 24, 3840000);

            encoder.setEncodedDataListener(new H264Encoder.EncodedDataListener() {
                @Override
                public void onEncodedData(byte[] data) {
                    if (saveToFile)
                        writeToFile(data);
                    DeviceManager.getInstance().getApiManager().sendMirrorFrame(data, 0, data.length);
                }
            });
            encoder.setEncodedBufferCallback(new H264Encoder.EncodedBufferCallback() {
                @Override
                public void onEncodedBuffer(byte[] data, int length, int outputSize, MediaCodec.BufferInfo bufferInfo) {
                    if (saveToFile)
                        writeToFile(data);
                    // Pairs with the start before encodeFrame, timing the span from handing over a
                    // frame until an encoded buffer arrives.
                    callbackTimer.stop();

                    System.currentTimeMillis();
                    // Only the first length bytes are sent, because the array can hold more than
                    // the encoded output.
                    DeviceManager.getInstance().getApiManager().sendMirrorFrame(data, 0, length);

                }
            });
        }
    }

    /**
     * Writes nothing when no file was opened; I/O errors are printed and do not stop encoding.
     */
    private void writeToFile(byte[] data) {
        try {
            if (outputStream != null)
                outputStream.write(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the sender's thread only: when the frame size changes, and once the loop has ended,
     * so no frame is being encoded.
     */
    public void releaseEncoder() {
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        if (outputStream != null)
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    @Override
    public void run() {
        // Gives this thread a Looper before the encoder is created on it; after the loop ends and
        // the encoder is released, Looper.loop keeps the thread handling messages until its looper
        // quits.
        Looper.prepare();
        Thread.currentThread().setName(THREAD_NAME);

        RawFrame frame = null;
        while (!stopped) {
            try {
                frame = frameQueue.poll();
            } catch (InterruptedException e) {
                e.printStackTrace();
                stopped = true;
            }
            // A null frame means the poll timed out, so the loop just rechecks stopped.
            if (frame != null) {
                Size size = frame.getSize();
                final int width = size.getWidth();
                final int height = size.getHeight();
                configureEncoder(width, height);

                callbackTimer.start();
                encoder.encodeFrame(frame.getData());
            }
        }
        releaseEncoder();
        Looper.loop();
    }

    public void stop() {
        this.stopped = true;
    }
}
