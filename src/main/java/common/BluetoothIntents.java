/*
 * Builds intents for the system's Bluetooth screens; the caller starts them.
 */
package common;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

/**
 * Intents of the system's Bluetooth screens.
 */
public final class BluetoothIntents {
    private BluetoothIntents() {
    }

    /**
     * Asks the user to turn Bluetooth on.
     */
    public static Intent createEnableIntent(Context context) {
        // The context argument isn't used; the intent carries only the action.
        return new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }
}
