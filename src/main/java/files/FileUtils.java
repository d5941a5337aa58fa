package files;

import java.io.File;

/**
 * File helpers.
 */
public abstract class FileUtils {
    /**
     * Deletes a file, or a directory with everything under it.
     */
    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
