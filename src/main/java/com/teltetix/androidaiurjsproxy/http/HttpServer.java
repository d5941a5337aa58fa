/*
 * Wraps an AndroidAsync AsyncHttpServer. The constructor builds the router, logs every request,
 * answers CORS preflight OPTIONS on the given path and logs server errors. start binds the router
 * to the configured port and installs a process-wide cookie handler, and stop shuts the router
 * down. The running flag keeps start from binding twice, and getPort and getUrl need start to have
 * run because server is set there.
 */
package com.teltetix.androidaiurjsproxy.http;

import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import android.content.Context;
import android.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class HttpServer {
    protected AsyncServerSocket server;

    protected AsyncHttpServer router;

    protected Context context;

    protected boolean running = false;
    protected int port;

    public HttpServer(Context context) {
        this(context, 0, null);
    }

    /**
     * Returns the actual bound port, which differs from port when port is 0.
     */
    public int getPort() { return server.getLocalPort(); }

    public String getUrl() {
        try {
            return (new URL("http", "localhost", getPort(), "/")).toString();
        } catch (MalformedURLException e) {
            Log.e("HttpServer", e.getLocalizedMessage());
            return null;
        }
    }

    public void start() {
        if (running) return;

        running = true;
        server = router.listen(port);
        // Accept all cookies except those from dailymotion.com hosts
        CookieHandler.setDefault ( new CookieManager( null, new CookiePolicy() {
            @Override
            public boolean shouldAccept(URI uri, HttpCookie httpCookie) {
                // Cookies with no URI or no host are accepted.
                return (uri == null) || (uri.getHost()==null) || (uri.getHost().indexOf("dailymotion.com")<0) ;
            }
        } ) ) ;
        Log.d("HttpServer", "start service at " + getUrl());
    }

    public void stop() {
        router.stop();
        // server is kept, so a later start binds again and replaces it.
        running = false;
    }

    public HttpServer(final Context context, int port, String path) {
        this.context = context;
        this.port = port;

        router = new AsyncHttpServer() {
            @Override
            protected boolean onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                Log.d("HttpServer", "onRequest:" + request.getMethod() + " " + request.getPath());
                // Returning false leaves the request to the registered route handlers; this
                // override only logs.
                return false;
            }
        };

        router.addAction("OPTIONS", path, new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                Headers headers = response.getHeaders();
                headers.add("Access-Control-Allow-Origin", "*");
                headers.add("Access-Control-Allow-Methods", "GET, POST, PUT, OPTIONS, HEAD");
                headers.add("Access-Control-Allow-Headers", "X-Requested-With, accept, content-type");
                response.end();
            }
        });

        router.setErrorCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception e) {
                Log.e("HttpServer", "httpServer error:" , e);
            }
        });
    }
}
