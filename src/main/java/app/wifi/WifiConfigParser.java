/*
 * Decodes Wi-Fi setup data. It splits a URL's query into an ordered key–value map, tests a map for
 * the SoftAP keys softap_ssid and P, and decrypts an encrypted password. Decryption Base64-decodes
 * the text, runs AES/ECB/PKCS5Padding with a fixed key, and returns null on any failure instead of
 * throwing.
 */
package app.wifi;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class WifiConfigParser {
    public static String decryptPassword(String encryptedText) {
        try {
            // The key and the text are both turned into UTF-8 bytes; the text bytes are Base64
            // input, not yet ciphertext. The decrypted bytes become a String in the platform
            // default charset.
            byte[] decoded = aesDecrypt("YOUR_32_BYTE_AES_KEY_PLACEHOLDER".getBytes("UTF-8"),
                    encryptedText.getBytes("UTF-8"));
            if (decoded == null) {
                return null;
            }
            return new String(decoded);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks to see if decoded config contains required elements for SoftAP configuration.
     */
    static public boolean isSoftApConfig(Map config) {
        if (config == null) {
            return false;
        }
        // Both keys must be present. Their values are not checked, so a null or empty value still
        // passes.
        return config.containsKey("softap_ssid") && config.containsKey("P");
    }

    private static byte[] aesDecrypt(byte[] keyBytes, byte[] src) {
        try {
            // Any exception from Base64 decoding, key setup or padding falls into the catch and
            // yields null, for example text that is not valid Base64 or a key length AES rejects.
            byte[] encrypted = Base64.decode(src, Base64.DEFAULT);
            SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, newKey);
            return cipher.doFinal(encrypted);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Decodes the query parameters of the given URL.
     *
     * @param url - A URL string.
     * @return Returns a map with the data encoded into the URL, an empty map if the URL is malformed,
     * or null if the URL has no query.
     */
    static public Map parseQueryParams(String url) {
        Map queryItems = new LinkedHashMap();
        URL embeddedUrl;
        try {
            embeddedUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed URL gives an empty map, while a well-formed URL without a query gives
            // null from parseUrlQuery, so callers must handle both.
            return queryItems;
        }
        return WifiConfigParser.parseUrlQuery(embeddedUrl);
    }

    private static Map parseUrlQuery(URL url) {
        Map<String, String> queryValuesMap = new LinkedHashMap<>();
        String query = url.getQuery();
        if (query == null) {
            return null;
        }
        // Example: the query a=1&&b&c=x%3Dy=z gives a→1, b→empty and c→x=y=z. The empty segment is
        // skipped, a pair without = gets an empty value, and only the first = splits key from
        // value.
        String[] queryArray = query.split("&");
        for (String queryValue : queryArray) {
            if (!queryValue.isEmpty()) {
                int endIndex = queryValue.indexOf("=");
                try {
                    // Key and value are decoded separately. A repeated key overwrites the earlier
                    // value but keeps its first position in the LinkedHashMap.
                    queryValuesMap.put(URLDecoder.decode(endIndex < 0 ? queryValue : queryValue.substring(0, endIndex), "UTF-8"), URLDecoder.decode(endIndex < 0 ? "" : queryValue.substring(endIndex + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // A decoding error discards everything parsed so far and returns null.
                    return null;
                }
            }
        }
        return queryValuesMap;
    }
}
