package account;

import android.content.Context;

/**
 * The addresses of the maker's servers. Debug mode (the long hold on the start screen's logo)
 * switches to the test host; the setting "server_base_url" in MiteNorSettings, where it is set,
 * points them all at another host, such as a stand-in on this machine.
 */
public abstract class MiteNorUrls {

    public static boolean isDebugMode(Context context) {
        return context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).getBoolean("mitenor_debug_mode", false);
    }

    public static String getServerBaseUrl(Context context) {
        String host = isDebugMode(context) ? "http://test.service.example" : "https://www.service.example";
        return context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).getString("server_base_url", host);
    }

    public static String getApiBaseUrl(Context context) {
        return getServerBaseUrl(context) + "/api";
    }
}
