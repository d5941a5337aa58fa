package filetype;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.media.MediaFileUtils;

/**
 * What the media player takes, by a file's name or its bare extension: videos and music; and
 * which of them only a device with its own media renderer plays.
 */
public final class FileTypes {
    private static final Set<String> AUDIO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp3", "aac", "m4a", "wav", "flac", "ogg", "wma"));
    private static final Set<String> RESTRICTED_EXTENSIONS = new HashSet<>(Arrays.asList(
            "rm", "rmvb", "wmv", "wma", "asf", "flv"));

    private FileTypes() {
    }

    private static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    public static boolean isMediaFile(String name) {
        return MediaFileUtils.isVideoFile(extension(name)) || AUDIO_EXTENSIONS.contains(extension(name));
    }

    public static boolean isRestrictedFormat(String name) {
        return RESTRICTED_EXTENSIONS.contains(extension(name));
    }
}
