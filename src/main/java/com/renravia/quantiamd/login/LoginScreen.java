/*
 * Signs a user in with email and password, or forwards to HomeBrowser when ConnectionSettings
 * already reports a login. A launch URI's user and password query parameters can prefill the
 * fields once. The login button starts a LOGIN LoginAttempt with this activity as listener and
 * shows a progress dialog that the listener callbacks fill and close. Success closes the screen;
 * failure shows a toast and leaves the form open for another try.
 */
package com.renravia.quantiamd.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renravia.EventConstants.Constants;
import com.renravia.analytics.GTMController;
import com.renravia.flavors.Flavors;
import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.HomeBrowser;
import com.renravia.quantiamd.R;

public class LoginScreen extends Activity implements View.OnClickListener, LoginAttempt.LoginAttemptListener {

	/**
	 * Menu item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private final static int EDIT_ID = 3;

	private Button loginButton;
	private TextView forgotPassword;
	private RelativeLayout goback;
	private ProgressDialog progressDialog;
	/**
	 * Launch URI kept from onCreate and cleared after the first prefill, so later onStart calls do
	 * not overwrite what the user typed.
	 */
	private Uri uri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		// Must run before onStart calls isLoggedIn.
		ConnectionSettings.initialize(this);

		// Keep the launch URI; it may carry credentials to prefill.
		if (getIntent() != null && getIntent().getData() != null) {
			uri = getIntent().getData();
		}
	}

	/**
	 * Views and listeners are bound on every start; the progress dialog is made on the first, so
	 * one still showing for a running attempt is kept.
	 */
	public void onStart() {
		super.onStart();

		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		forgotPassword = (TextView) findViewById(R.id.reset_now);
		forgotPassword.setOnClickListener(this);
		goback = (RelativeLayout) findViewById(R.id.rl_goback);
		goback.setOnClickListener(this);
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this, 0);
		}
		
		
		// An existing login skips the form entirely.
		if (ConnectionSettings.isLoggedIn()) {
			startActivity(new Intent(this, HomeBrowser.class));
			finish();
		} else if (uri != null) { //not logged in; prefill user and password from the launch URI
			final String user = uri.getQueryParameter("user");
			final String password = uri.getQueryParameter("password");
			uri = null;
			final EditText email = (EditText) findViewById(R.id.emailAddress);
			final EditText passwordField = (EditText) findViewById(R.id.password);
			if (user != null) {
				// Both values are trimmed, and a parameter that is absent leaves its field
				// unchanged.
				email.setText(user.trim());
			}
			if (password != null) {
				passwordField.setText(password.trim());
			}
		}
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/* OnClickListener method. */
	public void onClick(View v) {
		if (v == loginButton) {
			// Field values are read at click time. They are passed as user, then password, the
			// order LoginAttempt expects for LOGIN.
			EditText email = (EditText) findViewById(R.id.emailAddress);
			EditText password = (EditText) findViewById(R.id.password);
			InputMethodManager inpManager = (InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE);
			inpManager.hideSoftInputFromWindow(password.getWindowToken(), 0);
			progressDialog.setTitle(R.string.loggingIn);
			progressDialog.show();
			LoginAttempt loginAttempt = new LoginAttempt(getResources(), this, LoginAttempt.LoginAttemptAction.LOGIN);
			loginAttempt.execute(email.getText().toString(), password.getText()
					.toString());
		} else if (v == forgotPassword) {
			GTMController.pushEvent("event", Constants.RESET_CLICK);
			// Opens the server's /forgotPassword page in a browser over plain http and closes this
			// screen.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"
					+ DownloadManager.serverAddress() + "/forgotPassword"));
			startActivity(i);
			finish();
		}else if (v==goback){
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, EDIT_ID, Menu.NONE,
				getString(R.string.preferences));
		item.setIcon(android.R.drawable.ic_menu_manage);
		item.setAlphabeticShortcut('e');

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {		
		case EDIT_ID:
			Intent editPreferenceIntent = new Intent(this, EditPreferences.class);
			startActivity(editPreferenceIntent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Exceptions from the dialog or analytics are swallowed so the toast is still shown.
	 */
	public void attemptFailed(String failMessage) {
		try {
			progressDialog.cancel();
			GTMController.pushEvent("event", Constants.LOGIN_ERROR);
		} catch (Exception e) {}
		Toast.makeText(this, failMessage, Toast.LENGTH_LONG).show();
	}

	public void attemptSucceeded() {
		try {
			// Clears the RAM-disk cache and announces the login before closing. finish() runs even
			// if any of these steps throws.
			DownloadManager.cacheManager().clearRamDisk();
			Flavors.AnnounceLoginSuccess(this);
			progressDialog.cancel();
			GTMController.pushEvent("event", Constants.LOGIN_SUCCESS);
		} catch (Exception e) {}

		finish();
	}

	/**
	 * Receives the preparing, connecting and parsing messages published by LoginAttempt.
	 */
	public void updateLoginProgress(String progress) {
		progressDialog.setMessage(progress);
	}

}
