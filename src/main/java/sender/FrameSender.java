/*
 * Runs all work for one device on a single worker thread, in the order it is asked: first the
 * address lookup and session, then each frame, then the release. send holds the caller's thread
 * only long enough to claim the bitmap and mark the sender busy; compression and the network write
 * happen on the worker. The busy flag, guarded by the object's lock, lets at most one frame be
 * queued or travelling at a time.
 */
package sender;

import android.graphics.Bitmap;
import android.util.Log;

import com.teltetix.androidkit.mitenor.helper.ImageSender;
import com.teltetix.falcon.Falcon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import session.ProjectorSession;
import session.SessionPool;

/**
 * Sends captured frames to a device as pictures, over the session that SessionPool keeps for its
 * address. A frame is claimed from the bitmap pool while it is compressed and handed back after;
 * a frame that comes while the last one is still being sent is dropped.
 */
public class FrameSender {
    private static final String TAG = "FrameSender";

    private final String host;
    private final int port;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set and read only on the worker. It stays null when the address lookup fails, and then
     * frames are compressed but not sent.
     */
    private ProjectorSession session;
    private ImageSender.BitmapPool bitmapPool;
    /**
     * True from the moment a frame is accepted until the worker has finished with it, whether the
     * send worked or not.
     */
    private boolean busy;

    /**
     * Package-private, so senders are made through the factory. It returns at once while the
     * worker looks up the address.
     */
    FrameSender(String serverId, String host, int port) {
        this.host = host;
        this.port = port;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The lookup may need the network, which is why it runs on the worker and not
                    // on the caller's thread.
                    InetAddress address = InetAddress.getByName(FrameSender.this.host);
                    session = SessionPool.obtain(address, new Falcon.ProjectorInfo(address, FrameSender.this.port, serverId, null));
                } catch (IOException e) {
                    Log.w(TAG, "no address " + FrameSender.this.host + ": " + e);
                }
            }
        });
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setBitmapPool(ImageSender.BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    public synchronized void send(final Bitmap bitmap, final Bitmap.CompressFormat format, final int quality) {
        // A frame is dropped while another is still in flight or when the pool refuses this
        // bitmap. With no pool set, every frame is accepted while the sender is idle.
        if (busy || (bitmapPool != null && !bitmapPool.takeBitmap(bitmap))) {
            return;
        }
        busy = true;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                bitmap.compress(format, quality, image);
                // The bitmap goes back to the pool right after compression and before the slower
                // network send, since the send needs only the compressed bytes.
                if (bitmapPool != null) {
                    bitmapPool.returnBitmap(bitmap);
                }
                try {
                    if (session != null) {
                        session.sendJpegData(new ByteArrayInputStream(image.toByteArray()));
                    }
                } catch (IOException e) {
                    Log.w(TAG, "frame to " + host + " failed: " + e);
                }
                // Cleared under the same lock that send checks it under. This runs even after a
                // failed send or with no session, so the next frame is accepted.
                synchronized (FrameSender.this) {
                    busy = false;
                }
            }
        });
    }

    void release() {
        // Queued behind any frame already accepted, so that frame is sent before the session is
        // handed back to the pool.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    SessionPool.release(session);
                    session = null;
                }
            }
        });
        // shutdown lets queued tasks finish but takes no new ones. send must not be called after
        // this, because the executor would reject its task.
        worker.shutdown();
    }
}
