/*
 * Shows a web page in a WebView and handles its navigation. The page is either a demo URL built
 * from a placeholder device record plus the current device info, or a URL passed in the launching
 * intent, which takes priority. A WebViewClient shows a progress dialog while each page loads and
 * dismisses it when loading ends. It sends mailto links to another app and hands links that
 * MitenorLinkHandler accepts to that handler. Back steps through the WebView history before
 * leaving, and the action bar's up button finishes the activity.
 */
package com.teltetix.iezvu.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.teltetix.mitenor.R;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.demo.DemoInfo;
import com.teltetix.iezvu.helper.WebUrlHelper;
import com.teltetix.iezvu.url.DemoUrlBuilder;

import app.scheme.MitenorLinkHandler;
import device.DeviceManager;

public class NotificationWebActivity extends Activity {

	private WebView webView;
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
	private View progressView;
	private AnimationDrawable progressAnimation;
	private DemoDeviceInfo demoDeviceInfo;
	private DemoUrlBuilder demoUrlBuilder;

	@Override
	public void onBackPressed() {
		// Back goes to the previous page in the WebView; the activity closes only when there is no
		// earlier page.
		if (webView.canGoBack()) {
			webView.goBack();
			return;
		}

		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demowebview);
		webView = (WebView) findViewById(R.id.webview);
		new Handler(getMainLooper());

		progressAnimation = ((AnimationDrawable) this
				.findViewById(R.id.progressImage).getBackground());
		progressView = this.findViewById(R.id.progress_view);
		WebSettings webSettings = webView.getSettings();
		// JavaScript and DOM storage are enabled so pages that rely on scripts and local storage
		// work inside the view.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideProgressDialog();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				showProgressDialog();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				Activity activity = (Activity) view.getContext();

				String scheme = uri.getScheme();
				if (scheme.toLowerCase().startsWith("mailto")) {
					// let "mailto:" be handled by other application
					activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					// Returning true tells the WebView the URL was consumed, so it does not try to
					// load the mailto link itself.
					return true;
				} else if (MitenorLinkHandler.canHandle(url)) {
					MitenorLinkHandler handler = new MitenorLinkHandler(url);
					// The handler's result decides whether the WebView still loads the link: true
					// stops the WebView from loading it, false lets it load.
					return handler.handle(NotificationWebActivity.this);
				}

				// Any other link falls through to the default behaviour, so the WebView loads it
				// in place.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		
		ActionBar actionBar = getActionBar();
		actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.action_bar_black_overlay));
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar_black_overlay));
		actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.action_bar_black_overlay));
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// This must run before the URL is built below, because it creates demoDeviceInfo and
		// demoUrlBuilder.
		initDemo();
		this.progressDialog = new ProgressDialog(this);
		// The dialog shows this bar as its entire content each time a page starts loading.
		this.progressBar = new ProgressBar(this);
		String url = WebUrlHelper.buildDemoUrl(this, this.demoDeviceInfo,
				this.demoUrlBuilder.buildQuery(DeviceManager.getInstance().getDeviceInfo()));
		
		Intent intent = getIntent();
		if (intent != null) {
			// A non-null string in this extra replaces the demo URL, so a notification can open a
			// specific page.
			String notificationUrl = intent.getStringExtra("actions.mitenor.notification.intent,data");
			if (notificationUrl != null) url = notificationUrl;
		}
		webView.loadUrl(url);
	}
	
	private void initDemo() {
		DemoInfo di = new DemoInfo();
		// The placeholder record has no id, only a fixed name and model.
		di.setId((String) null);
		di.setName("MiteNorDemo");
		di.setModel("Demo");

		this.demoDeviceInfo = new DemoDeviceInfo(di);
		this.demoUrlBuilder = new DemoUrlBuilder(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showProgressDialog() {
		if (this.progressDialog != null) {
			this.progressDialog.show();
			// The content view is set after show(), replacing the dialog's default layout with the
			// bare progress bar.
			this.progressDialog.setContentView(this.progressBar);
		}
	}

	private void hideProgressDialog() {
		if (this.progressDialog != null) {
			// Called on every page finish, pairing with the show() from onPageStarted.
			this.progressDialog.dismiss();
		}
	}
}
