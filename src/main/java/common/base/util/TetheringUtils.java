/*
 * Answers whether USB tethering is on by reading the last USB state broadcast.
 */
package common.base.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class TetheringUtils {

    /**
     * The system's last USB state (a sticky broadcast): USB tethering is on where the phone's USB
     * gives the host a network function (RNDIS or NCM).
     */
    public static boolean isUsbTethered(Context context) {
        // Registering a null receiver only returns the sticky intent and subscribes to nothing, so
        // there is nothing to unregister. A null result means no USB state has been broadcast.
        Intent usbState = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        return usbState != null && usbState.getBooleanExtra("connected", false)
                && (usbState.getBooleanExtra("rndis", false) || usbState.getBooleanExtra("ncm", false));
    }
}
