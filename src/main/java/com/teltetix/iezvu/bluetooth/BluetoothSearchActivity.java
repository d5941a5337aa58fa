/*
 * Hosts the Bluetooth setup flow. The device list fragment is added first. When the list reports a
 * chosen device, the scan is stopped, a BLE connection is opened through the shared connection
 * manager, and a Wi-Fi fragment for that device is put on top of the list.
 */
package com.teltetix.iezvu.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.teltetix.mitenor.R;

import app.bluetooth.BluetoothDeviceListFragment;
import app.bluetooth.WifiConnectFragment;
import ble.BleConnectionManager;

/**
 * Setting a device up over Bluetooth: the devices nearby, then its Wi-Fi, one fragment after the
 * other in this screen. The device named by "bt_target_ssid" is picked as soon as it is found;
 * the screen ends with RESULT_OK once the device is on Wi-Fi.
 */
public class BluetoothSearchActivity extends AppCompatActivity implements BluetoothDeviceListFragment.BluetoothDeviceListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Only on a fresh start: after recreation the fragment manager restores the list itself,
        // and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, new BluetoothDeviceListFragment())
                    .commit();
        }
    }

    @Override
    public void onDeviceSelected(BluetoothDevice bluetoothDevice) {
        // The scan is stopped before connecting, so the list stops reporting devices once one is
        // chosen.
        BleConnectionManager.getInstance().stopScan();
        BleConnectionManager.getInstance().connect(this, bluetoothDevice);
        // The Wi-Fi fragment is added over the list rather than replacing it, and put on the back
        // stack, so Back removes it and shows the device list again.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, new WifiConnectFragment(bluetoothDevice), WifiConnectFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public String getTargetDeviceName() {
        // Returns null when the starting intent carries no such extra.
        return getIntent().getStringExtra("bt_target_ssid");
    }
}
