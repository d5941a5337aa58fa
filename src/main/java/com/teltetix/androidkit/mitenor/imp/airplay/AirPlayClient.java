/*
 * Builds each request's URL from the receiver's address and port, which are fixed at construction.
 * Each request goes over HttpURLConnection with five-second connect and read timeouts.
 */
package com.teltetix.androidkit.mitenor.imp.airplay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import app.network.HttpClient2;

/**
 * The HTTP requests of AirPlay to one receiver.
 */
class AirPlayClient {
    private static final int TIMEOUT_MS = 5000;
    private final String base;

    AirPlayClient(AirPlayDeviceInfo device) {
        base = "http://" + device.getIpAddress().getHostAddress() + ":" + device.getPort();
    }

    /**
     * Sends one request and returns the body of the answer; a status other than 2xx fails.
     */
    String request(String method, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", "MediaControl/1.0");
        // Only a request with a body turns on output and sets Content-Type; a null body sends
        // neither.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        // Integer division keeps the status class: 204 gives 2 and passes, while 404 gives 4 and
        // throws before the body is read.
        if (status / 100 != 2) {
            throw new IOException(method + " " + path + " answered " + status);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            HttpClient2.copyStream(in, answer);
            // The whole answer is buffered and decoded as UTF-8; callers such as the /scrub probe
            // parse it as text lines.
            return answer.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * For requests with neither a body nor a Content-Type, such as GET /scrub.
     */
    String request(String method, String path) throws IOException {
        return request(method, path, null, null);
    }
}
