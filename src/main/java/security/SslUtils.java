/*
 * Points an HTTP client's TLS layer at the platform's default SSL context and host name verifier,
 * so HTTPS addresses are checked as the platform checks them.
 */
package security;

import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;

import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Sets up an AsyncHttpClient for an HTTPS address: the platform's TLS and its host name check.
 */
public final class SslUtils {
    private SslUtils() {
    }

    public static void configure(AsyncHttpClient client, URL url) {
        try {
            client.getSSLSocketMiddleware().setSSLContext(SSLContext.getDefault());
            client.getSSLSocketMiddleware().setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (NoSuchAlgorithmException e) {
            Log.w("SslUtils", "no TLS for " + url + ": " + e);
        }
    }
}
