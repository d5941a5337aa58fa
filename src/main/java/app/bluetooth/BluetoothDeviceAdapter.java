/*
 * Shows a de-duplicated list of scanned Bluetooth devices by name in a RecyclerView and forwards
 * the device of a tapped row to the listener given at construction. Rows are appended one at a
 * time through addDevice and wiped through clearDevices. Each change is followed by the matching
 * RecyclerView notification so the list redraws.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.mitenor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays {@link BluetoothDevice}s and passes clicks to the
 * {@link BluetoothDeviceListFragment.BluetoothDeviceListener}.
 */
public class BluetoothDeviceAdapter extends RecyclerView.Adapter<BluetoothDeviceAdapter.DeviceViewHolder> {

    /**
     * Backing list in display order: position n of the RecyclerView is element n here.
     */
    private final List<BluetoothDevice> devices;
    private final BluetoothDeviceListFragment.BluetoothDeviceListener listener;

    public BluetoothDeviceAdapter(BluetoothDeviceListFragment.BluetoothDeviceListener listener) {
        devices = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * Appends only devices not already present, judged by BluetoothDevice equality, so repeated
     * scan hits for one device still add a single row. The new row is always the last one: with
     * three devices the size becomes 3 and position 2 is announced as inserted.
     */
    public void addDevice(BluetoothDevice device) {
        if (!devices.contains(device)) {
            devices.add(device);
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public void clearDevices() {
        devices.clear();
        notifyDataSetChanged();
    }

    @Override
    public BluetoothDeviceAdapter.DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bluetooth_device_item, parent, false);
        return new BluetoothDeviceAdapter.DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BluetoothDeviceAdapter.DeviceViewHolder holder, int position) {
        // A fresh click listener is attached on every bind, so a recycled row always reports the
        // device it currently shows rather than one it showed before.
        BluetoothDevice device = devices.get(position);
        holder.device = device;
        holder.nameView.setText(device.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is checked at click time because the constructor accepts null.
                if (listener != null) {
                    listener.onDeviceSelected(device);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView nameView;
        public BluetoothDevice device;

        public DeviceViewHolder(View view) {
            super(view);
            rootView = view;
            // Row text is set on the R.id.content view of the inflated item layout.
            nameView = (TextView) view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }
}
