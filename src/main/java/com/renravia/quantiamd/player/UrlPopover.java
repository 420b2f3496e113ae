/*
 * Activity that shows the page named by its launching intent's data in a full-screen web view with
 * zoom controls. Pages whose URL contains ";ssl" also register for inactivity notices, and
 * inactivity closes the activity. Download manager use is claimed in onCreate and released in
 * onDestroy, and logout clears connection settings and returns to the welcome screen.
 */
package com.renravia.quantiamd.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.HomeWebView;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.Utilities;
import com.renravia.quantiamd.login.ConnectionSettings;
import com.renravia.quantiamd.login.RecentActivityTracker;
import com.renravia.quantiamd.login.WelcomeScreen;

/**
 * The UrlPopover exists to show very simple pages in a popover.
 */
public class UrlPopover extends Activity implements HomeWebView.HomeWebViewClient, RecentActivityTracker.InactivityListener {
	private HomeWebView homeWebView;

	private final static String LOGKEY = Utilities
			.makeLogTag(UrlPopover.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectionSettings.initialize(this);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.url_popover);

		DownloadManager.needed(this);

		homeWebView = (HomeWebView) findViewById(R.id.homeWebView);
		homeWebView.setHomeWebViewClient(this);
		homeWebView.getSettings().setSupportZoom(true);
		homeWebView.getSettings().setBuiltInZoomControls(true);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, so returning to the activity reloads the page; with no intent data
		// nothing is loaded.
		if (getIntent() != null && getIntent().getData() != null) {
			final String url = getIntent().getData().toString();
			Log.i(LOGKEY, "Loading popover: " + url);
			homeWebView.loadUrl(url);
			if (url.contains(";ssl")) {
				RecentActivityTracker.sharedTracker().addListener(this);
			}
		}
	}

	@Override
	public void onDestroy() {
		homeWebView.stopLoading();
		// Removal happens whether or not the listener was added in onStart.
		RecentActivityTracker.sharedTracker().removeListener(this);
		DownloadManager.unneeded(this);
		super.onDestroy();
	}

	public boolean softHide() {
		return false;
	}

	public void navigateToPage(String resource, boolean popToTop) {

	}

	/**
	 * Finishing after starting the welcome screen takes this popover off the back stack.
	 */
	public void logout() {
		ConnectionSettings.logout();
		Intent i = new Intent(this, WelcomeScreen.class);
		startActivity(i);
		finish();
	}

	public void hasBecomeInactive() {
		// Closes the popover when the tracker reports inactivity.
		finish();
	}

	public void hasProvenIdentitySinceBecomingInactive() {
	}
}
