/*
 * Screen for picking a local video and sending it to the currently connected display device
 * through DeviceManager. onCreate builds a paged video list and the toolbar. handleIncomingIntent
 * takes an Intent, resolves a file path from its Uri and checks the extension against the current
 * device, then either asks the user to pick a subtitle file from the same folder or calls
 * startPlayer directly. startPlayer packs the first playlist entry, the subtitle path and the
 * device info into a Bundle for DeviceManager.startMediaPlayer. For Google Cast devices, both an
 * unsupported file and a stream error bring up a NotSupportFragment pushed onto the back stack.
 * The activity registers itself with DeviceManager in onCreate and onResume, and again before
 * showing the subtitle list, the not-supported screen or the player.
 */
package com.teltetix.iezvu.video;

import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.teltetix.androidkit.mitenor.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.service.MediaPlayerWindow;
import com.teltetix.iezvu.NotSupportFragment;
import com.teltetix.iezvu.activity.DeviceActivity;
import com.teltetix.iezvu.activity.DeviceActivity;
import com.teltetix.iezvu.demo.DemoDeviceInfo;

import app.service.ServiceBitmask;
import app.util.AppExitHelper;
import app.util.DeviceUtils;
import util.StatusBarHelper;
import app.util2.StreamingHelper;

import provider.ServiceTypeProvider;

import device.DeviceManager;
import device.DeviceSupportChecker;

