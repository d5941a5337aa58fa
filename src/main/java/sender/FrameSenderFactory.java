/*
 * Makes frame senders and lets them go. Releasing hands the sender's session back only after
 * frames already queued on its worker.
 */
package sender;

/**
 * Makes and releases the senders that carry captured frames to a device.
 */
public final class FrameSenderFactory {
    private FrameSenderFactory() {
    }

    public static FrameSender create(String serverId, String host, int port) {
        return new FrameSender(serverId, host, port);
    }

    public static void release(FrameSender sender) {
        sender.release();
    }
}
