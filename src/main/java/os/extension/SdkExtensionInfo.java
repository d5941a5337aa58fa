/*
 * Reports the SDK extension version for extension id 1000000 on API level 30 and later, and 0 on
 * older devices.
 */
package os.extension;

import android.os.Build;
import android.os.ext.SdkExtensions;

public final class SdkExtensionInfo {
    public static final SdkExtensionInfo INSTANCE = new SdkExtensionInfo();

    private SdkExtensionInfo() {
    }

    public final int getVersion() {
        if (Build.VERSION.SDK_INT >= 30) {
            return ExtensionHolder.INSTANCE.getVersion();
        }
        return 0;
    }

    /**
     * Keeps the SdkExtensions call in a separate class that is reached only after the API level
     * check passes.
     */
    private static final class ExtensionHolder {
        public static final ExtensionHolder INSTANCE = new ExtensionHolder();

        public final int getVersion() {
            return SdkExtensions.getExtensionVersion(1000000);
        }

    }
}
