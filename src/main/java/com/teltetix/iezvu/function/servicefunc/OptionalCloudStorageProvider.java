package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;
import android.os.Bundle;

import com.teltetix.androidkit.mitenor.DeviceInfo;

/**
 * The cloud storage screen that a build may carry beside the system's picker. This build carries
 * none (the Dropbox screen is not built), so every choice goes to the picker.
 */
final class OptionalCloudStorageProvider {
    private OptionalCloudStorageProvider() {
    }

    static boolean isAvailable() {
        return false;
    }

    static boolean matches(String packageName) {
        return false;
    }

    static void invoke(Activity activity, int layout, Bundle bundle, DeviceInfo device, String tag) {
        throw new IllegalStateException("This build has no optional cloud storage");
    }
}
