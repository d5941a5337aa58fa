/*
 * Callback for a button click, given the activity, device info, saved state and device name.
 */
package app.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.teltetix.androidkit.mitenor.DeviceInfo;

public interface ServiceButtonListener {
    public void onButtonClicked(Activity context, DeviceInfo shadowDataStore, Bundle savedInstanceState, String deviceName);
}
