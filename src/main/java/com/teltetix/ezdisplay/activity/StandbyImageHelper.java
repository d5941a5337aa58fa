/*
 * Sends one raw resource to a device through an access request that is obtained for the call and
 * always released, even when the image can't be read.
 */
package com.teltetix.ezdisplay.activity;

import android.content.res.Resources;

import com.teltetix.projector.AccessManager;
import com.teltetix.projector.AccessRequest;

import java.io.IOException;
import java.io.InputStream;

import app.util.LogUtil;

/**
 * Shows a picture of the app's (a raw JPEG) on a device's screen while the phone has nothing
 * playing there.
 */
public final class StandbyImageHelper {
    private StandbyImageHelper() {
    }

    public static void showStandbyImage(Resources resources, int resId, String serverVersion, String serverAddress, int port) {
        AccessRequest request = AccessManager.obtain(serverVersion, serverAddress, port);
        try (InputStream image = resources.openRawResource(resId)) {
            request.showImage(image);
        } catch (IOException | Resources.NotFoundException e) {
            LogUtil.logError("StandbyImageHelper", "no standby image: " + e);
        } finally {
            AccessManager.release(request);
        }
    }
}
