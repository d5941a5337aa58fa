/*
 * An HttpServer that serves one path with a cached GET handler, a cached POST handler and a HEAD
 * handler, with both caches kept under the app's cache directory. Stopping flushes and closes both
 * caches before the router stops.
 */
package com.teltetix.androidaiurjsproxy.http;

import android.content.Context;

import app.httpcallback.CachedGetCallback;
import app.httpcallback.CachedHttpCallback;
import app.httpcallback.CachedPostCallback;
import app.httpcallback.HttpHeadCallback;

public class HttpRelayServer extends HttpServer {
    private CachedHttpCallback staticHandler;
    private CachedHttpCallback dynamicHandler;

    public HttpRelayServer(Context context) {
        // Port 0 lets the system choose a free port; getPort reports it after start.
        this(context, 0);
    }

    public HttpRelayServer(Context context, int port) {
        this(context, port, "/");
    }

    public HttpRelayServer (Context context, int port, String path) {
        super(context, port, path);
        staticHandler = new CachedGetCallback(context.getCacheDir());
        // Expiry timers start at construction, before the server listens.
        staticHandler.restartExpiryTimer();

        router.get(path, staticHandler);

        dynamicHandler = new CachedPostCallback(context.getCacheDir());
        dynamicHandler.restartExpiryTimer();

        router.post(path, dynamicHandler);

        router.addAction("HEAD", path, new HttpHeadCallback());
    }

    @Override
    public void stop() {
        if (staticHandler != null) {
            staticHandler.flushAndClose();
        }
        if (dynamicHandler != null) {
            dynamicHandler.flushAndClose();
        }
        super.stop();
    }
}
