/*
 * Reports a fixed version string that stays the same for every call.
 */
package app.version;

public abstract class VersionInfo {
    public static String getVersion() {
        return "4.12";
    }
}
