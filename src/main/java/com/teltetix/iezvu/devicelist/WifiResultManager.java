/*
 * Registers for the system's scan-results broadcast and requests a scan when started. On each
 * broadcast it compares the latest scan with the items kept from the previous one. New networks
 * are reported as added and vanished ones as removed. Items are keyed by SSID, so a network seen
 * through several access points gives one item.
 */
package com.teltetix.iezvu.devicelist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.teltetix.iezvu.devicelist.item.ScanResultDeviceItem;

import java.util.HashMap;
import java.util.Map;

import app.devicelist.DeviceItemListener;

/**
 * The Wi-Fi access points around the phone, from the system's Wi-Fi scans; each network is one
 * item until a scan no longer sees it.
 */
public class WifiResultManager implements DeviceItemCollector.Source {
    private final Context context;
    /**
     * Maps each SSID to the item last reported as added for it.
     */
    private final Map<String, ScanResultDeviceItem> items = new HashMap<>();
    private DeviceItemListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            onScanResults();
        }
    };

    public WifiResultManager(Context context) {
        this.context = context.getApplicationContext();
    }

    private WifiManager getWifiManager() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private synchronized void onScanResults() {
        // Built fresh for each scan; when the loop ends it holds the networks this scan saw.
        Map<String, ScanResultDeviceItem> seen = new HashMap<>();
        for (ScanResult result : getWifiManager().getScanResults()) {
            // Networks without a name are skipped, and so are later entries for an SSID already
            // handled in this scan.
            if (result.SSID == null || result.SSID.isEmpty() || seen.containsKey(result.SSID)) {
                continue;
            }
            // Taking the item out of the old map marks it as still present, and whatever is left
            // in that map afterwards has vanished. Example: old {A, B}, and the scan sees A and C.
            // A moves over, C is reported added, and B is left behind and reported removed.
            ScanResultDeviceItem item = items.remove(result.SSID);
            if (item == null) {
                item = new ScanResultDeviceItem(result);
                listener.onItemAdded(item);
            }
            seen.put(result.SSID, item);
        }
        for (ScanResultDeviceItem gone : items.values()) {
            listener.onItemRemoved(gone);
        }
        items.clear();
        items.putAll(seen);
    }

    @Override
    public void start(DeviceItemListener listener) {
        this.listener = listener;
        // The receiver is registered before the scan is requested, so the results of that scan are
        // not missed.
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        getWifiManager().startScan();
    }

    @Override
    public synchronized void stop() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, which happens when stop runs without a start or runs twice.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not started
        }
        // With the map cleared, a later start reports every visible network as added again.
        items.clear();
    }
}
