package host;

/**
 * What the Bluetooth set-up's screens tell the screen that holds them: a scan for devices has
 * started, and a screen's views are ready.
 */
public interface HostCallbacks {
    void onScanResults();

    void onViewReady();
}
