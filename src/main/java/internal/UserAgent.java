/*
 * Returns a constant user-agent string, identical on every call.
 */
package internal;

public abstract class UserAgent {
    public static String userAgent() {
        return "okhttp/3.8.1";
    }
}
