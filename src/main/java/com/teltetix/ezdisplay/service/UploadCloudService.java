/*
 * Started service that handles one action, "uploadcloud", by passing the intent's "key" and "msg"
 * extras to WireLogUploader.uploadWireLog on a new thread. Other actions are logged and ignored, a
 * null intent or action is ignored, and binding is refused.
 */
package com.teltetix.ezdisplay.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.util.LogUtil;
import app.util2.WireLogUploader;

public class UploadCloudService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                LogUtil.logVerbose("UploadCloudService", "State Action = " + action);
            }
            if (action != null) {
                // Missing extras reach the uploader as null, since getStringExtra returns null for
                // absent keys.
                if (action.equals("uploadcloud")) {
                    final String key = intent.getStringExtra("key");
                    LogUtil.logVerbose("UploadCloudService", "key " + key);
                    final String msg = intent.getStringExtra("msg");
                    LogUtil.logVerbose("UploadCloudService", "msg " + msg);
                    // The upload is a network request, which the main thread may not make.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WireLogUploader.uploadWireLog(UploadCloudService.this, key, msg);
                        }
                    }).start();
                } else {
                    LogUtil.logVerbose("UploadCloudService", "receive action " + action + " is not supported");
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start request arrives.
        return Service.START_NOT_STICKY;
    }
}
