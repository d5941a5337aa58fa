/*
 * Static hooks for the cloud storage list entry named by PACKAGE_NAME. A caller checks
 * isAvailable, tests a chosen entry with matches, then calls invoke to put the list fragment in
 * place.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;
import android.os.Bundle;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.iezvu.fragment.DropboxListFragment;

/**
 * The cloud storage screen that this build carries beside the system's picker: Dropbox
 * (DropboxListFragment), listed as "Dropbox" in the cloud storage list.
 */
public final class OptionalCloudStorageProvider {
    public static final String PACKAGE_NAME = "Dropbox";

    /**
     * Private so the class is only used through its static members.
     */
    private OptionalCloudStorageProvider() {
    }

    public static boolean isAvailable() {
        return true;
    }

    /**
     * An exact, case-sensitive comparison; a null name gives false.
     */
    static boolean matches(String packageName) {
        return PACKAGE_NAME.equals(packageName);
    }

    /**
     * Writes the device into the caller's own bundle, which then becomes the arguments. The
     * platform fragment manager adds the fragment, so layout must be a container in the activity's
     * view.
     */
    static void invoke(Activity activity, int layout, Bundle bundle, DeviceInfo device, String tag) {
        DropboxListFragment fragment = new DropboxListFragment();
        bundle.putParcelable("DEVICE_INFO_KEY", device);
        fragment.setArguments(bundle);
        activity.getFragmentManager().beginTransaction().add(layout, fragment, tag).commit();
    }
}
