/*
 * Runs one lazily created HTTP server that serves local files to a display device. publish
 * registers a file in a shared list and builds a URL that holds the file's index there; the route
 * handler looks that index up in the same list. Files are only ever added, so an index once handed
 * out keeps pointing at the same file for the life of the process.
 */
package app.projector;

import android.content.Context;
import android.net.Uri;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.teltetix.androidaiurjsproxy.http.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's files that a device is asked to play, served to it over HTTP (a device can't read
 * the phone's paths): each file gets a URL on the address at which the device reaches the phone.
 */
public class MediaFileServer extends HttpServer {
    private static MediaFileServer instance;
    /**
     * Copy-on-write lets requests read the list while publish adds to it.
     */
    private final CopyOnWriteArrayList<File> files = new CopyOnWriteArrayList<>();

    private MediaFileServer(Context context) {
        super(context, 0, "/media/.*");
        router.get("/media/.*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                // "/media/INDEX/NAME"
                String[] parts = request.getPath().split("/");
                // For "/media/3/clip.mp4" the split gives "", "media", "3", "clip.mp4", so the
                // index is 3. A non-numeric segment gives -1 and a 404. The name segment only
                // makes the URL readable and is not checked.
                int index = parts.length > 2 && parts[2].matches("\\d+") ? Integer.parseInt(parts[2]) : -1;
                if (index < 0 || index >= files.size()) {
                    response.code(404);
                    response.end();
                } else {
                    response.sendFile(files.get(index));
                }
            }
        });
    }

    /**
     * The URL that the device is to play: a file of the phone's (a path or a file: URL) on this
     * server, at the phone's address that the device reaches; any other URL as it is.
     */
    public static synchronized String publish(Context context, String url, InetAddress phone) {
        String path = url != null && url.startsWith("file://") ? Uri.parse(url).getPath() : url;
        // With no phone address, or a path that isn't an existing regular file on an absolute
        // path, the URL comes back untouched, so remote URLs pass straight through.
        if (phone == null || path == null || !path.startsWith("/") || !new File(path).isFile()) {
            return url;
        }
        if (instance == null) {
            // The application context keeps the long-lived server from holding on to the caller's
            // shorter-lived context.
            instance = new MediaFileServer(context.getApplicationContext());
            instance.start();
        }
        // A file played again keeps its URL.
        File file = new File(path);
        instance.files.addIfAbsent(file);
        return "http://" + phone.getHostAddress() + ":" + instance.getPort() + "/media/" + instance.files.indexOf(file) + "/" + Uri.encode(file.getName());
    }
}
