/*
 * Keeps a static list of storage root paths, which refresh replaces as a whole.
 */
package common;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's default storage folders: its shared storage, where it is mounted.
 */
public final class StorageDirs {
    public static List<String> paths = new ArrayList<String>();

    private StorageDirs() {
    }

    public static void refresh() {
        List<String> found = new ArrayList<String>();
        // When shared storage isn't mounted, the list becomes empty. A new list is assigned rather
        // than the old one cleared, so a reader holding the previous list doesn't see it change.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            found.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        paths = found;
    }
}
