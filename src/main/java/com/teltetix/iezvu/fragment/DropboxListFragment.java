/*
 * Lets a user sign in to Dropbox, browse its folders and open supported files on the chosen
 * device. Each onResume runs checkLogin, which takes the token from preferences or from a finished
 * OAuth flow, builds the client and calls loadFolder; DropboxListTask returns the entries, and
 * MessageHandler filters them and shows them on the UI thread. Tapping a folder or the header row
 * changes currentPath and reloads it. Images are downloaded and shown in a PhotoViewerFragment,
 * while video and audio get a temporary link that is passed to the media player. The fields
 * currentPath, client, listVisible and photoViewerOpen are shared by the back handling, the
 * options menu and view visibility.
 */
package com.teltetix.iezvu.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import app.mime.MimeTypes;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.PhotoViewerFragment;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.teltetix.ezdisplay.activity.ResourceStreams;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.WebSingleMediaItem;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import app.util.LogUtil;

import app.util2.StreamingHelper;

import app.dropbox.DownloadFileTask;
import app.dropbox.DropboxListTask;
import app.dropbox.DropboxServer;

import adapter.FileListAdapter;

import playlist.PlaylistJson;

import device.DeviceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DropboxListFragment extends Fragment implements OnItemClickListener, OnClickListener, BackPressHandler {
	private static final String TAG = DropboxListFragment.class.toString();

	/**
	 * Preference key for the OAuth2 token in the "prefs" file; logout clears the whole file,
	 * including this key.
	 */
	private static final String DROPBOX_ACCESS_KEY_PREF = "DROPBOX_V2_ACCESS_KEY";
	
	/**
	 * Filled once at class load from PhotoViewerFragment.mediaTypes; a listed file is kept if its
	 * MIME type matches one of these or is video/ or audio/.
	 */
	public static final List supportedMimeTypes = new ArrayList();
	static {
		supportedMimeTypes.addAll(PhotoViewerFragment.mediaTypes);
	}
	
	private MessageHandler messageHandler = null;
	private Context context = null;
	private DeviceInfo deviceInfo = null;
	private boolean loading = false;
	private boolean listVisible = false;
	private boolean photoViewerOpen = false;
	/**
	 * Dropbox path of the folder on screen, taken from getPathLower; the empty string is the root,
	 * which hides the header row and makes back navigation report nothing to do.
	 */
	private String currentPath = "";

	private ListView listView = null;
	private ImageView icon = null;
	private Button loginButton = null;
	private View headerView = null;
	/**
	 * Null while logged out; createClient sets it once, and only logout clears it, so its null
	 * state drives which views are shown.
	 */
	private DbxClientV2 client = null;	
	/**
	 * Set by startLogin so that checkLogin reads Auth.getOAuth2Token only after this fragment
	 * launched the auth flow; cleared on the first check after that.
	 */
	private boolean loginStarted = false;
	
	@Override
	public void onClick(View v) {
		if (v.equals(loginButton)) {
			startLogin();
		}
	}
	
	/**
	 * Created in onCreate, so it runs on the main thread and can touch the list views that the
	 * listing task's callback hands it.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// 5566 is the code loadFolder uses for a folder listing; any other message only clears
			// the loading flag.
			if (msg.what == 5566) {
				// The adapter is detached before the header is removed and maybe re-added, so the
				// header is in place before the new adapter is set.
				listView.setAdapter(null);
				listView.removeHeaderView(headerView);
				List fileList = (List) msg.obj;
				
				// The header row is the "go up" entry, so it is only added below the root.
				if (currentPath.compareToIgnoreCase("") != 0) {
					listView.addHeaderView(headerView);
				}
				
				// Filters the entry list from the ListFolderResult in place before it is wrapped
				// by the adapter.
				removeUnsupportedFiles(fileList);
				listView.setAdapter(new FileListAdapter(context, fileList));
				listView.setVisibility(View.VISIBLE);
			}
			loading = false;
		}

		private void removeUnsupportedFiles(List fileList) {
			// Walks backwards so that removing index i does not shift entries not yet checked;
			// folder entries are never removed.
			for (int i = fileList.size()-1; i >= 0; i--) {
				Metadata metadata = (Metadata)fileList.get(i);
				if (metadata instanceof FileMetadata) {
					// The extension is the text after the last dot, or the whole name if there is
					// none; for example "song.mp3" gives "mp3", which maps to an audio/ type and
					// is kept.
					String mineType = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(metadata.getName().substring(metadata.getName().lastIndexOf(".") + 1));
					// No MIME type is known for the extension, so the file cannot be opened and is
					// dropped.
					if (mineType == null) {
						fileList.remove(i);
					} else if (MimeTypes.findMimeType(mineType, supportedMimeTypes) == null
							&& !(mineType.startsWith("video/") || (mineType.startsWith("audio/")))) {
						fileList.remove(i);
					}
				}
			}
		}
	}
	
	/**
	 * When the action bar overlays the window, the list gets top and bottom margins equal to the
	 * bar height, or 0 while the bar is hidden. Layout params are only reset when the margin
	 * changes, so each layout pass does not trigger another.
	 */
	private OnGlobalLayoutListener layoutListener = new OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (listView != null && getActivity() != null) {
				MarginLayoutParams params = (MarginLayoutParams) listView.getLayoutParams();
				if (getActivity().getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
					int height = getActivity().getActionBar().getHeight();
					if (!getActivity().getActionBar().isShowing() || height == 0) {
						height = 0;
					}
					if (height != params.topMargin) {
						params.topMargin = height;
						params.bottomMargin = height;
						listView.setLayoutParams(params);
					}
				}
			}
		}
	};

	private void navigateTo(String path) {
		currentPath = path;

		loadFolder();
	}
	
	private void saveAccessToken(String token) {
        SharedPreferences.Editor edit = getActivity().getSharedPreferences("prefs", 0).edit();
        edit.putString(DROPBOX_ACCESS_KEY_PREF, token);
        edit.commit();
	}

	/**
	 * Returns false at the root or before any listing has set an adapter, so the caller does not
	 * consume the back press. With a header present, the adapter is wrapped and must be unwrapped
	 * first.
	 */
	private boolean navigateUp() {
		FileListAdapter adapter = null;
		if (listView.getAdapter() instanceof WrapperListAdapter) {
			adapter = (FileListAdapter) ((WrapperListAdapter)listView.getAdapter()).getWrappedAdapter();
		} else {
			adapter = (FileListAdapter) listView.getAdapter();
		}

		if (adapter == null || currentPath.compareToIgnoreCase("") == 0) {
			return false;
		}
		
		String parentPath = getParentPath();
		
		navigateTo(parentPath);
		
		return true;
	}

	/**
	 * A stored token wins; otherwise a token from the auth flow just finished is saved and used.
	 * Because this runs on every resume, an existing client keeps its place and the current folder
	 * is simply reloaded.
	 */
	private void checkLogin() {
		String oauth2AccessToken = getStoredToken();
		if (oauth2AccessToken == null) {
			oauth2AccessToken = loginStarted ? Auth.getOAuth2Token() : null;
			loginStarted = false;
			if (oauth2AccessToken != null) {
				saveAccessToken(oauth2AccessToken);
				connectWithToken(oauth2AccessToken);
			}
		} else {
			connectWithToken(oauth2AccessToken);
		}
	}

	private void updateVisibility() {
		if (client != null) {
			icon.setVisibility(View.INVISIBLE);
			loginButton.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Clears every key in "prefs", not only the Dropbox token.
	 */
	private void clearPreferences() {
		SharedPreferences.Editor edit = getActivity().getSharedPreferences("prefs", 0).edit();
		edit.clear();
		edit.commit();
	}
	
	private interface FileCallback {
		void onFileReady(File file);
	}
	/**
	 * Shows a non-cancelable spinner while DownloadFileTask fetches the file. Both callbacks
	 * return early if the fragment is no longer attached, and the caller's callback only runs with
	 * a non-null file.
	 */
	private void downloadFile(final FileMetadata metadata, final FileCallback callback) {
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.title_downloading_from_dropbox);
		dialog.setMessage(metadata.getName());
		dialog.show();
		new DownloadFileTask(getActivity(), client, new DownloadFileTask.DownloadCallback() {
			@Override
			public void onDownloaded(File result) {
				if (!isAdded()) return;
				
				dialog.dismiss();
				if (result != null && callback != null) {
					callback.onFileReady(result);
				}
			}
			
			@Override
			public void onError(Exception e) {
				if (!isAdded()) return;
				
				dialog.dismiss();
				LogUtil.logErrorWithThrowable(TAG, "Failed to download file.", e);
				Toast.makeText(getActivity(), "An error has occurred", Toast.LENGTH_SHORT).show();
			}
			
		}).execute(metadata);
	}

	/**
	 * Reads "dropbox_app_key" from the meta-data of the host activity's manifest entry, and
	 * returns null if that is missing or the lookup fails.
	 */
	private String getAppKey() {
		try {
			ActivityInfo ai = getActivity().getPackageManager().getActivityInfo(getActivity().getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if (bundle != null) {
				return bundle.getString("dropbox_app_key");
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private String getStoredToken() {
		String keyObject = getActivity().getSharedPreferences("prefs", 0).getString(DROPBOX_ACCESS_KEY_PREF, null);
		return keyObject != null? keyObject : null;
	}

	/**
	 * Cuts at the last slash: "/photos/trip" gives "/photos", and "/photos" gives "", the root.
	 * navigateUp never calls this at the root.
	 */
	private String getParentPath() {
		String parent = currentPath.substring(0, currentPath.lastIndexOf("/"));
		return parent;
	}

	/**
	 * createClient keeps any existing client, so only the first token used per login takes effect.
	 */
	private void connectWithToken(String token) {
		createClient(token);
		loadFolder();
	}

	/**
	 * Lists currentPath in the background; results go through messageHandler, and on error a toast
	 * is shown and the previous list stays.
	 */
	private void loadFolder() {
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);
		dialog.setMessage("Loading");
		dialog.show();
		new DropboxListTask(client, new DropboxListTask.Callback() {
			@Override
			public void onSuccess(ListFolderResult result) {
				if (!isAdded()) return;
				
				dialog.dismiss();
				// obtainMessage sets what to 5566, the code handleMessage checks for.
				Message message = messageHandler.obtainMessage(5566);
				message.obj = result.getEntries();
				messageHandler.sendMessage(message);
			}

			@Override
			public void onError(Exception e) {
				if (!isAdded()) return;
				
				dialog.dismiss();
				Log.e(TAG, "Failed to list folder.", e);
				Toast.makeText(getActivity(), "An error has occurred", Toast.LENGTH_SHORT).show();
			}
		}).execute(currentPath);
	}
	
	/**
	 * Opens the Dropbox auth screen with the manifest app key and the web host from DropboxServer;
	 * the token is picked up by checkLogin on the next resume.
	 */
	private void startLogin() {
		loginStarted = true;
		Auth.startOAuth2Authentication(getActivity(), getAppKey(), null, null, null, DropboxServer.getHost(getActivity()).getWeb());
	}
	
	/**
	 * Nulling the client lets the next login build a new one, since createClient returns early
	 * while a client exists; resetting the path starts that login at the root.
	 */
	private void logout() {
		client = null;
		currentPath = "";

		clearPreferences();
		
		setLoggedIn(false);
	}

	/**
	 * listVisible controls whether onCreateOptionsMenu inflates the menu, and
	 * invalidateOptionsMenu makes it run again.
	 */
	private void setLoggedIn(boolean loggedIn) {
		listVisible = loggedIn;
		
		if (loggedIn) {
			icon.setVisibility(View.INVISIBLE);
			loginButton.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}
		
		getActivity().invalidateOptionsMenu();
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
		error.show();
	}
	
	/**
	 * Returning true consumes the back press. With the photo viewer open, the press is passed on
	 * and the flag is cleared so the menu comes back; at the root it is also passed on.
	 */
	@Override
	public boolean onBackPressed() {
		if (photoViewerOpen) {
			photoViewerOpen = false;
			getActivity().invalidateOptionsMenu();
			return false;
		} else if (loading) {
			return true;
		} else {
			if (navigateUp())
				return true;
			else
				return false;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageHandler = new MessageHandler();
		context = getActivity();
		// Needs an arguments bundle; the device info in it may be null, which onStart checks for.
		deviceInfo = getArguments().getParcelable("DEVICE_INFO_KEY");
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (listVisible && !photoViewerOpen) {
			inflater.inflate(R.menu.menu_dropboxl_list_fragment, menu);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_dropbox_list_fragment, container, false);
		
		listView = (ListView) view.findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		loginButton = (Button) view.findViewById(R.id.btn_login);
		loginButton.setOnClickListener(this);
		icon = (ImageView) view.findViewById(R.id.dropbox_icon);
		// Removed again in onDestroyView, so a recreated view does not keep a listener on the old
		// list.
		listView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		// Inflated without a parent; MessageHandler adds and removes it as the path changes.
		headerView = inflater.inflate(R.layout.layout_dropbox_list_header, null);
		updateVisibility();
		// The client outlives the view, so a recreated view shows the list right away if already
		// logged in.
		setLoggedIn(client != null);
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
        
        listView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (view.equals(headerView)) {
			navigateUp();
		} else {
			// getItemAtPosition counts the header row, so the position maps to the right entry.
			final Metadata metadata = (Metadata) parent.getItemAtPosition(position);
			if (metadata instanceof FolderMetadata) {
				navigateTo(metadata.getPathLower());
			} else {
				// Photo types are downloaded to a file, video and audio are streamed from a
				// temporary link, and anything else gets a toast.
				String mineType = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(metadata.getName().substring(metadata.getName().lastIndexOf(".") + 1));
				if (MimeTypes.findMimeType(mineType, PhotoViewerFragment.mediaTypes) != null) {
					downloadFile((FileMetadata)metadata, new FileCallback() {
						@Override
						public void onFileReady(File file) {
							showPhoto(file);
						}
					});
				} else if (mineType.startsWith("video/") || mineType.startsWith("audio/")){
					// getTemporaryLink is a network call, so it runs in doInBackground, and the
					// dialog is handled in onPreExecute and onPostExecute on the UI thread.
					new AsyncTask() {
						private ProgressDialog dialog;

						@Override
						protected Object doInBackground(Object[] params) {
							return this.fetchLink((Void[]) params);
						}
						@Override
						protected void onPostExecute(Object result) {
							this.onLinkReady((String) result);
						}
						@Override
						protected void onPreExecute() {
							dialog = new ProgressDialog(getActivity());
							dialog.setMessage(metadata.getName());
							dialog.setIndeterminate(true);
							dialog.setProgressNumberFormat(null);
							dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							dialog.setCancelable(false);
							dialog.show();
						}
						
						// Returns null when Dropbox reports an error, so onLinkReady only
						// dismisses the dialog.
						protected String fetchLink(Void... params) {
							try {
								return client.files().getTemporaryLink(metadata.getPathLower()).getLink();
							} catch (DbxException e) {
								e.printStackTrace();
							}
							return null;
						}
						protected void onLinkReady(String url) {
							dialog.dismiss();
							if (url != null) {
								playRemoteVideo(url, (FileMetadata) metadata);
							}
						}
					}.execute(new Void[0]);
				} else {
					showToast("Not support this file type.");
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_dropbox_logout) {
			logout();
			return true;
		} else if (id == R.id.menu_dropbox_refresh) {
			navigateTo(currentPath);
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Handles both the first display and the return from the Dropbox auth screen.
		checkLogin();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The standby image is only started when a target device was passed in.
		if (deviceInfo != null) {
			StreamingHelper.startStandbyImage(getActivity());
		}
	}

	/**
	 * No-op if a client exists; otherwise it builds one from the DropboxServer config and host and
	 * switches the views to the list.
	 */
	public void createClient(String token) {
		if (client != null) {
			return;
		}
		DbxRequestConfig requestConfig = DropboxServer.getRequestConfig(getActivity());
		client = new DbxClientV2(requestConfig, token, DropboxServer.getHost(getActivity()));

		updateVisibility();
		setLoggedIn(client != null);
	}

	/**
	 * Builds the media player arguments: the file name as title, the temporary link as media URL,
	 * the metadata size as content length, and a one-item playlist JSON starting at index 0 with
	 * autoplay on. The current player is stopped before the new one starts.
	 */
	protected void playRemoteVideo(String url, FileMetadata info) {
		Bundle args = new Bundle();
		Bundle bundleItem = new Bundle();
		bundleItem.putString("com.teltetix.MediaPlayerWindow.title", info.getName());
		bundleItem.putString("com.teltetix.remote.webUrl", "");
		bundleItem.putString("com.teltetix.MediaPlayerWindow.sid", "");
		bundleItem.putString("com.teltetix.MediaPlayerWindow.thumbnail", "");
		args.putParcelable("com.teltetix.iezvu.urldivertinfoclass.web_video_bundle_item_key", bundleItem);
		args.putLong("total_duration", -1);
		args.putLong("current_time", 0);
		args.putLong("content_length", info.getSize());
		args.putString("media_url", url);
		final MediaItem item = new WebSingleMediaItem(info.getName(), url, "", "", "");
		args.putString("com.teltetix.iezvu.urldivertinfoclass.playlist_bundle_item_key",
				PlaylistJson.toJson(new ArrayList<MediaItem>() {{ add(item); }}, 0));
		args.putBoolean("autoplay", true);
		args.putBoolean("show_open_file_menu_item", false);
		args.putString("subtitle_path", "");
		args.putInt("starting_image_res_id",
				ResourceStreams.getStandByImageResId(getArguments(), R.raw.start_dropbox));
		args.putParcelable("com.teltetix.remote.MediaPlayerWindow.device_info", deviceInfo);
		
		DeviceManager.getInstance().stopCurrentPlayer(getActivity());
		DeviceManager.getInstance().startMediaPlayer(getActivity(), args, 0);
	}
	
	/**
	 * Adds the viewer on top of this fragment instead of replacing it, with a back stack entry;
	 * photoViewerOpen then hides the menu and changes how back is handled.
	 */
	protected void showPhoto(File file) {
		DeviceManager.getInstance().stopPhotoViewer(getActivity());
		
		Fragment fragment = new PhotoViewerFragment();
		// Copies this fragment's arguments, then adds the device info and the local file URI.
		Bundle args = new Bundle(getArguments());
		args.putParcelable("com.teltetix.WifiDisplayFragment.device_info", deviceInfo);
		args.putParcelable("content_uri", Uri.fromFile(file));
		args.putBoolean("show_open_file_menu_item", false);
		fragment.setArguments(args);
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(R.id.fragment_content, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
		photoViewerOpen = true;
		getActivity().invalidateOptionsMenu();
	}
}
