/*
 * Wraps URL query encoding and JSONObject serialization as static helpers.
 */
package app.util2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Encodes values for the maker's web requests: a single value for a URL query, a map as a JSON
 * object.
 */
public final class JsonEncoder {
    private JsonEncoder() {
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch does not run in practice.
            throw new IllegalStateException(e);
        }
    }

    public static String encode(Map<?, ?> values) {
        // Each map value becomes a JSON member under its key's string.
        return new JSONObject(values).toString();
    }
}
