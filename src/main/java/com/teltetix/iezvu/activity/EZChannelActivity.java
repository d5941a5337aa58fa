package com.teltetix.iezvu.activity;

import android.app.Activity;

/**
 * The channel screen that the start screen's channel button opens; an empty screen until the
 * channel server's pages come into the build.
 */
public class EZChannelActivity extends Activity {
}
