/*
 * Lists nearby Bluetooth devices found by a BLE scan through the shared BleConnectionManager,
 * keeping only those whose name passes DongleAnalytics.hasHexSuffix, and hands the chosen device
 * to the host activity. Creating the view and every pull-to-refresh clear the list and start a
 * scan. Scan callbacks add rows, stop the refresh spinner and toggle the empty view. When a found
 * device's name equals the host's target name, that device is selected without a tap. The host
 * must implement BluetoothDeviceListener, which onAttach checks, and the manager is released in
 * onDestroy.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.teltetix.mitenor.R;

import analytics.DongleAnalytics;
import ble.BleConnectionManager;
import ble.DeviceScanListener;
import setup.TitleUpdater;
import decoration.DividerDecoration;

public class BluetoothDeviceListFragment extends CallbackFragment implements TitleUpdater {

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDeviceAdapter deviceAdapter;
    private BluetoothDeviceListener listener;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private Toolbar toolbar;
    /**
     * Receives scan results. It reads deviceAdapter, refreshLayout and emptyView, so it relies on
     * onCreateView having set them before startScan runs.
     */
    private DeviceScanListener scanCallback = new DeviceScanListener() {
        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi) {
            // Devices without a name are dropped before the suffix check, so hasHexSuffix never
            // receives null and every listed row has text.
            if (device.getName() == null || !DongleAnalytics.hasHexSuffix(device.getName())) {
                return;
            }
            // The spinner stops at the first accepted device, although scanning goes on until
            // timeout or until discovery is cancelled.
            stopRefreshing();
            deviceAdapter.addDevice(device);
            refreshEmptyState();
            if (listener != null) {
                String targetName = listener.getTargetDeviceName();
                // Auto-selection: equals is called on the device name, so a null target name never
                // matches. After a match, discovery on the Bluetooth adapter is cancelled.
                if (device.getName().equals(targetName)) {
                    listener.onDeviceSelected(device);
                    bluetoothAdapter.cancelDiscovery();
                }
            }
        }

        @Override
        public void onScanFailed(String errorMessage) {
            refreshEmptyState();
        }

        @Override
        public void onScanTimeout() {
            // On timeout the scan is stopped, the spinner is cleared, and the empty view appears
            // if no device was accepted.
            connectionManager.stopScan();
            stopRefreshing();
            refreshEmptyState();
        }
    };
    /**
     * BLE Connection manager.
     */
    BleConnectionManager connectionManager = BleConnectionManager.getInstance();

    @Override
    public void updateTitle() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.text_setup_bluetooth_wifi));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException when the host lacks the listener, because selections have
        // nowhere else to go.
        if (context instanceof BluetoothDeviceListener) {
            listener = (BluetoothDeviceListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement BTDeviceListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used only to cancel discovery once the target device has been selected.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetoothdevice_list, container, false);
        Context context = view.getContext();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.tv_empty_view);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_view);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startScan();
            }
        });
        // The toolbar comes from the host activity's layout, not from this fragment's view.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        DividerDecoration dividerItemDecoration = new DividerDecoration(getActivity(), 1);
        dividerItemDecoration.setColor(Color.GRAY);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // The adapter receives the listener now and keeps its own reference, so clearing the field
        // in onDetach does not stop row clicks from reaching it.
        deviceAdapter = new BluetoothDeviceAdapter(listener);
        recyclerView.setAdapter(deviceAdapter);
        // The first scan starts as soon as the view exists, with no user action.
        startScan();
        return view;
    }

    @Override
    public void onDestroy() {
        // The shared manager is released when the fragment is destroyed; onScanTimeout only stops
        // the scan.
        connectionManager.release();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that scan callbacks arriving after detach skip auto-selection.
        listener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Items added by others are cleared before this screen's toolbar menu is inflated, so only
        // that menu shows.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_toolbar_02, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
    }

    private void refreshEmptyState() {
        // A missing adapter counts as zero devices, which shows the empty view.
        int deviceCount = deviceAdapter != null ? deviceAdapter.getItemCount() : 0;
        if (deviceCount < 1) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }

    private void startScan() {
        // The empty view is hidden and the spinner shown before the list is cleared, so the
        // emptied list shows the spinner instead of the empty message while scanning.
        hideEmptyView();
        showRefreshing();
        deviceAdapter.clearDevices();
        connectionManager.startScan(getActivity(), scanCallback);
    }

    private void hideEmptyView() {
        emptyView.setVisibility(View.INVISIBLE);
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    private void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    private void showRefreshing() {
        refreshLayout.setRefreshing(true);
    }

    /**
     * Returns a new fragment whose arguments bundle holds no entries.
     */
    public static BluetoothDeviceListFragment newInstance(int columnCount) {
        BluetoothDeviceListFragment fragment = new BluetoothDeviceListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Contract for the host: it receives the selected device, whether tapped or auto-matched, and
     * supplies the name to auto-match.
     */
    public interface BluetoothDeviceListener {
        void onDeviceSelected(BluetoothDevice bluetoothDevice);

        String getTargetDeviceName();
    }
}
