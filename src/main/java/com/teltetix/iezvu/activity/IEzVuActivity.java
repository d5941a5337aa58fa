package com.teltetix.iezvu.activity;

import android.app.Activity;

/**
 * The hub that the start screen opens for the cast (mode_selection 0), wire (4) and offline (2)
 * modes. It is to become the concrete DeviceActivity once the device SDK is in the build; until
 * then it is an empty screen.
 */
public class IEzVuActivity extends Activity {
}
