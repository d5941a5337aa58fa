package device;

import android.app.Activity;

import com.teltetix.androidkit.mitenor.DeviceInfo;

/**
 * The one place that holds the app's device state: the screen that started the app and the
 * device that is connected now.
 */
public class DeviceManager {
    private static final DeviceManager instance = new DeviceManager();

    private Activity activity;
    private DeviceInfo deviceInfo;

    public static DeviceManager getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The connected device, or null while none is.
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