import app.media.ExtensionFileFilter;
import app.media.VideoPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class VideoSelectActivity extends DeviceActivity implements ServiceTypeProvider {
    private ViewPager viewPager = null;
    private PagerTabStrip pagerTabStrip = null;
    private VideoPagerAdapter pagerAdapter = null;
    /**
     * Extensions matched by subtitleFilter when handleIncomingIntent lists candidate subtitle
     * files beside the selected video.
     */
    private static final String[] subtitleExtensions = {".srt", ".smi", ".ssa", ".cdg"};
    private static final ExtensionFileFilter subtitleFilter = new ExtensionFileFilter(subtitleExtensions);
    private NotSupportFragment notSupportFragment;
    /**
     * Which service this screen represents, returned through ServiceTypeProvider and shown as the
     * toolbar title.
     */
    private ServiceBitmask.Service2 serviceType;

    /**
     * Asks the current device whether it accepts the argument; handleIncomingIntent passes the
     * bare extension here, not the full path.
     */
    private boolean isSupportedMediaFile(String path) {
        return getCurrentDeviceInfo().supportMediaFileExtension(path);
    }

    /**
     * Reads the MediaStore DATA column of the first matching row, or returns null when the query
     * gives no cursor or no rows. The finally block closes the cursor both when the value is
     * returned from inside the try and when control falls through to the null return.
     */
    private String queryDataPath(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = new String[] {MediaStore.MediaColumns.DATA};

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(projection[0]);
                return cursor.getString(index);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Maps a document Uri to a file path. A document id such as "video:42" splits into a type and
     * a row id; the type picks the video or audio MediaStore table, and row 42 is then looked up
     * by _ID. Any prefix other than "video" goes to the audio table.
     */
    private String getPathFromDocumentId(Intent intent) {
        String displayText;
        Uri uriDocument = intent.getData();
        String documentId = DocumentsContract.getDocumentId(uriDocument);
        String[] split = documentId.split(":");
        Uri contentUri;

        if (split[0].equals("video")) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        else {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        String selection = MediaStore.MediaColumns._ID + "=?";
        String[] selectionArgs = new String[] {split[1]};

        displayText = queryDataPath(getApplicationContext(), contentUri, selection, selectionArgs);
        return displayText;
    }

    // for ChromeCast support
    private void showNotSupportFragment(final NotSupportFragment.NotSupportListener callback) {
        // The fragment is added to the back stack so that onDialogClicked can remove it again with
        // popBackStackImmediate. It is placed in android.R.id.content, the activity's whole
        // content area.
        DeviceManager.getInstance().setActivity(this);

        notSupportFragment = new NotSupportFragment();
        notSupportFragment.setListener(callback);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.add(android.R.id.content,notSupportFragment, NotSupportFragment.class.toString());
        ft.commit();
    }

    /**
     * Always enabled, so handleIncomingIntent falls back to the raw Uri string whenever
     * AppExitHelper cannot give a path.
     */
    private boolean allowContentUriFallback() {
        return true;
    }

    /**
     * A null argument counts as playable, so an item with no known extension still goes on to
     * playback.
     */
    private boolean isPlayableFile(String filePath) {
        if (filePath == null)
            return true;
        return MediaPlayerWindow.isSupportedMedia(filePath, false);
    }

    /**
     * Sets the toolbar title from serviceType and a home navigation icon, then installs the
     * toolbar as the action bar; serviceType must already be set.
     */
    @Override
    protected void updateConnectionView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(serviceType.getTextResId());
        toolbar.setNavigationIcon(getDrawable(R.drawable.ic_home));

        setSupportActionBar(toolbar);
    }

    @Override
	public ServiceBitmask.Service2 getServiceType() {
		return serviceType;
	}

	/**
	 * Raw resource passed to the player as starting_image_res_id; it is protected, so a subclass
	 * can supply a different one.
	 */
	protected int getStartingImageResId() {
		return R.raw.mitenor_startstreaming;
	}

	/**
	 * Path and extension are used only for the support check and for finding the subtitle folder.
	 * The media actually played comes from the playlist extra, whose first entry startPlayer
	 * reads.
	 */
	public void handleIncomingIntent (Intent intent) {
        final ArrayList<String> playlist = intent.getStringArrayListExtra("com.teltetix.iezvu.urldivertinfoclass.playlist_bundle_item_key");
		// Path resolution order: AppExitHelper first, then the raw Uri string, and for a content:
		// Uri a MediaStore lookup by document id.
		String path= AppExitHelper.getPathFromUri(this, intent.getData());
        if (path == null && allowContentUriFallback()) {
            path = intent.getData().toString();
            if (path.startsWith(ContentResolver.SCHEME_CONTENT)) {
                path = getPathFromDocumentId(intent);
            }
        }

        // extension stays null when no path could be resolved. In that case the raw Uri string is
        // put into path, so path is non-null for the subtitle folder lookup below.
        String extension = null;
        if (path != null)
            extension = AppExitHelper.getFileExtension(path);
        if (path == null) {
            path = intent.getData().toString();
        }
        // A null extension skips this check. For an unsupported extension, a Cast device gets the
        // not-supported screen, a demo device plays anyway without subtitles, and any other device
        // type does nothing; all three cases return here.
        if (extension != null && !isSupportedMediaFile(extension)) {
            if (getCurrentDeviceInfo() instanceof GoogleCastDeviceInfo) {
                showNotSupportFragment(new NotSupportFragment.NotSupportListener() {
                    @Override
                    public void onMoreClicked() {
                        // Builds a query from the locale's country, the device name and values
                        // from DeviceSupportChecker and DeviceUtils, then opens it with
                        // ACTION_VIEW.
                        String url = "http://www.castvendor.example/msg/chromecast.php?&al"+ Locale.getDefault().getCountry()+
                                "&ac="+getCurrentDeviceInfo().getName()+"&tt="+
                                DeviceSupportChecker.getTtValue(getApplicationContext())+
                                "&af=vstable&os=android" +
                                "&aa"+ DeviceUtils.getAaValue(getApplicationContext())+
                                DeviceSupportChecker.getQuerySuffix(getApplicationContext());
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }

                    @Override
                    public void onDialogClicked() {
                        // Pops the NotSupportFragment that showNotSupportFragment pushed onto the
                        // back stack.
                        getFragmentManager().popBackStackImmediate();
                    }
                });
            }
            else if (getCurrentDeviceInfo() instanceof DemoDeviceInfo) {
                startPlayer(playlist, "");
            }
            return;
        }

        if (isPlayableFile(extension)) {
            // Subtitles are looked for only in the directory holding the file, taken as everything
            // before the last separator.
            String folderPath = path.substring(0, path.lastIndexOf(File.separatorChar));
            final File[] subtitleFiles = new File(folderPath).listFiles(subtitleFilter);
            ListDialogFragment ldf = new ListDialogFragment();

            if (subtitleFiles != null && subtitleFiles.length > 0) {
                // One extra slot holds the no-subtitle choice, so its index equals
                // subtitleFiles.length. With two subtitle files the list has three rows, and row 2
                // means no subtitle.
                String[] strForSP=new String[subtitleFiles.length+1];
                for (int i = 0; i < subtitleFiles.length; i++) {
                    strForSP[i] = subtitleFiles[i].getName();
                }
                strForSP[subtitleFiles.length] = "Do not use any subtitle";
                DeviceManager.getInstance().setActivity(this);
                ldf.showList(getFragmentManager(), R.string.video_subtitle_dialog_title, strForSP,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped row index; the last row maps to an empty
                            // subtitle path.
                            if (subtitleFiles.length == which) {
                                startPlayer(playlist, "");
                            } else {
                                startPlayer(playlist, subtitleFiles[which].getAbsolutePath());
                            }
                        }
                    });
            } else {
                startPlayer(playlist, "");
            }
        } else {
            // Reached when isPlayableFile rejects the extension; nothing is started.
            Toast.makeText(getApplicationContext(), "Please select Video file",
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }


    /**
     * Requires a non-empty playlist, because its first entry becomes media_url and, through its
     * file name, the title. An empty subtitlePath means play without subtitles.
     */
    protected void  startPlayer(final ArrayList<String> playlist, String subtitlePath) {
        Bundle bundle = new Bundle();
        Bundle webVideo = new Bundle();
        String url=(String)playlist.get(0);
        // The title is the last path segment as File.getName splits it; for example,
        // /sdcard/Movies/a.mp4 gives a.mp4.
        webVideo.putString("com.teltetix.MediaPlayerWindow.title",new File(url).getName());
        webVideo.putString("com.teltetix.remote.webUrl", "");
        webVideo.putString("com.teltetix.MediaPlayerWindow.sid", "");
        webVideo.putString("com.teltetix.MediaPlayerWindow.thumbnail", "");
        bundle.putParcelable("com.teltetix.iezvu.urldivertinfoclass.web_video_bundle_item_key", webVideo);
        bundle.putLong("total_duration", -1);
        bundle.putLong("current_time", 0);
        bundle.putString("media_url", url);
        bundle.putBoolean("autoplay", true);
        bundle.putBoolean("show_open_file_menu_item",false);
        bundle.putString("subtitle_path", subtitlePath);
        bundle.putInt("starting_image_res_id", getStartingImageResId());
        bundle.putParcelable("com.teltetix.remote.MediaPlayerWindow.device_info", getCurrentDeviceInfo());
        bundle.putStringArrayList("com.teltetix.iezvu.urldivertinfoclass.playlist_bundle_item_key", playlist);
        bundle.putBoolean("com.teltetix.MediaPlayerWindow.show_previous_next", true);

        // for ChromeCast support
        if (getCurrentDeviceInfo() instanceof GoogleCastDeviceInfo) {
            // Only for Cast devices, a stream error reported through DeviceManager brings up the
            // same not-supported screen as an unsupported extension. The listener is registered
            // before the player starts, so it is already in place for the first error.
            MediaPlayerWindow.StreamErrorListener listener = new MediaPlayerWindow.StreamErrorListener() {
                @Override
                public void onStreamError(int errorCode) {
                    showNotSupportFragment(new NotSupportFragment.NotSupportListener() {
                        @Override
                        public void onMoreClicked() {
                            String url = "http://www.castvendor.example/msg/chromecast.php?&al"+ Locale.getDefault().getCountry()+
                                    "&ac="+getCurrentDeviceInfo().getName()+"&tt="+
                                    DeviceSupportChecker.getTtValue(getApplicationContext())+
                                    "&af=vstable&os=android" +
                                    "&aa"+ DeviceUtils.getAaValue(getApplicationContext())+
                                    DeviceSupportChecker.getQuerySuffix(getApplicationContext());
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }

                        @Override
                        public void onDialogClicked() {
                            getFragmentManager().popBackStackImmediate();
                        }
                    });
                }
            };
            DeviceManager.getInstance().setStreamErrorListener(listener);
        }

        DeviceManager.getInstance().setActivity(this);
        DeviceManager.getInstance().startMediaPlayer(this, bundle, 3);
    }

    @Override
    public TextView getDeviceNameView() {
        return (TextView) findViewById(R.id.device_name);
    }

    @Override
    public TextView getSsidView() {
        return (TextView) findViewById(R.id.device_ssid);
    }

	@Override
	public void onBackPressed() {
		// While the adapter reports its current page fragment as active, Back is consumed and the
		// activity stays open.
		if(pagerAdapter!=null && pagerAdapter.isCurrentFragmentActive() )
		{
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_select);

        DeviceManager.getInstance().setActivity(this);
		pagerAdapter = new VideoPagerAdapter(getFragmentManager(), this);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		// The adapter also serves as the page-change listener, so page changes are reported to it.
		viewPager.setOnPageChangeListener(pagerAdapter);
		pagerTabStrip = (PagerTabStrip) findViewById(R.id.PagerTab);
		pagerTabStrip.setTabIndicatorColor(0x4A96AD);
        StatusBarHelper.setStatusBar(this, true);
        // Must be set before updateConnectionView, which reads it for the toolbar title.
        serviceType = ServiceBitmask.Service2.SERVICE_VIDEO;

        updateConnectionView();
        StreamingHelper.startStandbyImage(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Home closes the screen; the arrow item sets the connection state code and opens the host
        // request screen. Both cases still fall through to the superclass handler.
        if( i== android.R.id.home)
            finish();
        if (i == R.id.action_arrow) {
            DeviceActivity.connectionStateCode = 1;
            showHostRequestFragment(false);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This method can run each time the menu is prepared. Inflating only when the arrow item
        // is absent keeps the toolbar items from being added twice.
        if (menu.findItem(R.id.action_arrow) == null) {
            getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity with DeviceManager again, so DeviceManager refers to it whenever
        // it returns to the foreground.
        DeviceManager.getInstance().setActivity(this);
    }
}
