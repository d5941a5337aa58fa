/*
 * Builds the two things a Dropbox client needs, a DbxHost and a DbxRequestConfig, from one
 * optional base URL kept in the app's shared preferences. An override only works when both are
 * used together. The host makes the SDK build URLs on the override's host name, and the config's
 * requestor rewrites those URLs onto the full base URL, keeping its scheme, port and path.
 */
package app.dropbox;

import android.content.Context;
import android.net.Uri;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Where the app reaches Dropbox: Dropbox's own hosts, unless the setting "dropbox_base_url" in
 * MiteNorSettings names another server (such as "http://127.0.0.1:8790"); then that server is
 * every host, and the requests go to its URL.
 */
public final class DropboxServer {
    private DropboxServer() {
    }

    private static String getBaseUrl(Context context) {
        return context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).getString("dropbox_base_url", null);
    }

    public static DbxHost getHost(Context context) {
        String baseUrl = getBaseUrl(context);
        // No setting: the SDK's own hosts and requestor are used.
        if (baseUrl == null) {
            return DbxHost.DEFAULT;
        }
        String host = Uri.parse(baseUrl).getHost();
        // The same host name serves API, content, web and notify requests, so every call the SDK
        // makes gets rewritten below.
        return new DbxHost(host, host, host, host);
    }

    public static DbxRequestConfig getRequestConfig(Context context) {
        DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder(context.getPackageName());
        final String baseUrl = getBaseUrl(context);
        if (baseUrl != null) {
            // The SDK asks for https://HOST/PATH; the request goes to the server's URL instead.
            final String hostUrl = "https://" + Uri.parse(baseUrl).getHost() + "/";
            final String serverUrl = baseUrl.replaceAll("/*$", "") + "/";
            builder.withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                @Override
                protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                    return super.prepRequest(url.replace(hostUrl, serverUrl), headers, streaming);
                }
            });
        }
        return builder.build();
    }
}
