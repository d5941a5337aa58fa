/*
 * Runnable that shows a firmware update dialog using values fixed at construction. The message
 * lists the local and server versions on two lines, each as a label, a colon and the version. The
 * positive button starts the download through OtaDownloadClickListener. The negative button has no
 * listener, so it only closes the dialog.
 */
package com.teltetix.iezvu.activity;

import android.app.AlertDialog;

import com.teltetix.mitenor.R;

class OtaUpdateDialogTask implements Runnable {
    final IEzVuActivity activity;
    final String localVersion;
    final String serverVersion;
    final String url;

    OtaUpdateDialogTask(IEzVuActivity activity, String localVersion, String serverVersion, String url) {
        this.activity = activity;
        this.localVersion = localVersion;
        this.serverVersion = serverVersion;
        this.url = url;
    }

    @Override
    public void run() {
        // The dialog is shown when run() executes, so this must run on the main thread, as Android
        // dialogs require.
        new AlertDialog.Builder(this.activity, R.style.DialogStyle).setTitle(R.string.title_fw_ota_message).setMessage(this.activity.getResources().getString(R.string.text_fw_ota_local_version) + ":" + this.localVersion + " \n" + this.activity.getResources().getString(R.string.text_fw_ota_server_version) + ":" + this.serverVersion).setIcon(2131231494).setPositiveButton(17039370, new OtaDownloadClickListener(this)).setNegativeButton(17039360, null).create().show();
    }
}
