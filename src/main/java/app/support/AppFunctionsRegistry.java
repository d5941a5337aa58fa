/*
 * Passes theme lookups to ConnectionManager's current theme data, and joins theme picture paths
 * onto a device base URL.
 */
package app.support;

import connection.ConnectionManager;

/**
 * What the connected device's theme gives the app's screens: the theme itself and the pictures
 * that it names on the device.
 */
public class AppFunctionsRegistry {
    private static final AppFunctionsRegistry instance = new AppFunctionsRegistry();

    public static AppFunctionsRegistry getInstance() {
        return instance;
    }

    /**
     * The theme JSON, or null before a device gave one.
     */
    public String getDefaultTheme() {
        return ConnectionManager.getInstance().getThemeData();
    }

    /**
     * A picture's path from the theme, on the device's web server.
     */
    public String getImagePath(String deviceBaseUrl, String path) {
        return deviceBaseUrl + (path.startsWith("/") ? path.substring(1) : path);
    }
}
