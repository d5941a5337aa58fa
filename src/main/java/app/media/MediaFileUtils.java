/*
 * Answers whether an extension names a video by looking it up, lower-cased, in a fixed set; a null
 * extension is never a video.
 */
package app.media;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Which file extensions (without the dot, in lower case) are videos: those that the video list
 * shows.
 */
public final class MediaFileUtils {
    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "avi", "divx", "xvid", "mp4", "mov", "vob", "dat", "ts", "m2ts", "mts", "mkv",
            "rmvb", "rm", "mpeg", "wmv", "m4v", "3gp", "flv", "asf", "mpg"));

    private MediaFileUtils() {
    }

    public static boolean isVideoFile(String extension) {
        // Lower-casing lets "MP4" match "mp4". A leading dot isn't stripped, so ".mp4" is not a
        // video.
        return extension != null && VIDEO_EXTENSIONS.contains(extension.toLowerCase());
    }
}
