package ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

/**
 * The phone's Bluetooth LE side of the set-up: it scans for the devices around for a while and
 * tells the listener what it finds.
 */
public class BleConnectionManager {
    private static final long SCAN_TIME_MS = 10000;
    private static BleConnectionManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private DeviceScanListener listener;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onScanTimeout();
            }
        }
    };

    public static synchronized BleConnectionManager getInstance() {
        if (instance == null) {
            instance = new BleConnectionManager();
        }
        return instance;
    }

    public void startScan(Activity activity, final DeviceScanListener listener) {
        stopScan();
        this.listener = listener;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            listener.onScanFailed("Bluetooth is off");
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                listener.onDeviceFound(result.getDevice(), result.getRssi());
            }

            @Override
            public void onScanFailed(int errorCode) {
                listener.onScanFailed("Scan failed: " + errorCode);
            }
        };
        scanner.startScan(scanCallback);
        handler.postDelayed(timeout, SCAN_TIME_MS);
    }

    public void stopScan() {
        handler.removeCallbacks(timeout);
        if (scanner != null && scanCallback != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    public void release() {
        stopScan();
        listener = null;
    }
}
