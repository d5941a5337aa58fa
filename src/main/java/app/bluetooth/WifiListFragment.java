/*
 * Lists nearby Wi-Fi networks limited to an allowed SSID list and reports row taps through a
 * WifiClickListener. onCreate asks to enable Wi-Fi when it is off and requests a scan;
 * onCreateView builds the list and its adapter; the scan receiver is registered only between
 * onResume and onPause. Each broadcast sorts the results strongest first and merges them into the
 * adapter, and the host is told of the ready view and of arriving results through the inherited
 * notify methods.
 */
package app.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.mitenor.R;
import com.teltetix.iezvu.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import decoration.DividerDecoration;
import host.ToolbarHost;

public class WifiListFragment extends CallbackFragment implements ToolbarHost {
    private WifiManager wifiManager;
    private WifiListAdapter adapter;
    /**
     * Hides the inherited listener field: this one is for row taps, while host callbacks still go
     * through CallbackFragment's listener.
     */
    private WifiClickListener listener;
    private ArrayList allowedSsids;

    public WifiListFragment(ArrayList allowedSsids) {
        this.allowedSsids = allowedSsids;
    }

    private void registerScanReceiver(){
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        getActivity().registerReceiver(scanReceiver, intentFilter);
    }
    private void unregisterScanReceiver(){
        getActivity().unregisterReceiver(scanReceiver);
    }

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyScanStart();
            List listResult = wifiManager.getScanResults();
                if (listResult.size() > 0) {
                    // strongest signal first
                    Collections.sort(listResult, new Comparator<ScanResult>() {
                        @Override
                        public int compare(ScanResult o1, ScanResult o2) {
                            // Levels are small negative numbers, so the subtraction cannot
                            // overflow; o1 at -40 and o2 at -70 gives -30, putting o1 first.
                            return o2.level - o1.level;
                        }
                    });
                    // The adapter is created in onCreateView, which runs before onResume registers
                    // this receiver, so it exists by the time a broadcast arrives.
                    adapter.addResults(listResult);
                }
            }

    };

    /**
     * Requires the host activity to be an AppCompatActivity with a support action bar.
     */
    @Override
    public  void setupToolbar() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Wifi");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wifiManager = (WifiManager) Application.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled()){
            Toast.makeText(Application.getInstance(),"wifi is disabled..making it enabled",Toast.LENGTH_LONG).show();
            wifiManager.setWifiEnabled(true);
        }
        // Results come back only through the scan-results broadcast, which is received only while
        // the fragment is resumed.
        wifiManager.startScan();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_list, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.rv_wifilist);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext());
        list.setLayoutManager(manager);
        DividerDecoration decoration = new DividerDecoration(getActivity(), 1);
        decoration.setColor(Color.GRAY);
        list.addItemDecoration(decoration);

        notifyViewReady();
        // The adapter captures the click listener here, so setListener must be called before the
        // view is created for taps to be reported.
        list.setAdapter(adapter = new WifiListAdapter(listener, allowedSsids));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears only the tap listener; an adapter built earlier keeps its own reference.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterScanReceiver();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        setupToolbar();
        registerScanReceiver();
    }

    public void setListener(WifiClickListener listener) {
        this.listener = listener;
    }

    public interface WifiClickListener {
        void onWifiSelected(ScanResult result);
    }
}
