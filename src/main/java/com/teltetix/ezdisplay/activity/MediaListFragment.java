/*
 * Browses local media files that the chosen projector can play, and streams a picked file to it.
 * The projector info from the "projector_info" argument supplies the host, port, version and
 * capabilities used by isSupportedFile, the standby image and startStreaming, so onCreate must run
 * before them. Browsing starts in the Movies directory when it exists, and a menu item jumps to
 * the DCIM camera folder. File icons come from a cached thumbnail decode; on a miss one
 * ThumbnailLoadTask per file is started, tracked in thumbnailTasks, and all such tasks are
 * cancelled in onDestroyView. Opening a non-directory file replaces the container with a
 * MediaStreamingFragment on the back stack.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.actions.gallery3d.app.bk;
import com.actions.gallery3d.data.ImageCacheService;
import com.actions.gallery3d.data.ac;
import com.actions.gallery3d.data.bu;
import com.actions.gallery3d.data.bx;
import com.actions.gallery3d.data.by;
import com.actions.gallery3d.data.cs;
import com.actions.gallery3d.data.x;
import com.actions.gallery3d.util.w;
import com.teltetix.util.ActivityUtils;
import com.teltetix.ezdisplay.R.IdRes;
import com.teltetix.ezdisplay.R.LayoutRes;
import com.teltetix.ezdisplay.R.MenuRes;
import com.teltetix.ezdisplay.R.RawRes;
import com.teltetix.ezdisplay.file.FileType;
import com.teltetix.falcon.Falcon.ProjectorInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class MediaListFragment extends FileListContainerFragment
{
	private static final File moviesDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
	private static final File dcimDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
	private ProjectorInfo projectorInfo;
	/**
	 * Maps each File to its ThumbnailLoadTask, so a file with a pending load does not get a second
	 * task.
	 */
	HashMap thumbnailTasks = new HashMap();
	
	/**
	 * Looks the file up as a known item, or else by its absolute path, fills a buffer taken from
	 * bx.v(), and decodes it with ARGB_8888 options. Returns null when nothing is found, when
	 * job.b() is true, or when decoding yields null.
	 */
	private Bitmap decodeCachedBitmap(File localFile, int type) {
        ImageCacheService cacheService = ((bk) getActivity().getApplication()).c();
        com.actions.gallery3d.data.i buffer = bx.v().a();
        com.actions.gallery3d.util.aa job = w.a;
        try {
            bx item = this.findItem(localFile);
            // When findItem returns null, the lookup key is built from the absolute path instead.
            boolean found =
                item != null ? cacheService.a(item.w(), 2, buffer)
                    : cacheService.a(cs.c(localFile.getAbsolutePath()), 2, 
                        buffer);
            if (job.b())
                return null;
            Bitmap bitmap;
            if (!found) 
            {
               return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // type picks whether bx.t() or bx.u() goes to the decoder; getFileIcon always passes
            // 2.
            if (type == 2) {
                bitmap = ac.a(job, buffer.a, buffer.b,
                        buffer.c, options, bx.t());
            } else {
                bitmap = ac.a(job, buffer.a, buffer.b,
                        buffer.c, options, bx.u());
            }
            if (bitmap == null && !job.b()) {
                bu
                        .b("MediaListFragment",
                                "decode cached failed ");
            }
            return bitmap;
        } finally {
            // The buffer is handed back in finally, so it is returned on the early null returns
            // and on exceptions too.
            bx.v().a(buffer);
        }
    }
	
	/**
	 * Returns null when the source, the resolved path or the object is missing, or when the object
	 * is not a bx.
	 */
	private bx findItemByUri(Uri filepath) {
        bk app = (bk) getActivity()
                .getApplication();
        x source = app.a();
        
        if (source != null) {
            cs path = source.a(filepath, (String) null);
            if (path != null) {
                by object = source.b(path);
                if (object != null && object instanceof bx) {
                    return (bx) object;
                }
            }
        }
        return null;
    }
	
	private void startStreaming(Fragment fragment, String item)
	{
		Fragment mediaStreamingFragment = new MediaStreamingFragment();

		Bundle bundle = new Bundle();
		// All three server values are read from projectorInfo, and the open-file menu item is
		// turned off for the streaming screen.
		bundle.putString("com.teltetix.remote.MediaStreamingFragment.server_version", getServerVersion());
		bundle.putString("com.teltetix.remote.MediaStreamingFragment.server_address", getServerHost());
		bundle.putInt("com.teltetix.remote.MediaStreamingFragment.server_port_number", getServerPort());
		bundle.putBoolean("show_open_file_menu_item", false);
		mediaStreamingFragment.setArguments(bundle);
		
		((MediaStreamingFragment)mediaStreamingFragment).setMediaUrl(item);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(getContainerId(), mediaStreamingFragment);
		// The back-stack entry makes Back return to this file list.
		ft.addToBackStack(null);
		
		ft.commit();
	}
	
	final bx findItem(File filepath) {
        return findItemByUri(Uri.fromFile(filepath));
	}
	
	private int getServerPort() {
		return projectorInfo.getPort();
	}

	private String getServerHost() {
		return projectorInfo.getAddress().getHostAddress();
	}
	
	private String getServerVersion() {
		return projectorInfo.getVersion();
	}
			
	private void cancelThumbnailTasks() 
	{
		
		// cancel(true) may interrupt loads already running; the map is cleared afterwards so later
		// getFileIcon calls can start fresh tasks.
		for(Iterator i = thumbnailTasks.values().iterator(); i.hasNext();)
		{
			((ThumbnailLoadTask)i.next()).cancel(true);
		}
		thumbnailTasks.clear();
	}
	
	public Drawable getFileIcon(FileType fileType, File file) 
	{
		// Directories get no icon, and a decodable cached thumbnail is used at once.
		if(file.isDirectory())
			return null;
		Bitmap thumbnail = decodeCachedBitmap(file, 2);
		if(thumbnail != null)
			return new BitmapDrawable(getResources(), thumbnail);
		// A load is already pending for this file, so null is returned without starting another
		// task.
		if(thumbnailTasks.containsKey(file))
			return null;
		
		// no cached thumbnail yet: load it in the background
		ThumbnailLoadTask thumbnailLoadTask = new ThumbnailLoadTask(this);
		thumbnailTasks.put(file, thumbnailLoadTask);
		thumbnailLoadTask.execute(file);
		return null;
	}
	
	protected String getFragmentName() {
		return "com.teltetix.ezdisplay.activity.MediaListFragment";
	}

	public void openFile(FileListFragment listFragment, File file) 
	{
		// Directories are opened inside the list by the superclass; any other file is streamed by
		// its absolute path.
		if(file.isDirectory())
			super.openFile(listFragment, file);
		else
			startStreaming(listFragment, file.getAbsolutePath());
	}

	public boolean isSupportedFile(File file) {
		// Hidden entries are dropped and directories are always kept for navigation; a regular
		// file is shown only if its media type is playable under the projector's capabilities.
		if(file.isHidden())
			return false;
		if(file.isDirectory())
			return true;
		return MediaStreamingFragment.isPlayable(ActivityUtils.getMediaType(file.getAbsolutePath()), projectorInfo.getCapabilities());
	}
	
	protected String getRootPath() {
		// Falls back to the superclass root when there is no Movies directory.
		return moviesDir.exists() ? moviesDir.getAbsolutePath() : super.getRootPath();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// getArguments() must be non-null here, since the bundle is read without a check.
		this.projectorInfo = (ProjectorInfo) bundle.getParcelable("projector_info");
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		// The camera-folder item is offered only when a DCIM directory exists.
		if(dcimDir.exists())
			inflater.inflate(MenuRes.media_list, menu);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View v = inflater.inflate(LayoutRes.doc_viewer, container, false);
		setUpFileList();
		return v;
	}
	
	public void onDestroyView() {
		super.onDestroyView();
		cancelThumbnailTasks();
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == IdRes.camera_folder)
		{
			// Prefers DCIM/Camera and falls back to DCIM itself when that subfolder is absent.
			File subDir = new File(dcimDir, "Camera");
			if(subDir.exists())
				openFolder(subDir.getAbsolutePath());
			else
				openFolder(dcimDir.getAbsolutePath());
			return true;
		}
		return false;
	}

	public void onStart() {
		super.onStart();
		Bundle bundle = getArguments();
		// A missing "wantsStandByImage" key counts as true, so the standby image is shown unless
		// the arguments set it to false.
		if(bundle.getBoolean("wantsStandByImage", true))
			StandbyImageHelper.showStandbyImage(getResources(), RawRes.start_streaming_media, getServerVersion(), getServerHost(), getServerPort());
	}
}
