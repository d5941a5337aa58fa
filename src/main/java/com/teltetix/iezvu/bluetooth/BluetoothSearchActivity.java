package com.teltetix.iezvu.bluetooth;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.bluetooth.BluetoothDeviceListFragment;

/**
 * Setting a device up over Bluetooth: the devices nearby, then its Wi-Fi, one fragment after the
 * other in this screen.
 */
public class BluetoothSearchActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new BluetoothDeviceListFragment())
                    .commit();
        }
    }
}
