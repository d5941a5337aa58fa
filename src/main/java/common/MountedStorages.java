/*
 * Lists storage mount points by reading /proc/mounts line by line and keeping those under
 * /storage/. Mounts under /storage/emulated are dropped, except the one equal to this app's
 * external storage directory, which is flagged as primary. Each call returns a fresh list in
 * mount-table order.
 */
package common;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The storages mounted on the phone (its shared storage, SD cards, USB drives), read from the
 * system's mount table: each mount under /storage, the shared storage's being the primary.
 */
public final class MountedStorages {
    public static class StorageEntry {
        public final String path;
        public final boolean isPrimary;

        StorageEntry(String path, boolean isPrimary) {
            this.path = path;
            this.isPrimary = isPrimary;
        }
    }

    private MountedStorages() {
    }

    /**
     * The mounted storages, or null where the mount table can't be read.
     */
    public static List<StorageEntry> getAll() {
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        List<StorageEntry> storages = new ArrayList<StorageEntry>();
        try {
            BufferedReader mounts = new BufferedReader(new FileReader("/proc/mounts"));
            try {
                for (String line = mounts.readLine(); line != null; line = mounts.readLine()) {
                    // device mount-point type options ...
                    String[] fields = line.split(" ");
                    // For example, /storage/1234-ABCD is kept as non-primary, /storage/emulated/0
                    // is kept as primary only if it equals the external storage path, and a mount
                    // point outside /storage/ is skipped.
                    if (fields.length > 1 && fields[1].startsWith("/storage/") && (fields[1].equals(primary) || !fields[1].startsWith("/storage/emulated"))) {
                        storages.add(new StorageEntry(fields[1], fields[1].equals(primary)));
                    }
                }
            } finally {
                // Closed in finally, so the reader is released even when readLine fails midway.
                mounts.close();
            }
        } catch (IOException e) {
            // A read failure throws away any entries already found, so callers get null rather
            // than a partial list.
            return null;
        }
        return storages;
    }
}
