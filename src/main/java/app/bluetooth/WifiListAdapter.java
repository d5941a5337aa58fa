/*
 * Keeps a list of Wi-Fi scan results limited to an allowed set of SSIDs and shows each as a row
 * with a name and a signal-strength icon. addResults filters each incoming result by SSID, then
 * replaces the row with the same BSSID or appends a new one, and refreshes the whole list once;
 * rows are never removed. Tapping a row hands that row's ScanResult to the click listener given at
 * construction.
 */
package app.bluetooth;

import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.mitenor.R;

import app.wifi.WifiUtils;

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends RecyclerView.Adapter {

    private final List items = new ArrayList<>();
    private final WifiListFragment.WifiClickListener listener;
    private ArrayList allowedSsids;

    public WifiListAdapter(WifiListFragment.WifiClickListener listener, ArrayList allowedSsids) {
        this.listener = listener;
        this.allowedSsids = allowedSsids;
    }

    /**
     * Exact, case-sensitive match of WifiUtils.getSsid against each allowed name; an empty allowed
     * list admits nothing.
     */
    private boolean isAllowed(ScanResult result) {
        boolean matched = false;
        String ssid = WifiUtils.getSsid(result);
        for(String name : (ArrayList<String>) allowedSsids) {
            if(ssid.equals(name)) {
                matched = true;
                break;
            }
        }
        return matched;
    }

    private int indexOfNetwork(ScanResult result) {
        for(int i = 0; i < items.size(); i++) {
            // TextUtils.equals tolerates null BSSIDs and treats two nulls as equal; keying on
            // BSSID means one SSID served by several access points gives several rows.
            if(TextUtils.equals(((ScanResult) items.get(i)).BSSID, result.BSSID)) {
                return i;
            }
        }
        return -1;
    }

    private void setSignalIcon(ViewHolder holder, ScanResult result) {
        // Thresholds are strict, so -50 itself falls to the next bucket: a level of -55 is not
        // above -50 but is above -60 and gets ic_wifi_rssi_3, while -70 and below get
        // ic_wifi_rssi_0.
        if(result.level > -50) {
            holder.signalIcon.setImageResource(R.drawable.ic_wifi_rssi_4);
        } else if(result.level > -60) {
            holder.signalIcon.setImageResource(R.drawable.ic_wifi_rssi_3);
        } else if(result.level > -67) {
            holder.signalIcon.setImageResource(R.drawable.ic_wifi_rssi_2);
        } else if(result.level > -70) {
            holder.signalIcon.setImageResource(R.drawable.ic_wifi_rssi_1);
        } else {
            holder.signalIcon.setImageResource(R.drawable.ic_wifi_rssi_0);
        }
    }

    public void addResults(List results) {
        for(Object obj : results) {
            ScanResult result = (ScanResult) obj;
            if(!isAllowed(result))
                continue;
            int index = indexOfNetwork(result);
            // Replacing in place keeps a known network's position, so only newly appended networks
            // follow the order of the incoming list.
            if(index >= 0)
                items.set(index, result);
            else
                items.add(result);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindItem(ViewHolder holder, final int position) {
        final ScanResult result = (ScanResult) items.get(position);
        holder.result = result;
        // Shows the raw SSID field, whereas filtering goes through WifiUtils.getSsid.
        holder.nameText.setText(result.SSID);
        setSignalIcon(holder, result);

        // A new listener on each bind captures this row's result, so a recycled view reports the
        // network it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null != listener) {
                    listener.onWifiSelected(result);
                }
            }
        });
    }

    @Override
    public WifiListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.wifi_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder)holder, position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public ImageView signalIcon;
        public ScanResult result;

        public ViewHolder(View v) {
            super(v);
            signalIcon = (ImageView) v.findViewById(R.id.iv_wifi_signal);
            nameText = (TextView) v.findViewById(R.id.tv_wifi_name);
        }
    }
}
