/*
 * Base for a function run against a device: subclasses supply the work in invokeFunction, along
 * with a usage key and a fragment tag. The helpers here find the fragment by that tag. They also
 * record usage time and use counts under that key, per device name, through UsageStats.
 */
package app.plugin;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import app.report.UsageStats;

import com.teltetix.androidkit.mitenor.DeviceInfo;

public abstract class ServiceFunc {
    public static final int ACTIVITY_REQUEST_CODE = 12331;

    // Key under which usage is saved
    protected abstract String getSaveUsedKey();

    // Tag used to look up the fragment
    protected abstract String getTag();

    public abstract void invokeFunction(Activity ctx, int mode, DeviceInfo dev_data, Bundle instance_state, String deviceName);

    /**
     * The defaults from here on return false or null; subclasses override them as needed.
     */
    public boolean skipPassCode() {
        return false;
    }

    public boolean skipRequestHost() {
        return false;
    }

    public Integer getDisclosureResId() {
        return null;
    }

    public String[] getPermission() {
        return null;
    }

    public Fragment getFragment(FragmentManager fm) {
        return fm.findFragmentByTag(getTag());
    }

    public void saveUsedTime(Context c, Long startTime, String deviceName) {
        UsageStats.addUsageTime(c, deviceName, getSaveUsedKey(), startTime);
    }

    public void saveUsedCount(Context c, String deviceName) {
        UsageStats.incrementUsageCount(c, deviceName, getSaveUsedKey());
    }
}
