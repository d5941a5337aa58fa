/*
 * Positive-button handler of the firmware update dialog that OtaUpdateDialogTask builds; it passes
 * that task's URL to the activity's downloadFirmware.
 */
package com.teltetix.iezvu.activity;

import android.content.DialogInterface;

import app.util.LogUtil;

class OtaDownloadClickListener implements DialogInterface.OnClickListener {
    final OtaUpdateDialogTask task;

    OtaDownloadClickListener(OtaUpdateDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogUtil.logVerbose(IEzVuActivity.TAG, "download......");
        this.task.activity.downloadFirmware(this.task.url);
    }
}
