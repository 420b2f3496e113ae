/*
 * Shows the preference screen from main_preferences and listens for changes to the
 * allow-notifications preference. When it changes, a progress dialog with a register or unregister
 * message is shown and handed to a C2DMRegistrationTask run with the new boolean value.
 */
package com.renravia.quantiamd;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class MainPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private static final String LOGKEY = Utilities.makeLogTag(MainPreferences.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.main_preferences);
		addOnChangeListener(R.string.allow_notifications);
	}

	/**
	 * Turns a string resource ID into the preference key; a key with no matching preference is
	 * ignored.
	 */
	private void addOnChangeListener(int key) {
		String actualKey = getString(key);
		Preference preference = getPreferenceManager().findPreference(actualKey);
		if (preference != null) {
			preference.setOnPreferenceChangeListener(this);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.i(LOGKEY, "Preference changed to " + newValue);
		// Matches only when this constant holds the same text as the string resource used to
		// attach the listener.
		if (preference.getKey().equals(C2DMReceiver.ALLOW_NOTIFICATIONS)) {
			boolean notificationDesired = ((Boolean)newValue).booleanValue();
			final ProgressDialog progressDialog;
			if (notificationDesired) {
				progressDialog = ProgressDialog.show(this, getResources().getText(R.string.notifications), getResources().getText(R.string.notifications_register_google));
			}
			else {
				progressDialog = ProgressDialog.show(this, getResources().getText(R.string.notifications), getResources().getText(R.string.notifications_unregister_google));	
			}
			new C2DMRegistrationTask(MainPreferences.this, progressDialog).execute((Boolean)newValue);
		}
		// Returning true lets the new value be saved whatever the registration task later does.
		return true;
	}


	@Override 
	public void onDestroy() {
		super.onDestroy();
	}
}
