/*
 * Declares the callback through which a screen's activity forwards its results, with request code,
 * result code and data.
 */
package com.teltetix.iezvu;

import android.content.Intent;

/**
 * Gets the results that its screen's activity receives (see ResultListenerOwner).
 */
public interface ActivityResultListener {
    void onPermissionResult(int requestCode, int resultCode, Intent data);
}
