/*
 * Callbacks from BleConnectionManager's scan, run on the main thread or the scan's callback
 * thread.
 */
package ble;

import android.bluetooth.BluetoothDevice;

/**
 * What a Bluetooth scan finds: each device with its signal strength, a failure, or the end of
 * the scan's time.
 */
public interface DeviceScanListener {
    void onDeviceFound(BluetoothDevice device, int rssi);

    void onScanFailed(String errorMessage);

    void onScanTimeout();
}
