/*
 * Looks up the first H.264 encoder on the phone and derives two cached facts from it: its input
 * color format and whether it takes 1920x1080. Each fact is found once under the class lock and
 * kept for the process, and the get and is methods are aliases of the same lookups.
 */
package app.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * What the phone's H.264 encoder takes: its YUV 4:2:0 input format (semi-planar preferred), and
 * whether it encodes 1920x1080.
 */
public final class ColorFormat {
    private static final String AVC = "video/avc";
    /**
     * Null until the first lookup. A result of 0 is cached when nothing fits, so a failed search
     * is not repeated.
     */
    private static Integer supportedFormat;
    private static Boolean fullHd;

    private ColorFormat() {
    }

    private static MediaCodecInfo.CodecCapabilities encoderCapabilities() {
        // The first encoder listing video/avc, in the list's order, is the one used; the result is
        // null if there is none.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(AVC)) {
                    return info.getCapabilitiesForType(AVC);
                }
            }
        }
        return null;
    }

    /**
     * The encoder's input color format, or 0 where no encoder takes YUV 4:2:0.
     */
    public static synchronized int getSupportedFormat() {
        if (supportedFormat == null) {
            supportedFormat = 0;
            MediaCodecInfo.CodecCapabilities capabilities = encoderCapabilities();
            if (capabilities != null) {
                // Semi-planar stops the search, while planar is kept and the search goes on:
                // [planar, semi-planar] gives semi-planar, and [planar, other] gives planar.
                for (int format : capabilities.colorFormats) {
                    if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        supportedFormat = format;
                        break;
                    }
                    if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                        supportedFormat = format;
                    }
                }
            }
        }
        return supportedFormat;
    }

    public static int getColorFormat() {
        return getSupportedFormat();
    }

    public static synchronized boolean supportsFullHd() {
        if (fullHd == null) {
            MediaCodecInfo.CodecCapabilities capabilities = encoderCapabilities();
            // No encoder, or one without video capabilities, counts as no full HD.
            fullHd = capabilities != null && capabilities.getVideoCapabilities() != null
                    && capabilities.getVideoCapabilities().isSizeSupported(1920, 1080);
        }
        return fullHd;
    }

    public static boolean isFullHd() {
        return supportsFullHd();
    }
}
