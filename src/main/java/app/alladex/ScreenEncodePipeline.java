/*
 * Chains three tasks on a three-thread pool: fed frames are rotated, converted to the encoder's
 * color format and size, then H.264 encoded and sent. rawQueue carries rotated frames to the
 * converter, and convertedQueue carries converted ones to the encoder.
 */
package app.alladex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jcodec.common.model.Size;

public class ScreenEncodePipeline {


    private ExecutorService executor;
    private FrameQueue rawQueue;
    private FrameQueue convertedQueue;
    private FrameRotateTask rotator;
    private YuvConvertTask converter;
    private final H264SenderTask encoder;


    public interface FrameListener {
        void onFrame(RawFrame frame);
    }

    public ScreenEncodePipeline(Size size, FrameListener listener) {
        this.executor = Executors.newFixedThreadPool(3);
        this.rawQueue = new FrameQueue(size);
        this.convertedQueue = new FrameQueue(size);
        this.rotator = new FrameRotateTask(rawQueue, listener);
        this.converter = new YuvConvertTask(rawQueue, convertedQueue);
        this.encoder = new H264SenderTask(convertedQueue);

        executor.execute(rotator);
        executor.execute(converter);
        executor.execute(encoder);
    }

    public void feed(byte[] data, int type, int degree) {
        rotator.enqueue(data, type, degree);
    }

    /**
     * Only sets stop flags; each task leaves its loop after its current poll, which waits at most
     * a second.
     */
    public void shutdown(){
        encoder.stop();
        rotator.stop();
        converter.stop();
    }
}
