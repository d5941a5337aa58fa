/*
 * Static helpers for finding a gallery image by URI and opening the stand-by image, preferring a
 * file path saved in preferences over a bundled raw resource.
 */
package com.teltetix.ezdisplay.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.data.MediaObject;
import com.actions.gallery3d.data.Path;

import device.DeviceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public abstract class ResourceStreams {

    public static MediaItem findImage(DataManager dataManager, Uri uri) {
        if(dataManager != null) {
            MediaItem img = null;

            // Looked up as an image type; a URI the manager doesn't know gives null, and an object
            // that is not a MediaItem also yields null.
            Path mediaItem = dataManager.findPathByUri(uri, "image/*");
            if(mediaItem != null) {
                MediaObject imgMediaItem = dataManager.getMediaObject(mediaItem);
                if(imgMediaItem != null && imgMediaItem instanceof MediaItem) {
                    img = (MediaItem)imgMediaItem;
                    return img;
                }
            }
            
        }
        return null;
    }

    public static InputStream openStandByImage(Context context, int defaultImageResId, String filename, String key) {
        SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        try {
            // A missing key or a file that can't be opened both fall through to the raw resource;
            // the caller closes whichever stream is returned.
            String filePath = settings.getString(key, null);
            if (filePath != null) {
                File file = new File(filePath);
                return new FileInputStream(file);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return context.getResources().openRawResource(defaultImageResId);
    }

    public static int getStandByImageResId(Bundle args, int defaultResId) {
        // The key is per device: for a device named TV it ends in _TV, so each device keeps its
        // own image id, falling back to defaultResId when unset.
        return args.getInt("com.teltetix.remote.WifiDisplayFragment.standByImageResID_"+DeviceManager.getInstance().getDeviceInfo().getName(), defaultResId);
    }    
}
