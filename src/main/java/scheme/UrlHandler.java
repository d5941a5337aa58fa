/*
 * Parses each link once and answers questions about it. getAction picks the action from the path
 * or the host, and getParameter reads the query. Missing parts come back as empty strings rather
 * than null, so subclasses can compare them without null checks.
 */
package scheme;

import android.app.Activity;
import android.net.Uri;

/**
 * A link of one of the app's own schemes, as the pages that the app shows send them:
 * "SCHEME://ACTION?name=value" or "SCHEME://HOST/ACTION?name=value". The subclass names its scheme
 * and does what the link's action asks.
 */
public abstract class UrlHandler {
    private final String url;
    /**
     * Parsed once in the constructor, so every getter reads the same Uri.
     */
    private final Uri uri;

    public UrlHandler(String url) {
        this.url = url;
        this.uri = Uri.parse(url);
    }

    protected abstract String getScheme();

    /**
     * @return true when the link was handled.
     */
    public abstract boolean handle(Activity activity);

    public String getUrl() {
        return url;
    }

    /**
     * The link's action: the last part of its path, or its host when it has no path.
     */
    public String getAction() {
        String action = uri.getLastPathSegment();
        if (action == null) {
            action = uri.getHost();
        }
        return action == null ? "" : action;
    }

    /**
     * A value of the link's query; empty when the link has none of that name.
     */
    public String getParameter(String name) {
        String value = uri.getQueryParameter(name);
        return value == null ? "" : value;
    }
}
