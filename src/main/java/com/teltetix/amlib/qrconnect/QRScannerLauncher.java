/*
 * Starts QRScannerActivity for a result, putting the customization parcel under the key that the
 * activity's onCreate reads back.
 */
package com.teltetix.amlib.qrconnect;

import android.app.Activity;
import android.content.Intent;

public class QRScannerLauncher {

    public void launch(Activity activity, int requestCode, QrCustomObject customObject) {
        Intent intent = new Intent(activity, QRScannerActivity.class);
        intent.putExtra("qr.custom.object.bundle.key", customObject.getParcelable());
        activity.startActivityForResult(intent, requestCode);
    }
}
