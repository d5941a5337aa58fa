package com.teltetix.projector;

import android.net.Uri;

import java.net.InetAddress;

/**
 * Media on the web: the device fetches the URL itself, with its own user agent, and learns the
 * length from the server.
 */
public class HttpStreamingSource extends StreamingSource {
    private final String url;

    public HttpStreamingSource(String url, String userAgent, long contentLength) {
        this.url = url;
    }

    @Override
    public String getName() {
        return Uri.parse(url).getLastPathSegment();
    }

    @Override
    String getUrl(InetAddress phone) {
        return url;
    }
}
