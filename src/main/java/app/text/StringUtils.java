/*
 * Static helpers that read a whole character stream into a String, render a map as JavaScript var
 * statements, and backslash-escape text for quoted literals. The methods share no state and can be
 * called in any order.
 */
package app.text;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public abstract class StringUtils {
    public static String readStream(InputStream in) throws IOException {
        // No charset is passed, so the reader decodes with the platform default charset. The
        // stream is not closed here, so the caller still owns in.
        InputStreamReader is = new InputStreamReader(in);
        StringWriter sw = new StringWriter();
        int BUFFER_SIZE = 512;
        char[] read = new char[BUFFER_SIZE];
        // Copies up to 512 chars per pass until read returns -1 at end of stream. An empty stream
        // yields an empty string.
        for (int i; (i = is.read(read, 0, BUFFER_SIZE)) != -1; )
            sw.write(read, 0, i);
        return sw.toString();
    }

    public static String mapToJsVars(Map m) {
        StringBuilder sb = new StringBuilder();
        for (String key : (Set<String>) m.keySet()) {
            Object v = m.get(key);
            // Only Boolean and Integer values are written bare. Everything else, null included, is
            // quoted through concatenation, so {a=1, b=x} gives var a=1;var b="x"; in the map's
            // iteration order.
            if (v instanceof Boolean || v instanceof Integer) {
                sb.append("var " + key + "=" + v + ";");
            } else {
                sb.append("var " + key + "=\"" + v + "\";");
            }
        }
        return sb.toString();
    }

    public static String escapeString(String src) {
        Date date = new Date();
        // Backslashes are doubled first so the backslashes added by later replacements are not
        // doubled again; input a"b becomes a\"b.
        String result = src.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\f", "\\f");
        Log.i("StringUtils", "[escapeString] - " + ((new Date().getTime() - date.getTime()) / 1000.0) + " seconds.");
        return result;
    }
}
