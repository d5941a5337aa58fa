/*
 * Handles links of a custom URL scheme by mapping the action parsed by UrlHandler to a step: back
 * finishes the activity, download queues the url parameter with the system DownloadManager, and
 * anything else is ignored. handle always returns true, so every action counts as handled.
 */
package app.scheme;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import scheme.UrlHandler;

public class MitenorLinkHandler extends UrlHandler{
    public MitenorLinkHandler(String uriString){
        super(uriString);
    }
    @Override
    protected String getScheme() {
        return "mitenor://";
    }

    /**
     * Whether the link is one of this scheme's.
     */
    public static boolean canHandle(String url) {
        return url != null && url.startsWith("mitenor://");
    }

    @Override
    public boolean handle(Activity activity){
        switch (currentAction()) {
            case back:
                activity.finish();
                break;
            case download:
                startDownload(activity, getParameter("url"));
                break;
            default:
        }
        return true;
    }

    private void startDownload(Context activity, String url) {
        String escapedUrl = null;
        // fall back to an encoded URL when the given one is not valid as is
        try {
            // Used only as a check: a string that parses both as a URL and as a URI is downloaded
            // unchanged; otherwise it is rebuilt by toHttpUrl.
            new URL(url).toURI();
            escapedUrl = url;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            escapedUrl = toHttpUrl(url);
        } catch (URISyntaxException e) {
            escapedUrl = toHttpUrl(url);
        }
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(escapedUrl));
        // The name comes from the unescaped url, so the file is saved under the name as written in
        // the link.
        String fileName = fileNameFrom(url);
        String destinationDirectory = Environment.DIRECTORY_DOWNLOADS;
        request.setTitle("Airdisk" + fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setDestinationInExternalPublicDir(destinationDirectory, fileName);

        downloadManager.enqueue(request);
    }

    private String toHttpUrl(String url) {
        String scheme = url.startsWith("https://") ? "https://" : "http://";
        String destinationUrl = url.replace(scheme,"");
        String result = scheme + Uri.encode(destinationUrl, "/");
        return result;
    }

    private Action currentAction() {
        return Action.fromLabel(getAction());
    }

    public enum Action {
        back("back"),
        download("download"),
        unknown("unknown");

        private String label;

        private Action(String label) {
            this.label = label;
        }

        public static Action fromLabel(String label) {
            // A null or unrecognised label yields unknown, which handle ignores.
            Action matched = unknown;
            for(Action action: Action.values()) {
                if(action.label.equals(label)) {
                    matched = action;
                    break;
                }
            }
            return matched;
        }
    };

    private String fileNameFrom(String url) {
        // Text after the last '/'; with no '/' the whole string is used, since lastIndexOf gives
        // -1.
        return url.substring(url.lastIndexOf("/") + 1);
    }
}
