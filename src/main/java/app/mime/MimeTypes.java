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
            if (mimeType.equals(kind) || mimeType.startsWith(kind + "/")) {
                return (String) kind;
            }
        }
        return null;
    }
}
