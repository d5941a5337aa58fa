/*
 * Proxies a request to the URL given in the "url" query parameter and returns the remote text
 * through the shared cache in CachedHttpCallback. A cached entry is returned without a network
 * call; otherwise the response is fetched and possibly stored. The result is sent as plain text
 * with a permissive CORS header. An unavailable result gets 400, and any exception gets 402.
 */
package app.httpcallback;

import android.util.Log;

import com.koushikdutta.async.http.Multimap;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.io.File;
import java.util.Date;

public class CachedGetCallback extends CachedHttpCallback {

    public CachedGetCallback(File cacheDir) {
        super(cacheDir);
    }

    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        try {
            response.getHeaders().add("Access-Control-Allow-Origin", "*");

            Multimap params = request.getQuery();

            if (params != null && params.getString("url") != null) {

                // No body is forwarded: the remote call gets the incoming method and content type.
                // "am_cached_expired" is the number of seconds a fresh result stays cached, and
                // "am_properties" is passed through as-is.
                CacheEntry entry = getCachedEntry(request.getMethod(), params.getString("url"), null, request.getBody().getContentType(), params.getString("am_cached_expired"), params.getString("am_properties"));

                if (entry != null) {
                    Date date = new Date();
                    Log.d("HttpPostCallback", "Date:" + date + " time: " + date.getTime());

                    // always setting text/plain contentType
                    response.setContentType("text/plain");

                    // write body
                    response.send(entry.getData());
                }
                else {
                    // Reached when the URL is set but the remote call returned nothing, so there
                    // is no entry to send.
                    response.code(400);
                    response.end();
                }
            }

        } catch (Exception e) {
            Log.e("HttpPostCallback", "Failed to process request with error: "+ e.getMessage(), e);
            // Any exception while building or sending the reply, including a null body or query,
            // is logged and answered with status 402 instead of propagating to the server.
            response.code(402);
            response.end();
        }

    }
}
