/*
 * Resolves a redirect target without downloading content by sending a HEAD request to the "url"
 * query value. If the remote answers with a 3xx status, all its headers are copied into the local
 * response. When a Location header is then present, the reply is 200, with the Location embedded
 * as JSON in the content-type value and exposed through CORS. Otherwise the reply is 400, and
 * exceptions get 402.
 */
package app.httpcallback;

import android.util.Log;

import com.koushikdutta.async.http.Multimap;

import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHeadCallback implements HttpServerRequestCallback {

    private final String tag = "HttpHeadCallback";

    @Override
    public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {

        try {
            response.getHeaders().add("Access-Control-Allow-Origin", "*");
            // Lets cross-origin scripts read the Location header, which browsers otherwise hide.
            response.getHeaders().add("Access-Control-Expose-Headers", "Location");

            Multimap params = request.getQuery();
            String url = params.getString("url");
            String properties = params.getString("am_properties");
            String redirect = params.getString("am_redirect");

            // fetchLocationHeaders catches its own errors, so a failed HEAD request shows up here
            // only as a missing Location and ends in 400.
            fetchLocationHeaders(url, properties, redirect, response);

            if (response.getHeaders().get("Location") != null) {
                response.code(200);
                String contentType = response.getHeaders().get("content-type");
                JSONObject data = new JSONObject();
                data.put("Location", response.getHeaders().get("Location"));
                response.setContentType(contentType + ";" +"am_headers:"+ data.toString());
                response.end();
                return;
            }
            response.code(400);
            response.end();
            return;
        } catch (Exception e) {
            Log.e(tag, "Exception: " + e);
            response.code(402);
            response.end();
            return;
        }
    }

    /**
     * Makes a shallow copy of the header map. The null key is skipped because HttpURLConnection
     * reports the status line under a null key.
     */
    private Map copyHeaders(Map from) {
        Map to = new HashMap<String, List<String>>();
        if (from != null) {
            Iterator iter = from.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String)iter.next();
                if (key != null) {
                    List values = (List)from.get(key);
                    to.put(key, values);
                }
            }
        }
        return to;
    }

    protected void fetchLocationHeaders(String url, String properties, String redirect, final AsyncHttpServerResponse response) {

        HttpURLConnection conn = null;

        //Open new connection
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();

            // follow redirects unless am_redirect says otherwise
            boolean followRedirect = true;
            if (redirect != null) {
                // Only "true", in any letter case, parses to true. "false", "no" or "1" all turn
                // following off.
                followRedirect = new Boolean(redirect).booleanValue();
            }

            // Redirects are followed by default and turned off only on request. While following, a
            // 3xx reaches the status check only when the connection declined to follow it, as with
            // an http-to-https hop.
            if (!followRedirect)
                conn.setInstanceFollowRedirects(followRedirect);

            conn.setRequestMethod("HEAD");

            // disable gzip compression
            conn.addRequestProperty("Accept-Encoding", "identity");

            // Waits 20 seconds to connect and 25 seconds for data.
            conn.setConnectTimeout(20000);
            //Read timeout
            conn.setReadTimeout(25000);

            //Set the connection to add user properties if any
            if(properties != null) {
                try {
                    JSONObject json = new JSONObject(properties);
                    Iterator i = json.keys();
                    while(i.hasNext()) {
                        String key = (String) i.next();
                        String value = (String) json.getString(key);
                        // Each property becomes a request header and replaces an earlier value
                        // with the same name, including the Accept-Encoding set above.
                        conn.setRequestProperty(key,value);
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged. The HEAD request still goes out with whatever
                    // headers were already set.
                    Log.e(tag, "cannot decode json string: " + properties +
                            " with exception: " + e.getMessage());
                }
            }

            int status = conn.getResponseCode();
            Map headers = conn.getHeaderFields();

            Log.d(tag, "status: " + status);

            //Test for Redirection
            if (status >= 300 && status < 400) {
                // Headers are copied only for a 3xx status, so a 2xx or 4xx reply leaves the local
                // response without a Location.
                response.getHeaders().addAll(copyHeaders(headers));
            }

        } catch (IOException e) {
            Log.e(tag, e.getStackTrace().toString());
        } catch(Exception e) {
            Log.e(tag, e.getStackTrace().toString());
        } finally {
            //disconnect the connection
            if (conn != null) {
                // Runs after success and after any caught error alike, so the connection is always
                // released.
                conn.disconnect();
            }
        }
    }

}
