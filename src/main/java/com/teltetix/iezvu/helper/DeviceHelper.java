/*
 * Automates joining a device's Wi-Fi network for subclasses that supply the target and fallback
 * SSIDs and react in onWifiReady. startScan checks the auto-connect preference and Wi-Fi state,
 * then waits up to five seconds for scan results. connectToSsid enables the matching saved network
 * when the target appears in the scan. SwitchWifiChecker polls until the phone is on that SSID.
 * Each failure reaches the listener as an integer mode: 1 means the target was not seen, 2 means
 * the connect failed, 3 means an empty target, disabled Wi-Fi or a scan timeout, and 4 means
 * auto-connect is off.
 */
package com.teltetix.iezvu.helper;

import app.wifi.WifiUtils;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import app.support.NotificationConfig;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.iezvu.activity.MiteNorPreferenceActivity;
import com.whitebyte.wifihotspotutils.WifiApManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import account.DebugHistory;
import account.DeviceNameFilter;

import device.DeviceSupportChecker;

import logging.LogEntry;

public abstract class DeviceHelper {
    /**
     * Uses the runtime subclass's simple name, so log lines show the concrete helper.
     */
    protected final String tag=this.getClass().getSimpleName();
    protected Context context;
    protected WifiManager wifiManager=null;
    protected ConnectivityManager connectivityManager=null;
    protected ConnectionListener listener=null;
    protected WifiScanReceiver wifiScanReceiver=null;
    protected DeviceInfo deviceInfo=null;
    protected String targetSsid="";
    protected String fallbackSsid="";
    /**
     * Created without a Looper argument, so it posts to the thread that constructed the helper,
     * which must therefore have a Looper.
     */
    protected Handler handler=null;
    /**
     * Guards wifiScanReceiver between the scan-result receiver and the five-second timeout, so
     * only one of them unregisters it and the other sees null.
     */
    private Object scanLock=new Object();
    public DeviceHelper(Context context) {
        this.context=context;
        connectivityManager= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.context=context;
        targetSsid= getTargetSsid();
        wifiManager= (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        fallbackSsid=getFallbackSsid();
        handler=new Handler();
    }

    /**
     * Polls connection state on the handler until the phone is on the target network, then calls
     * onWifiReady once.
     */
    private class SwitchWifiChecker implements Runnable {
        private int attempts=0;
        @Override
        public void run() {
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI);
            // WifiManager reports the SSID wrapped in double quotes, so targetSsid must include
            // them for this equality to hold.
            if (wifiInfo.isConnected()
                    && targetSsid.equals(wifiManager.getConnectionInfo().getSSID())) {
                logStatus("","switch wifi completed");
                onWifiReady();
            } else {
                // The first check runs at once and each retry is posted 500 ms later; after the
                // check with attempts at 10, failure mode 2 is reported. That makes 11 checks
                // spanning about 5 seconds.
                if (attempts>=10) {
                    reportFailure(2);
                } else {
                    attempts++;
                    handler.postDelayed(this, 500);
                }
            }
        }
    }
    /**
     * Runs after scan results arrive: the target must be both visible in the scan and saved in the
     * configured networks; otherwise a failure mode is reported. Only the first saved entry with a
     * matching SSID is used, and the method returns right after it.
     */
    private void connectToSsid(){
        if (isSsidInScanResults(targetSsid)) {
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            if (list == null) {
                reportFailure(2);
                logStatus("","connect failed");
            } else {
                for (int i = 0; i < list.size(); i++) {
                    WifiConfiguration wfc=list.get(i);
                    Log.d(tag,"wfc.SSID ="+ wfc.SSID);
                    if (wfc.SSID != null
                            && wfc.SSID.compareTo(targetSsid) == 0) {
                        WifiConfiguration config= findConfiguredNetwork(targetSsid, context, wifiManager);
                        if(config!=null) {
                            logStatus("","switch wifi to "+targetSsid);
                            // Connect to the network if the config is not null
                            wifiManager.enableNetwork(wfc.networkId,
                                    true);
                            // Checking starts immediately; SwitchWifiChecker reschedules itself
                            // while the connection is still pending.
                            handler.post(new SwitchWifiChecker());
                        }else {
                            reportFailure(2);
                        }
                        return;
                    }
                }
                Log.d(tag,"no valid SSID");
                reportFailure(2);
            }
        } else {
            // An empty target cannot appear in the scan, so it is reported as mode 3 rather than
            // mode 1.
            if(targetSsid.isEmpty()){
                reportFailure(3);
            }else {
                reportFailure(1);
            }
        }
    }
    private WifiConfiguration findConfiguredNetwork(String mSSID, Context context, WifiManager wifiManager) {
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks != null) {
            Iterator<WifiConfiguration> iter = networks.iterator();
            while (iter.hasNext()) {
                WifiConfiguration network = iter.next();
                if (network.SSID != null && network.SSID.equals(mSSID)) {
                    return network;
                }
            }
        }
        return null;
    }
    /**
     * Scan results hold the bare SSID, so it is quoted before comparing; e.g. a scanned name Room1
     * matches a target of "\"Room1\"".
     */
    private boolean isSsidInScanResults(String ssid) {
        List<ScanResult> list = wifiManager.getScanResults();
        for (int i = 0; i < list.size(); i++) {
            if (ssid.compareTo("\"" + ((ScanResult) list.get(i)).SSID + "\"") == 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWiredDevice(DeviceInfo deviceInfo) {
        String type = deviceInfo.getParameter("type");
        if (type != null && type.equals("wire")) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Always records the failure in the debug log, but skips the listener when its getStatus()
     * returns 2.
     */
    protected void reportFailure(int mode){
        logStatus("","connect failed");
        // The direct onFailed(3) calls in startScan do not go through this status check.
        if(listener!=null && listener.getStatus()!= 2){
            listener.onFailed(mode);
        }
    }
    protected boolean isConnectedToDevice() {
        String ssid = WifiUtils.getConnectedSsid(context);
        // True when a connected SSID exists and DeviceNameFilter accepts its hex suffix.
        return ssid!=null && DeviceNameFilter.hasHexSuffix(ssid);
    }
    protected boolean isHotspotEnabled(){
        return new WifiApManager(context).isWifiApEnabled();
    }
    protected class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receiver unregisters itself after the first scan-results broadcast, so one
            // startScan leads to at most one connect attempt.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                logStatus("", "scan wifi result complete");
                Log.i(tag, "scan result available");
                connectToSsid();
                // Clearing the field under the lock makes the pending timeout see null and skip
                // both its unregister and its failure report.
                synchronized (scanLock) {
                    if (wifiScanReceiver != null) {
                        DeviceHelper.this.context.unregisterReceiver(wifiScanReceiver);
                        wifiScanReceiver = null;
                    }
                }
            }
        }
    };
    protected abstract void onWifiReady();
    public abstract String getTargetSsid();
    public abstract String getFallbackSsid();
    public interface ConnectionListener {
        void onDeviceFound(DeviceInfo deviceInfo);
        void onFailed(int Mode);
        int getStatus();
    }
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }
    protected boolean isAutoConnectEnabled(){
        return MiteNorPreferenceActivity.shouldSwitchWifiAp(context);
    }
    protected void logStatus(String Tag, String message) {
        DateFormat dateFormat = new SimpleDateFormat("h:mm:ss a");
        String timeStr = dateFormat.format(Calendar.getInstance().getTime());
        LogEntry logEntry=new LogEntry("AutoConnectLog"+Tag,message + " " +timeStr);
        DebugHistory.recordAndNotify(context,logEntry, NotificationConfig.NotificationOption.NOTIFICATION_AUTO_CONNECT);
    }
    /**
     * Needs auto-connect enabled (else mode 4) and Wi-Fi enabled (else mode 3); only then does it
     * register the receiver before starting the scan, so the results broadcast is not missed.
     */
    protected void startScan() {
        if (!isAutoConnectEnabled()) {
            reportFailure(4);
            return;
        }
        // scan for wifi list
        if (wifiManager.isWifiEnabled()) {
            logStatus("","start to scan wifi result");
            wifiScanReceiver = new WifiScanReceiver();
            context.registerReceiver(wifiScanReceiver, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

            wifiManager.startScan();
            // If no results have arrived within 5000 ms, the receiver is still registered, so this
            // removes it and reports mode 3.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (scanLock) {
                        if (wifiScanReceiver != null) {
                            context.unregisterReceiver(wifiScanReceiver);
                            wifiScanReceiver = null;
                            if(listener!=null){
                                listener.onFailed(3);
                            }
                        }
                    }
                }
            }, 5*1000);
        }else {
            if(listener!=null) {
                listener.onFailed(3);
            }
        }
    }
}
