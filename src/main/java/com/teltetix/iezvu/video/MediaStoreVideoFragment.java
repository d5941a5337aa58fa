/*
 * Configures the shared video browser with an extension filter for the files listed inside an
 * opened folder, plus two LIKE pattern lists for the media-store folder queries. Here .mpg is
 * queried among video-typed entries, and .dat is left out of every list.
 */
package com.teltetix.iezvu.video;

import java.io.FileFilter;

import app.media.ExtensionFileFilter;

public class MediaStoreVideoFragment extends BaseVideoFragment {

	private static final String[] VIDEO_EXTENSIONS = new String[] {
			".avi", ".divx", ".xvid",
			".mp4",
			".mov", ".vob",
			".ts", ".m2ts", ".mts",
			".mkv",
			".rmvb", ".rm",
			".mpeg",
			".wmv", ".m4v", ".3gp", ".flv", ".asf", ".mpg" };
	private static final ExtensionFileFilter extensionFilter = new ExtensionFileFilter(VIDEO_EXTENSIONS);
	/**
	 * Matched only against entries whose MIME type starts with video.
	 */
	private final String[] videoLikePatterns = new String[]{
		        "%.avi", "%.divx", "%.xvid",
				"%.mp4",
				
				"%.ts",
				"%.mkv",
				
				"%.mpeg", "%.mpg",
				"%.m4v", "%.3gp",};
	/**
	 * Extensions looked for only among entries that have no MIME type recorded.
	 */
	private final String[] nullMimeLikePatterns = new String[]{
	        "%.mov",
	        "%.asf", 
			"%.vob", "%.m2ts", "%.mts",
			
			"%.wmv",
			"%.rmvb", "%.rm",
			"%.flv"};
	final String prefKey = "com.actions.filepath.prefrence.mediastore.key";
	public final static MediaStoreVideoFragment newInstance() {
		MediaStoreVideoFragment frag = new MediaStoreVideoFragment(); 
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
