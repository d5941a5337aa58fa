/*
 * Main screen that searches for a projector with Falcon, opens a ProjectorSession with the first
 * acceptable one, and shows four pages (dashboard, DLNA, Miracast, settings) in a ViewPager kept
 * in step with a radio-button palette. onResume starts a search with a 3000 ms timeout and a 500
 * ms pending action, and onProjectorFound filters by availability, address and vendor before
 * handing the new session to every page. While DLNA or Miracast is on, the pager and palette are
 * locked; session errors or loss start the search again. Opening a tab first requests access on a
 * worker thread and acts on the result on the main thread.
 */
package com.teltetix.iezvu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.teltetix.projector.AccessDecision;
import com.teltetix.projector.AccessManager;
import com.teltetix.projector.AccessRequest;
import com.teltetix.mitenor.R;
import com.teltetix.falcon.Falcon;
import com.teltetix.falcon.Falcon.ProjectorInfo;
import com.teltetix.falcon.ProjectorFoundListener;

import app.util.DeviceUtils;
import app.util.NetworkUtil;
import session.ProjectorSession;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Locale;

public class IEzVuMainActivity extends Activity implements
		ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener,
		ProjectorFoundListener, ProjectorSessionListener {

	/**
	 * This is posted by startSearch 3000 ms ahead and is null when no timeout is pending.
	 */
	SearchTimeoutRunnable searchTimeoutRunnable;

	/**
	 * List order is the page index used by switchToPage, dispatchPageAction and syncRadioChecked:
	 * 0 dashboard, 1 DLNA, 2 Miracast, 3 settings.
	 */
	ArrayList<MiteNorPageFragment> pages = new ArrayList<MiteNorPageFragment>();
	ViewPager pager;
	private RadioGroup toolPalette;

	/**
	 * This holds the projector of the open session; while it is null a search is running, and
	 * onProjectorFound accepts a new projector only then.
	 */
	Falcon.ProjectorInfo projectorInfo;
	private AccessRequest accessRequest;
	private String projectorId;

	private String sourceVersion;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private View leftButton;
	private View rightButton;

	private DlnaFragment dlnaFragment;

	MiracastFragment miracastFragment;

	private View warningView;

	private SettingsFragment settingsFragment;
	private EzDisplayDashboardFragment ezDisplayFragment;

	private BroadcastReceiver wifiStateReceiver = new WifiStateReceiver(this);
	private View progressView;

	private AnimationDrawable progressAnimation;
	/**
	 * This is set while code moves the pager or palette itself, so the callback that move triggers
	 * does not move the other one back.
	 */
	private boolean updatingTabs;
	private int previousItem;
	private Handler handler = new Handler();
	private PageSelectRunnable pageChangeRunnable = null;
	private ProjectorSession session;
	/**
	 * This is posted 500 ms after a search starts and is cancelled by hideProgress or by a new
	 * search.
	 */
	private Runnable pendingRunnable;

	private void startTabActivity(Falcon.ProjectorInfo projectorInfo, String subfunction, String url) {
		final Intent intent = new Intent(this, TabActivity.class);
		intent.putExtra("com.teltetix.remote.TabActivity.server_version", projectorInfo.getServerVersion());
		intent.putExtra("com.teltetix.remote.TabActivity.server_address", projectorInfo.getAddress().getHostAddress());
		intent.putExtra("com.teltetix.remote.TabActivity.ez_remote_port_number", 63630);
		intent.putExtra("com.teltetix.remote.TabActivity.ez_display_port_number", 2425);
		// The ProjectorInfo is passed as an extra, so it must be Serializable or Parcelable.
		intent.putExtra("com.teltetix.remote.TabActivity.projector_info", projectorInfo);
		if( subfunction != null ) {
			// "music" matches in any case and "video" only exactly, so "MUSIC" opens media
			// streaming but "VIDEO" becomes a default tab named "VIDEO".
			if( subfunction.equalsIgnoreCase("music") || subfunction.equals("video") ) {
				intent.putExtra("com.teltetix.remote.TabActivity.default_tab", "com.teltetix.remote.TabActivity.media_streaming");
				intent.putExtra("sub_function", subfunction);
			} else
				intent.putExtra("com.teltetix.remote.TabActivity.default_tab", subfunction);
		}
		if( url != null ) {
			intent.putExtra("com.teltetix.remote.TabActivity.default_url", url);
		}

		// Releasing any earlier request first means at most one is held, and accessRequest always
		// names the latest one.
		cancelAccessRequest();
		final AccessRequest request = AccessManager.requestAccess(projectorInfo.getServerVersion(), projectorInfo.getAddress().getHostAddress(), 2425);
		accessRequest = request;
		// Waits for a decision on a background thread, then handles it on the main thread; anything
		// other than ALLOW shows the denied dialog. A request released in the meantime is ignored.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The wait happens on this worker thread, so it never blocks the UI.
				final AccessDecision result = request.awaitDecision(0, 0);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if( request != accessRequest ) {
							return;
						}
						if( result == AccessDecision.ALLOW ) {
							startActivityForResult(intent, 0);
						} else {
							cancelAccessRequest();
							new AlertDialog.Builder(IEzVuMainActivity.this)
									.setTitle(R.string.title_request_denied)
									.setMessage(R.string.message_request_denied)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setPositiveButton(android.R.string.ok, null).create()
									.show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * These static bridges let other classes in the package call the private dispatchPageAction
	 * and launchWithUrl.
	 */
	static void dispatchPageAction(IEzVuMainActivity activity, int item) {
		activity.dispatchPageAction(item);
	}

	static void launchWithUrl(IEzVuMainActivity activity, String tabname, String url, Falcon.ProjectorInfo info) {
		activity.launchWithUrl(tabname, url, info);
	}

	private void setSession(ProjectorSession session) {
		// The old session stops notifying this activity and is released before it is replaced.
		if( this.session!=null ) {
			this.session.removeListener(this);
			this.session.release();
		}
		this.session = session;
		if( this.session!=null ) {
			this.session.addListener(this);
		}
		// All four page fragments receive the new session, even when it is null; this needs
		// onCreate to have created them.
		ezDisplayFragment.setSession(this.session);
		dlnaFragment.setSession(this.session);
		miracastFragment.setSession(this.session);
		settingsFragment.setSession(this.session);
	}

	private void showPageFor(ServiceType type) {
		// Any other type leaves the pager on its current page.
		switch(type) {
			case EZ_CAST:
				switchToPage(0);
				break;
			case DLNA:
				switchToPage(1);
				break;
			case MIRACAST:
				switchToPage(2);
				break;
			case SETTINGS:
				switchToPage(3);
				break;
		}
	}

	private void launchWithUrl(String tabname, String url, Falcon.ProjectorInfo info) {
		// Asserts are normally disabled on Android, so the null branch below is what actually
		// supplies a default url.
		assert(url!=null);
		if( url == null ) {
			String country = Locale.getDefault().getCountry();
			url = buildDefaultUrl(country);
		}
		startTabActivity(info, tabname, url);
	}

	private boolean isAllowedAddress(InetAddress addr) {
		// The preferences file is named by MiracastFragment's class toString. An address is
		// allowed when that fragment allows any address or when it equals one of two fixed hosts.
		SharedPreferences sp = getSharedPreferences(MiracastFragment.class.toString(), 0);
		return miracastFragment.isAnyAddressAllowed(sp)
				|| addr.getHostAddress().equals("192.168.111.1")
				|| addr.getHostAddress().equals("192.168.203.1");
	}

	final void saveStringPreference(String value, String key) {
		// Each key gets its own preferences file named after the key, and the value is stored
		// under that same key; commit writes synchronously.
		SharedPreferences sp = getSharedPreferences(key, 0);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(key, value);
		edit.commit();
	}

	private void dispatchPageAction(int item) {
		// Indices match the pages list; with no session, nothing is sent.
		switch(item) {
			case 0:
				if( getSession() != null ) {
					getSession().selectMiteNor();
				}
				break;
			case 1:
				if( getSession() != null ) {
					getSession().selectDlna();
				}
				break;
			case 2:
				if( getSession() != null ) {
					getSession().selectMiracast();
				}
				break;
			case 3:
				if( getSession() != null ) {
					getSession().selectSettings();
				}
				break;
		}
	}

	private void switchToPage(int item) {
		Log.d("iEzVu", "switchToPage:" + item);
		pager.setCurrentItem(item);
	}


	private void checkForUpdates() {
		if( NetworkUtil.isNetworkConnected(IEzVuMainActivity.this) ) {
			UrlFetchTask task = new UrlFetchTask();
			// Both queries send the locale country and projector id; the first adds tt=tb for
			// tablets or tt=ph for phones. The two fetches run in parallel on the thread pool.
			String url = "http://www.device-portal.example/info.php?&os=android&af=dlna&al="+Locale.getDefault().getCountry()+"&ac="+getProjectorId()+"&tt=";
			if( DeviceUtils.isTablet(this) ) {
				url += "tb";
			} else {
				url += "ph";
			}
			task.setCallback(new UpdateCheckCallback(IEzVuMainActivity.this));
			task.executeOnExecutor(UrlFetchTask.THREAD_POOL_EXECUTOR, url);

			task = new UrlFetchTask();
			url = "http://www.device-portal.example/info.php?&os=android&af=ezmirror&al="+Locale.getDefault().getCountry()+"&ac="+getProjectorId();
			task.setCallback(new EzMirrorCheckCallback(IEzVuMainActivity.this));
			task.executeOnExecutor(UrlFetchTask.THREAD_POOL_EXECUTOR, url);
		}
	}

	final void postPendingAction() {
		// Cancelling first ensures only one pending action is scheduled.
		cancelPendingAction();
		pendingRunnable = new DelayedActionRunnable(IEzVuMainActivity.this);
		mainHandler.postDelayed(pendingRunnable, 500);
	}

	private void cancelPendingAction() {
		if( pendingRunnable != null ) {
			mainHandler.removeCallbacks(pendingRunnable);
		}
	}

	final void cancelSearchTimeout() {
		if( searchTimeoutRunnable != null ) {
			Log.d("iEzVu", "cancelTimeoutAction searchingTimeoutRunnable:"+searchTimeoutRunnable);
			mainHandler.removeCallbacks(searchTimeoutRunnable);
			searchTimeoutRunnable = null;
		}
	}

	private void updateArrows() {
		// With four pages, item 0 shows only the right arrow, item 3 only the left arrow, and
		// items 1 and 2 show both.
		if( pager.getCurrentItem() > 0 ) {
			leftButton.setVisibility(View.VISIBLE);
		} else {
			leftButton.setVisibility(View.INVISIBLE);
		}
		if( pager.getCurrentItem() < pages.size()-1 ) {
			rightButton.setVisibility(View.VISIBLE);
		} else {
			rightButton.setVisibility(View.INVISIBLE);
		}
	}

	private void syncRadioChecked() {

		// RadioGroup.check fires onCheckedChanged, and the flag stops that callback from switching
		// pages again.
		updatingTabs = true;
		switch (pager.getCurrentItem()) {
			case 0:
				toolPalette.check(R.id.miteNor);
				break;
			case 1:
				toolPalette.check(R.id.dlna);
				break;
			case 2:
				toolPalette.check(R.id.miracast);
				break;
			case 3:
				toolPalette.check(R.id.settings);
				break;
		}

		updatingTabs = false;
	}

	private void cancelPageChange() {
		if( pageChangeRunnable != null ) {
			handler.removeCallbacks(pageChangeRunnable);
			pageChangeRunnable = null;
		}
	}

	final ProjectorSession getSession() {
		return session;
	}

	private void enableToolButtons() {
		// The cast assumes every child of the palette is a RadioButton.
		for( int i = 0; i< toolPalette.getChildCount(); i++ ) {
			((RadioButton) toolPalette.getChildAt(i)).setEnabled(true);
		}
	}

	protected void startSearch() {
		// start searching timeout
		cancelSearchTimeout();
		searchTimeoutRunnable = new SearchTimeoutRunnable(IEzVuMainActivity.this);
		mainHandler.postDelayed(searchTimeoutRunnable, 3000);
		Log.d("iEzVu", "create searchingTimeoutRunnable:"+searchTimeoutRunnable);

		postPendingAction();

		Falcon.getInstance().addProjectorFoundListener(IEzVuMainActivity.this);
		Falcon.getInstance().startSearch();
	}

	private void resetPager() {
		// This only acts while a fake drag is in progress, which stopPagerScroll starts.
		if( pager.isFakeDragging() ) {
			pager.beginFakeDrag();
			pager.endFakeDrag();
		}
	}

	@Override
	public void onPageSelected(int position) {
		Log.d("iEzVu", "onPageSelected(currentItem="+ position +", previousItem=" + previousItem);
		// When the change came from the palette, onCheckedChanged already holds the flag and
		// updates the arrows itself.
		if( !updatingTabs ) {
			syncRadioChecked();
			updateArrows();
		}
		cancelPageChange();
		// Each selection cancels the earlier runnable, so after quick swipes from 0 to 1 to 2 only
		// the runnable for page 2 runs, 500 ms after it is selected.
		pageChangeRunnable = new PageSelectRunnable(IEzVuMainActivity.this, position);
		handler.postDelayed(pageChangeRunnable, 500);
	}

	private void disableToolButtons() {
		for( int i = 0; i< toolPalette.getChildCount(); i++ ) {
			((RadioButton) toolPalette.getChildAt(i)).setEnabled(false);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		Log.d("iEzVu", "onPageScrolled position:" + position + " positionOffset:" + positionOffset + " positionOffsetPixels:" + positionOffsetPixels);
		// This records the page nearer the scroll position: position 1 with offset 0.6 gives 2,
		// and with offset 0.3 it gives 1.
		if( positionOffset >= 0.5 ){
			previousItem = position+1;
		} else {
			previousItem = position;
		}
	}

	private void stopPagerScroll() {
		// While a fake drag is held the ViewPager consumes touches without moving, so the user
		// cannot swipe away from the active service page.
		pager.beginFakeDrag();
	}

	private String getVendor() {
		ActivityInfo ai;
		try {
			// This reads "vendor" from this activity's manifest meta-data; the result is null
			// without meta-data or without that key, and onProjectorFound then accepts any vendor.
			ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
			if(ai.metaData!=null)
			{
				return ai.metaData.getString("vendor");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	final void showWarning() {
		warningView.setVisibility(View.VISIBLE);
	}

	final void hideWarning() {
		warningView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onProjectorFound(Falcon falcon, Falcon.ProjectorInfo projectorInfo) {
		// Only the first suitable projector is taken while none is held. It must be available,
		// report a vendor, pass the address check, and match the app's vendor ignoring case when
		// one is set.
		if( projectorInfo.isAvailable() && projectorInfo.getVendor()!=null ) {
			String vendor = getVendor();
			if (this.projectorInfo == null && isAllowedAddress(projectorInfo.getAddress())
					&& (vendor == null || projectorInfo.getVendor().equalsIgnoreCase(vendor))) {
				this.projectorInfo = projectorInfo;

				projectorId = this.projectorInfo.getId();
				sourceVersion = this.projectorInfo.getParameter("srcvers");

				ProjectorSession session = new ProjectorSession(projectorInfo);
				setSession(session);
				// This is posted to the main looper, so it runs after this callback returns, on
				// the UI thread.
				mainHandler.post(new SessionReadyRunnable(IEzVuMainActivity.this, session));
			}
		}
	}

	@Override
	public void onSessionReady(ProjectorSession session) {
	}

	@Override
	public void onSessionStateChanged(ProjectorSession session, ServiceType type) {
		showPageFor(type);
	}

	@Override
	public void onServiceStateChanged(ProjectorSession session, ServiceType type, ServiceState state) {
		// DLNA or Miracast turning ON locks the UI on that page; every other type or state unlocks
		// it.
		if( type == ServiceType.DLNA || type == ServiceType.MIRACAST) {
			if (state == ServiceState.ON) {
				onSessionStarted();
				showPageFor(type);
			} else {
				resetToIdle();
			}
		}else {
			resetToIdle();
		}
	}

	@Override
	public void onSessionError(ProjectorSession session, Exception reason) {
		// A finishing activity does not start a new search.
		if( isFinishing() ) {
			return;
		}

		restartSearch();
	}

	@Override
	public void onSessionLost(ProjectorSession session) {
		if( isFinishing() ) {
			return;
		}
		restartSearch();
	}

	protected void resetToIdle() {
		resetPager();
		enableToolButtons();
		updateArrows();
	}

	protected void onSessionStarted() {
		stopPagerScroll();
		disableToolButtons();
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setVisibility(View.INVISIBLE);
	}

	protected void restartSearch() {
		if( !isFinishing() ) {
			// Clearing projectorInfo lets onProjectorFound accept the next projector, and
			// setSession(null) releases the old session first.
			projectorInfo = null;
			setSession(null);
			startSearch();
		}
	}

	public void openProjectorPage(String tabname) {
		String country = Locale.getDefault().getCountry();
		String url = buildDefaultUrl(country);
		fetchPage(tabname, url);
	}

	public void fetchPage(String tabname, String url) {
		new FetchPageTask(IEzVuMainActivity.this, tabname, url).executeOnExecutor(FetchPageTask.THREAD_POOL_EXECUTOR);
	}

	public String getProjectorId() {
		return projectorId;
	}

	public String getSourceVersion() {
		return sourceVersion;
	}

	@Override
	public void onActivityResult(int requestCode,
									int resultCode, Intent data) {
		// On return from TabActivity, access is released and the session is closed and dropped.
		// Because onPause already cleared projectorInfo, the following onResume starts a fresh
		// search.
		cancelAccessRequest();
		if( session != null ) {
			session.close();
			setSession(null);
		}
	}

	@Override
	public void onBackPressed() {
		if( session != null ) {
			// The session is disconnected before setSession releases it.
			session.disconnect();
		}
		setSession(null);
		cancelAccessRequest();
		super.onBackPressed();
	}

	protected String buildDefaultUrl(String country) {
		String url;

		// An empty country falls back to al=US, while the non-empty branch reads the default
		// locale's country again; for example "DE" on a phone gives ...al=DE&ac=<id>&tt=ph.
		if( country.length() > 0 ) {
			if( DeviceUtils.isTablet(this) ) {
				url = "http://www.device-portal.example/webdefault.php?&al=" + Locale.getDefault().getCountry() + "&ac=" + getProjectorId() + "&tt=tb";
			} else {
				url = "http://www.device-portal.example/webdefault.php?&al=" + Locale.getDefault().getCountry() + "&ac=" + getProjectorId() + "&tt=ph";
			}
		} else {
			if( DeviceUtils.isTablet(this) ) {
				url = "http://www.device-portal.example/webdefault.php?&al=US&ac=" + getProjectorId() + "&tt=tb";
			} else {
				url = "http://www.device-portal.example/webdefault.php?&al=US&ac=" + getProjectorId() + "&tt=ph";
			}
		}
		return url;
	}

	private void cancelAccessRequest() {
		if(accessRequest!=null ) {
			AccessManager.releaseAccess(accessRequest);
			accessRequest = null;
		}
	}

	public void showProgress() {
		progressView.setVisibility(View.VISIBLE);
		progressAnimation.start();
	}

	public void hideProgress() {
		// Hiding progress also cancels the delayed action posted by startSearch.
		cancelPendingAction();
		progressView.setVisibility(View.INVISIBLE);
		progressAnimation.stop();
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int id) {
		if( !updatingTabs ) {
			// The flag stops onPageSelected from syncing the palette back while this callback
			// moves the pager.
			updatingTabs = true;
			switch (id) {
			case R.id.miteNor:
				switchToPage(0);
				break;
			case R.id.dlna:
				switchToPage(1);
				break;
			case R.id.miracast:
				switchToPage(2);
				break;
			case R.id.settings:
				switchToPage(3);
				break;
			}
			updatingTabs = false;
			updateArrows();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.iez_vu_main);

		// The order of these adds sets page indices 0 to 3.
		ezDisplayFragment = new EzDisplayDashboardFragment();
		pages.add(ezDisplayFragment);
		dlnaFragment = new DlnaFragment();
		pages.add(dlnaFragment);

		miracastFragment = new MiracastFragment();
		pages.add(miracastFragment);

		settingsFragment = new SettingsFragment();
		pages.add(settingsFragment);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new MainPagerAdapter(IEzVuMainActivity.this, getFragmentManager()));

		pager.setOnPageChangeListener(IEzVuMainActivity.this);

		// Tablets are locked to landscape and phones to portrait.
		if( DeviceUtils.isTablet(this) ) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		toolPalette = (RadioGroup) findViewById(R.id.toolPalette);
		toolPalette.setOnCheckedChangeListener(IEzVuMainActivity.this);

		leftButton = findViewById(R.id.buttonLeft);
		leftButton.setOnClickListener(new LeftArrowClickListener(this));
		rightButton = findViewById(R.id.buttonRight);
		rightButton.setOnClickListener(new RightArrowClickListener(this));

		warningView = findViewById(R.id.warning_view);

		findViewById(R.id.connect_button).setOnClickListener(new ConnectClickListener(this));

		progressView = findViewById(R.id.progress_view);
		progressAnimation = (AnimationDrawable)findViewById(R.id.progressImage).getBackground();

		// Page 0 is current at start, so the left arrow starts hidden.
		updateArrows();
	}

	final Falcon.ProjectorInfo findConnectedProjector() {
		Falcon.ProjectorInfo connectedProjector = null;
		if( getSession()!=null ) {
			// find the connected projector
			InetAddress connectedAddr = getSession().getProjectorInfo().getAddress();
			Falcon falcon = Falcon.getInstance();
			ArrayList<Falcon.ProjectorInfo> list = falcon.getProjectorList();
			// Entries with status 0 are skipped, and the first entry whose address equals the
			// session's is returned; the result is null with no session or no match.
			if (list.size() > 0) {
				for (Falcon.ProjectorInfo pi : list) {
					if( pi.getStatus()==0 ) {
						continue;
					}
					if (pi.getAddress().equals(connectedAddr)) {
						connectedProjector = pi;
						break;
					}
				}
			}
		}
		return connectedProjector;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(session!=null) {
			session.disconnect();
		}
		setSession(null);
		cancelAccessRequest();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stopping the search and clearing projectorInfo makes onResume search again, and
		// unregisterReceiver pairs with the registrations in onResume.
		Falcon.getInstance().stopSearch();
		hideProgress();
		projectorInfo = null;
		cancelSearchTimeout();
		cancelPageChange();

		unregisterReceiver(wifiStateReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// One receiver listens for both Wi-Fi and Wi-Fi P2P connection changes.
		registerReceiver(wifiStateReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
		registerReceiver(wifiStateReceiver, new IntentFilter("android.net.wifi.p2p.CONNECTION_STATE_CHANGE"));
		if( projectorInfo == null ) {
			// Any leftover session is dropped and released before the new search starts.
			setSession(null);
			startSearch();
		}
		checkForUpdates();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The background is set on start and cleared with 0 in onStop, so the drawable is not held
		// while the activity is hidden.
		pager.setBackgroundResource(R.drawable.ez_cast);
	}


	@Override
	protected void onStop() {
		super.onStop();
		pager.setBackgroundResource(0);
	}
}
