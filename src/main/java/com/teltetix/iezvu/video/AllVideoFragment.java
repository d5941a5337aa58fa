/*
 * Configures the shared video browser to cover a broad set of video extensions, including .dat.
 * The extension filter decides which files show when a folder is opened. The two pattern arrays
 * drive the media-store queries that find the folders: the first applies to entries with a video
 * MIME type, the second to entries whose MIME type is null.
 */
package com.teltetix.iezvu.video;

import java.io.FileFilter;

import app.media.ExtensionFileFilter;

public class AllVideoFragment extends BaseVideoFragment {

    private static final String[] VIDEO_EXTENSIONS = new String[]{
            ".avi", ".divx", ".xvid",
            ".mp4",
            ".mov", ".vob", ".dat",
            ".ts", ".m2ts", ".mts",
            ".mkv",
            ".rmvb", ".rm",
            ".mpeg",
            ".wmv", ".m4v", ".3gp", ".flv", ".asf", ".mpg"};
    private static final ExtensionFileFilter extensionFilter = new ExtensionFileFilter(VIDEO_EXTENSIONS);
    /**
     * Matched only against entries whose MIME type starts with video; each entry becomes one LIKE
     * placeholder in the query built by BaseVideoFragment.
     */
    private final String[] videoLikePatterns = new String[]{
            "%.avi", "%.divx", "%.xvid",
            "%.mp4",

            "%.ts",
            "%.mkv",

            "%.mpeg",
            "%.m4v", "%.3gp",};
    /**
     * Extensions looked for among entries that have no MIME type recorded.
     */
    private final String[] nullMimeLikePatterns = new String[]{
            "%.mov",
            "%.asf",
            "%.vob", "%.m2ts", "%.mts",

            "%.wmv",
            "%.rmvb", "%.rm",
            "%.dat",
            "%.flv"
    };
    final String prefKey = "com.actions.filepath.prefrence.allvideo.key";

    public final static AllVideoFragment newInstance() {
        AllVideoFragment frag = new AllVideoFragment();
        return frag;
    }

    @Override
    protected FileFilter getFileFilter() {
        return extensionFilter;
    }

    @Override
    protected String[] getVideoPatterns() {
        return videoLikePatterns;
    }

    @Override
    protected String[] getNullMimePatterns() {
        return nullMimeLikePatterns;
    }
}
