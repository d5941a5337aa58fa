/*
 * Passes frames between pipeline threads through a one-slot queue: a push discards any waiting
 * frame so consumers get only the newest one, and the size given at construction is reported
 * unchanged.
 */
package app.alladex;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jcodec.common.model.Size;

public class FrameQueue {
    private ArrayBlockingQueue frames = new ArrayBlockingQueue(1);
    private Size size;

    public FrameQueue(Size size) {
        this.size = size;
    }

    public RawFrame poll() throws InterruptedException {
        // Waits up to one second and returns null on timeout, which lets consumer loops recheck
        // their stop flag.
        return (RawFrame) frames.poll(1, TimeUnit.SECONDS);
    }

    public Size getSize() {
        return size;
    }

    // Drops the pending frame so only the newest one is kept.
    public void push(RawFrame frame) throws InterruptedException {
        if(frames.size() == 1) {
            final ArrayList list = new ArrayList();
            frames.drainTo(list);
        }
        long timestamp = System.currentTimeMillis();
        frames.put(frame);
    }
}
