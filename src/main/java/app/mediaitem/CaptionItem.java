/*
 * A data holder whose only field is the subtitle's url string.
 */
package app.mediaitem;

/**
 * A subtitle of a playlist item, as the playlist JSON holds it: where it is.
 */
public class CaptionItem {
    private String url;
}
