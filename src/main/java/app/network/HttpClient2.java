/*
 * Performs HTTP GET, POST and HEAD requests with HttpURLConnection, driven by a Map whose keys
 * ("method", "url", "properties", "body", and others) choose the verb and its settings. request
 * sends each call to one private method per verb. Each of those opens a connection, sets headers
 * from a JSON string through applyJsonHeaders, reads the reply and wraps the body and headers in
 * an HttpResult; on failure it returns null. requestAsync runs request on a shared pool of five
 * threads and passes the result, which may be null, to an HttpCallback.
 */
package app.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient2 {


    /**
     * Shared by every requestAsync call on this instance, so at most five requests run at once and
     * any further ones wait in the pool's queue.
     */
    ExecutorService executor = Executors.newFixedThreadPool(5);

    public HttpClient2() {

    }

    /**
     * Copies in 4096-byte chunks until read returns -1 at end of stream, then flushes the output;
     * neither stream is closed, so the caller still owns both.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[4096];
        int bytesRead = input.read(buffer, 0, 4096);
        while (bytesRead > 0) {
            output.write(buffer, 0, bytesRead);
            bytesRead = input.read(buffer, 0, 4096);
        }
        output.flush();
    }

    /**
     * Builds a new HashMap with the same keys as headerFields, but the value lists are the same
     * instances, not copies; a null input gives an empty map.
     */
    private Map copyHeaders(Map headerFields) {

        Map headers = new HashMap();

        if (headerFields != null) {
            Iterator i = headerFields.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                // HttpURLConnection reports the status line under a null key, so this check leaves
                // it out of the copied headers.
                if (key != null)
                    headers.put(key, (List<String>) headerFields.get(key));
            }
        }

        return headers;
    }

    /**
     * Immutable pair of body text and header map returned by the request methods; for HEAD the
     * body is null.
     */
    private class HttpResult implements HttpResponse2 {
        private String data;
        private Map headers;

        public HttpResult(String data, Map headers) {
            this.data = data;
            this.headers = headers;
        }

        public Map getHeaders() {
            return this.headers;
        }

        public String getData() {
            return this.data;
        }

    }

    /**
     * Reads "url", "am_properties" (JSON headers) and "am_redirect" from data, and returns headers
     * only when the status is a redirect, otherwise null.
     */
    private HttpResponse2 requestHead(Map data) {
        String urlString = (String) data.get("url");

        String urlProperties = (String) data.get("am_properties");
        // INFO: parse the redirect information they are in string format "true"/"false"
        String urlRedirect = (String) data.get("am_redirect");

        HttpURLConnection urlConnection = null;
        // Redirects stay on unless "am_redirect" is given; new Boolean(String) is true only for
        // "true" in any case, so "TRUE" keeps them on while "no" turns them off.
        boolean  bRedirect = true;
        try {
            Date startTime = new Date();

            URL url = new URL(urlString);

            urlConnection =
                    (HttpURLConnection) url.openConnection();

            // INFO: the redirect value was sent as String so we need to parse it
            if (urlRedirect != null)
                bRedirect = new Boolean(urlRedirect);

            // The setter is called only to turn redirects off; otherwise the connection keeps its
            // default behaviour.
            if (!bRedirect)
               urlConnection.setInstanceFollowRedirects(bRedirect);


            urlConnection.setRequestMethod("HEAD");
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(25000);

            applyJsonHeaders(urlConnection, urlProperties);

            // trigger the call to the server
            int status = urlConnection.getResponseCode();

            Date endTime = new Date();
            // Elapsed milliseconds are logged as seconds, e.g. 1500 ms becomes 1.5.
            long timeInterval = (endTime.getTime() - startTime.getTime());
            Log.i("HttpRequestHelper",
                    "[HttpURLConnection] requestHead - " +
                            (timeInterval / 1000.0) + " seconds for url: " +
                            (String) data.get("url"));

            Map<String, List<String>> headers = urlConnection.getHeaderFields();

            Log.d("HttpRequestHelper", "status: " + status);

            HttpResult result = null;
            // Only statuses 300 to 399 produce a result, e.g. 302 returns the headers, including
            // Location, while 200 or 404 returns null.
            if ((HttpURLConnection.HTTP_MULT_CHOICE <= status) &&
                (status < HttpURLConnection.HTTP_BAD_REQUEST)) {
                result = new HttpResult(null, copyHeaders(headers));
            }
            return result;

        } catch (IOException exception) {
            Log.e("HttpRequestHelper",
                    exception.getStackTrace().toString());
        } catch (Exception e) {
            Log.e("HttpRequestHelper",
                    e.getStackTrace().toString());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect(); //cancel the connection
        }

        return null;
    }

    /**
     * Returns the body text with its headers, or null when the body is empty or any step throws.
     */
    private HttpResponse2 requestGet(Map data) {

        HttpURLConnection urlConnection = null;
        HttpResult result = null;

        try {
            Date startTime = new Date();
            String urlString = (String) data.get("url");
            // check the number of retry
            int retry = 4;
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int status;
            // Opens a fresh connection on each pass and follows a 3xx Location by hand; since
            // --retry is checked after each pass, retry goes 3, 2, 1, 0, so at most four
            // connections are made. A missing Location makes the next new URL throw, and the
            // catches below return null.
            do {
                // to generate a new connection instance
                URL url = new URL(urlString);
                urlConnection =
                        (HttpURLConnection) url.openConnection();

                // configure the new connection instance
                prepareGetConnection(data, urlConnection);

                // clean the old stream
                os.reset();
                // stream the new data
                copyStream(urlConnection.getInputStream(), os);
                // trigger the call to the server
                status = urlConnection.getResponseCode();
                // check if it is a redirect
                if (status / 100 == 3)
                    urlString = urlConnection.getHeaderField("Location");

            } while ((--retry > 0) && (status / 100 == 3));


            // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
            String str = os.toString();

            // Reads from the last connection only, and only logs what it finds; the result is
            // still built from str.
            InputStream es = urlConnection.getErrorStream();
            if (es != null) {
                os = new ByteArrayOutputStream();
                copyStream(es, os);
                Log.e("HttpRequestHelper",
                      "[HttpURLConnection] requestGet - Faild:" +
                      os.toString());
            }

            Date endTime = new Date();
            long timeInterval = (endTime.getTime() - startTime.getTime());
            Log.i("HttpRequestHelper",
                  "[HttpURLConnection] requestGet - Read stream length: " +
                  str.length() + " - " + (timeInterval / 1000.0) +
                  " seconds for url: " + (String) data.get("url") +
                  "response code:" + urlConnection.getResponseCode() + ", " +
                  urlConnection.getResponseMessage());
            // An empty body is treated like a failure, so the caller gets null, not an empty
            // string.
            if (str.length() > 0)
                result =
                        new HttpResult(str, urlConnection.getHeaderFields());

        } catch (IOException exception) {
            Log.e("HttpRequestHelper",
                  exception.getStackTrace().toString());
        } catch (Exception e) {
            Log.e("HttpRequestHelper",
                  e.getStackTrace().toString());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect(); //cancel the connection
        }

        return result;
    }

    /**
     * Reads "url", "properties", "body" and "contentType" from data; the body is written only when
     * present, and the reply is read the same way as in requestGet, without redirect handling.
     */
    private HttpResponse2 requestPost(Map data) {
        HttpURLConnection urlConnection = null;
        HttpResult result = null;

        try {
            Date startTime = new Date();
            URL url = new URL((String) data.get("url"));
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(25000);
            urlConnection.setDoInput(true);

            applyJsonHeaders(urlConnection,
                             (String) data.get("properties"));


            if (data.get("body") != null) {
                urlConnection.setUseCaches(false);
                // setDoOutput must be set before getOutputStream, or HttpURLConnection refuses to
                // open the request body.
                urlConnection.setDoOutput(true);

                if ((String) data.get("contentType") != null)
                    urlConnection.setRequestProperty("Content-Type",
                                                     (String) data.get("contentType"));
                DataOutputStream wr =
                    new DataOutputStream(urlConnection.getOutputStream ());
                // The body is sent as UTF-8 bytes.
                wr.write(((String) data.get("body")).getBytes("UTF-8"));
                wr.flush();
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            copyStream(urlConnection.getInputStream(), os);
            String str = os.toString();

            Date endTime = new Date();
            long timeInterval = (endTime.getTime() - startTime.getTime());
            Log.i("HttpRequestHelper",
                  "[HttpURLConnection] requestPost - Read stream length: " +
                  str.length() + " - " + (timeInterval / 1000.0) +
                  " seconds for url: " + (String) data.get("url"));
            // As in requestGet, an empty reply body gives null.
            if (str.length() > 0)
                result =
                        new HttpResult(str, urlConnection.getHeaderFields());

        } catch (IOException exception) {
            // Unlike the other request methods, this logs the exception message rather than the
            // stack trace.
            Log.e("HttpRequestHelper", exception.getMessage());
        } catch (Exception e) {
            Log.e("HttpRequestHelper", e.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect(); //cancel the connection
        }

        return result;
    }

    /**
     * Treats jsonHeaders as a flat JSON object and sets each top-level key as a request property;
     * it must run before the connection connects, which the callers ensure by calling it before
     * any response is read.
     */
    private void applyJsonHeaders(HttpURLConnection urlConnection, String jsonHeaders) {

        if (jsonHeaders != null) {

            try {

                // Malformed JSON is only logged, and the request goes on without these headers.
                JSONObject properties = new JSONObject(jsonHeaders);

                Iterator<?> keys = properties.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // If getString fails partway through, the keys set before it stay applied.
                    urlConnection.setRequestProperty(key, properties.getString(key));
                }
            } catch (JSONException e) {
                Log.e("HttpRequestHelper", "cannot decode json string: " + jsonHeaders + " with exception: " + e.getMessage());
            }
        }
    }

    /**
     * Fixed settings for every GET attempt: 20 s connect and 25 s read timeouts, caching on, and
     * automatic redirect following on.
     */
    private void prepareGetConnection(Map data, HttpURLConnection urlConnection) throws ProtocolException {

        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("charset", "utf-8");
        urlConnection.setConnectTimeout(20000);
        urlConnection.setReadTimeout(25000);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(true);
        urlConnection.setInstanceFollowRedirects(true);

        applyJsonHeaders(urlConnection, (String) data.get("properties"));
    }

    /**
     * Falls back to GET when "method" is absent, so the switch below never sees null.
     */
    public HttpResponse2 request(Map data) {
        String method = "GET";

        if (data.get("method") != null)
            method = (String) data.get("method");

        switch (method) {
            case "POST":
                return requestPost(data);
            case "HEAD":
                return requestHead(data);
            case "GET":
            // Matching is case-sensitive, so "post" or any unknown verb is sent as GET.
            default:
                return requestGet(data);
        }
    }

    /**
     * Returns at once; the request and the callback both run later on a pool thread.
     */
    public void requestAsync(final Map data, final HttpCallback callback) {

        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                HttpResponse2 response = request(data);
                // The callback is called on the pool thread, not the caller's thread, and gets
                // null on failure; with a null callback the request still runs and its result is
                // dropped.
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });
    }

}
