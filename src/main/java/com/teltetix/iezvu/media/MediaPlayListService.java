package com.teltetix.iezvu.media;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The service that keeps a playlist playing on the device while the app's screens come and go;
 * its screens bind to it.
 */
public class MediaPlayListService extends Service {
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public MediaPlayListService getService() {
            return MediaPlayListService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
