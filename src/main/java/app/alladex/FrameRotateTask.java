/*
 * Mirrors front-camera frames and rotates every frame by its stated degree, then passes a copy to
 * the listener and to the queue given at construction. Frames from enqueue go into a private
 * one-slot queue that run drains on its own thread, so enqueue does not wait on rotation, and a
 * frame still waiting when a newer one arrives is dropped. The queue passed in supplies the source
 * frame size and also receives the rotated output. stop ends run within about a second, because
 * each poll times out.
 */
package app.alladex;

import android.hardware.Camera;

import com.teltetix.ezdisplay.utils.YuvUtils;

import app.util.Stopwatch;

import java.nio.ByteBuffer;

import org.jcodec.common.model.Size;

public class FrameRotateTask implements Runnable {

    private static final String THREAD_NAME = "d";
    private ByteBuffer buffer;
    private final Stopwatch copyTimer = new Stopwatch();
    private final Stopwatch rotateTimer = new Stopwatch();
    private final ScreenEncodePipeline.FrameListener listener;
    private final FrameQueue sourceQueue;
    private boolean stopped = false;
    private byte[] output;
    private final FrameQueue rotatedQueue;

    public FrameRotateTask(FrameQueue frameQueue, ScreenEncodePipeline.FrameListener listener) {
        this.listener = listener;
        this.sourceQueue = frameQueue;
        this.rotatedQueue = new FrameQueue(frameQueue.getSize());
        copyTimer.reset();
        rotateTimer.reset();
    }

    private void adjustFrame(byte[] data, Size size) {
        copyTimer.start();
        YuvUtils.mirrorNV21(data, size);
        copyTimer.stop();
    }

    /**
     * Keeps one buffer across frames and reallocates only when the needed byte count changes; if
     * allocation runs out of memory the buffer is left null and run forwards frames unrotated.
     */
    private void ensureBuffer(int size) {
        if (buffer == null || buffer.capacity() != size) {
            try {
                buffer = ByteBuffer.allocate(size);
            } catch (final OutOfMemoryError e) {
                buffer = null;
            }
        }
    }

    /**
     * Writes the rotated image into buffer and returns its dimensions: 90 and 270 swap width and
     * height, so a 1280x720 source yields 720x1280, while 0 and 180 keep them; any other degree
     * leaves the buffer as it was and returns the queue's size.
     */
    private Size rotate(byte[] data, int rotationDegree) {
        final Size size = sourceQueue.getSize();
        Size res = sourceQueue.getSize();
        rotateTimer.start();
        if (rotationDegree == 0) {
            buffer.put(data);
            res = new Size(size.getWidth(), size.getHeight());
        } else if (rotationDegree == 90) {
            YuvUtils.rotateNV21(data, buffer.array(), size.getWidth(), size.getHeight(), 90);
            res = new Size(size.getHeight(), size.getWidth());
        } else if (rotationDegree == 180) {
            YuvUtils.rotateNV21(data, buffer.array(), size.getWidth(), size.getHeight(), 180);
            res = new Size(size.getWidth(), size.getHeight());
        } else if (rotationDegree == 270) {
            YuvUtils.rotateNV21(data, buffer.array(), size.getWidth(), size.getHeight(), 270);
            res = new Size(size.getHeight(), size.getWidth());
        }
        rotateTimer.stop();
        return res;
    }

    /**
     * The frame takes the queue's fixed size, not one passed in, so callers must supply data of
     * that size; orientation is stored as the frame's type, which run compares with the
     * front-facing camera constant.
     */
    public void enqueue(byte[] data, int orientation, int rotationDegree) {
        final Size size = sourceQueue.getSize();
        final RawFrame frame = new RawFrame(data, size, orientation, rotationDegree);

        try {
            rotatedQueue.push(frame);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName(THREAD_NAME);
        RawFrame frame = null;
        while (!stopped) {
            try {
                frame = rotatedQueue.poll();
            } catch (InterruptedException e) {
                e.printStackTrace();
                stopped = true;
            }
            if (frame != null) {
                Size size = frame.getSize();
                int type = frame.getType();
                byte[] data = frame.getData();
                int rotationDegree = frame.getRotation();

                // NV21 takes 1.5 bytes per pixel, so 1280x720 needs 1,382,400 bytes, and a
                // 90-degree turn keeps the same count.
                ensureBuffer((int) (size.getWidth() * size.getHeight() * 1.5));
                if (type == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    adjustFrame(data, sourceQueue.getSize());
                }
                // Without a buffer the frame is passed on unrotated.
                if (buffer != null) {
                    // Rewinds so the zero-degree put starts at the beginning instead of after the
                    // previous frame's bytes.
                    buffer.rewind();
                    size = rotate(data, rotationDegree);
                    // Every output frame gets its own copy of this buffer, so the next rotation
                    // cannot overwrite data that later stages may still be reading.
                    final byte[] rotated = buffer.array().clone();
                    output = rotated;
                } else {
                    output = data;
                }
                RawFrame rotatedFrame = new RawFrame(output, size, type, rotationDegree);
                if (listener != null) {
                    listener.onFrame(rotatedFrame);
                }

                try {
                    sourceQueue.push(rotatedFrame);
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
