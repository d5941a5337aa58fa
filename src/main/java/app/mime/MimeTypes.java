/*
 * Classifies MIME type strings by exact and prefix comparison: findMimeType matches against a
 * caller's list, and the is methods test fixed families. Every method expects a non-null type and
 * compares case-sensitively.
 */
package app.mime;

import java.util.List;

/**
 * MIME types against the kinds that a screen takes ("image", or a whole type such as
 * "application/pdf").
 */
public final class MimeTypes {
    private MimeTypes() {
    }

    /**
     * The first of the kinds that the MIME type is, or null: a kind is the whole type or its
     * top-level part.
     */
    public static String findMimeType(String mimeType, List kinds) {
        for (Object kind : kinds) {
            // The added "/" stops "image" from matching "imagex/png". "image/png" matches the kind
            // "image", and "application/pdf" matches itself. When several kinds match, list order
            // decides.
            if (mimeType.equals(kind) || mimeType.startsWith(kind + "/")) {
                return (String) kind;
            }
        }
        return null;
    }

    public static boolean isImage(String mimeType) {
        return mimeType.startsWith("image/");
    }

    public static boolean isWord(String mimeType) {
        // The prefix covers every Office Open XML word-processing subtype, such as documents and
        // templates.
        return mimeType.equals("application/msword") || mimeType.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml");
    }

    public static boolean isExcel(String mimeType) {
        return mimeType.equals("application/vnd.ms-excel") || mimeType.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml");
    }

    public static boolean isPowerPoint(String mimeType) {
        return mimeType.equals("application/vnd.ms-powerpoint") || mimeType.startsWith("application/vnd.openxmlformats-officedocument.presentationml");
    }
}
