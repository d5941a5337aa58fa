/*
 * Proxies requests that carry a body. The target comes from the "url" query parameter, and the
 * body is re-serialized to a string: JSON as its text, form fields as URL-encoded pairs. That
 * string goes, with the incoming method and content type, to the shared cache in
 * CachedHttpCallback, and the text result is returned as text/plain. A missing URL or no result
 * gets 400, and an exception gets 402.
 */
package app.httpcallback;

import android.util.Log;

import com.koushikdutta.async.http.Multimap;

import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.koushikdutta.async.http.body.AsyncHttpRequestBody;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.net.URLEncoder;

public class CachedPostCallback extends CachedHttpCallback {

    public CachedPostCallback(File cacheDir) {
        super(cacheDir);
    }

    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        try {
            response.getHeaders().add("Access-Control-Allow-Origin", "*");

            Multimap params = request.getQuery();

            if (params != null && params.getString("url") != null) {
                AsyncHttpRequestBody body = request.getBody();
                String stringBody = null;

                // build the body string from JSON or form-urlencoded content
                if (body != null && request.getBody().getContentType() != null
                        && request.getBody().getContentType().contains("application/json")) {

                    // The cast is made only when the content type mentions application/json. A
                    // null JSON value leaves stringBody null, and the remote call then gets no
                    // body.
                    JSONObjectBody jsonBody = (JSONObjectBody)request.getBody();
                    if (jsonBody.get() != null) {
                        stringBody = jsonBody.get().toString();
                    }
                }
                else if (request.getBody() != null && request.getBody().getContentType() != null
                        && request.getBody().getContentType().contains("form-urlencoded")) {
                    UrlEncodedFormBody formBody = (UrlEncodedFormBody)request.getBody();
                    Multimap paramsRequest = formBody.get();
                    // Form fields are re-encoded as key=value pairs joined by "&". Empty keys and
                    // empty values are skipped. For example, a=1, b="x y" and c="" become
                    // "a=1&b=x+y&".
                    Iterator iterRequests = paramsRequest.keySet().iterator();
                    StringBuilder sb = new StringBuilder();
                    while (iterRequests.hasNext()) {
                        String key = (String)iterRequests.next();
                        List<String> values = paramsRequest.get(key);
                        if (key != null && key.length() > 0 && values != null) {
                            for (String value : values) {
                                if (value != null && value.length() > 0) {
                                    sb.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&");
                                }
                            }
                        }
                    }
                    if (sb.length() > 0) {
                        // Drops the trailing "&", turning "a=1&b=x+y&" into "a=1&b=x+y". If no
                        // field survived, stringBody stays null.
                        stringBody = sb.substring(0, sb.length() - 1);
                    }
                }

                // The lookup is keyed by URL alone, so an entry cached from one body is returned
                // for a different body until it expires.
                String resultHttpPost= getCachedResponse(request.getMethod(), params.getString("url"), stringBody, request.getBody().getContentType(), params.getString("am_cached_expired"), params.getString("am_properties"));

                // A null result means the remote call gave no data; any non-null text, including
                // text served from the cache, is sent.
                if (resultHttpPost != null) {
                    Date date = new Date();
                    Log.d("HttpPostCallback", "Date:" + date + " time: " + date.getTime());

                    // always setting text/plain contentType
                    response.setContentType("text/plain");

                    // write body with its content type
                    response.send("text/plain", resultHttpPost);
                }
                else {
                    response.code(400);
                    response.end();
                }
            }
            else {
                // Without a "url" query parameter nothing is fetched, and the request is refused
                // with 400.
                response.code(400);
                response.end();
            }

        } catch (Exception e) {
            Log.e("HttpPostCallback", "Failed to process request with error: "+ e.getMessage());
            response.code(402);
            response.end();
        }

    }
}
