/*
 * Shows the preferences screen defined by the preferences XML resource, styled as a black list
 * without dividers, and forwards edits of the server address and upload server address to
 * DownloadManager as soon as the user changes them.
 */
package com.renravia.quantiamd.login;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.ListView;

import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.Utilities;

public class EditPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	private static final String LOGKEY = Utilities.makeLogTag(EditPreferences.class);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.preference_activity);
		ListView list = getListView();
		list.setBackgroundColor(Color.BLACK);
		list.setDividerHeight(0);
		list.setDivider(null);
		
		// now we want to add change listeners on our two server addresses
		addOnChangeListener(R.string.serverAddress);
		addOnChangeListener(R.string.uploadServerAddress);
	}
	
	/**
	 * Assumes the preference exists in the loaded XML; findPreference returning null would throw
	 * here.
	 */
	private void addOnChangeListener(int resource) {
		String key = getString(resource);
		Preference p = getPreferenceManager().findPreference(key);
		p.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		Log.i(LOGKEY, "Preference changed to " + newValue);
		
		if (preference.getKey().equals(getString(R.string.serverAddress))) {
			DownloadManager.setServerAddress(newValue.toString());
		}
		
		if (preference.getKey().equals(getString(R.string.uploadServerAddress))) {
			DownloadManager.setUploadServerAddress(newValue.toString());
		}
		
		// Returning true lets the preference framework save the new value.
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
