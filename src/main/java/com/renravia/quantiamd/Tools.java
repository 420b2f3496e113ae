/*
 * Settings screen that shows the app version, the server and upload addresses, the user id and the
 * cache size, with buttons to clear the cache and log out and a spinner for the dpi override.
 * onCreate prepares ConnectionSettings and calls DownloadManager.needed, which onDestroy pairs
 * with unneeded. onStart fills the views each time the screen becomes visible. Choosing a
 * different dpi entry clears the cache and stores the new position.
 */
package com.renravia.quantiamd;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.login.ConnectionSettings;

import java.text.NumberFormat;

public class Tools extends Activity implements AdapterView.OnItemSelectedListener
{
	private Spinner dpiSpinner;

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tools);
		// Has to run before onStart reads the user id and the dpi override.
		ConnectionSettings.initialize(this);
	    DownloadManager.needed(this);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		TextView version = (TextView) findViewById(R.id.version);
		version.setText(DownloadManager.applicationVersionName());
		
		TextView serverAddress = (TextView) findViewById(R.id.serverAddress);
		serverAddress.setText(DownloadManager.serverAddress());
		
		TextView postAddress = (TextView) findViewById(R.id.postAddress);
		postAddress.setText(DownloadManager.uploadServerAddress());
		
		TextView userId = (TextView) findViewById(R.id.userId); 
		userId.setText(ConnectionSettings.userId());
		
		dpiSpinner = (Spinner) findViewById(R.id.dpiSize);
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.dpi_sizes, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    dpiSpinner.setAdapter(adapter);
	    // The stored override is used as the spinner position. The listener is attached
	    // afterwards, so only later selection events reach onItemSelected.
	    dpiSpinner.setSelection(ConnectionSettings.getDpiOverride());
	    dpiSpinner.setOnItemSelectedListener(this);
		
		// display the cache information
		int totalCacheSize = DownloadManager.cacheManager().totalCacheSize();

		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(2); 
        nf.setMinimumFractionDigits(2);
        
		TextView cacheSize = (TextView) findViewById(R.id.cacheSize);
		
		// Converts bytes to MB with 1048576 = 1024 * 1024 and two fixed decimals, so 5242880 shows
		// as 5.00 MB in the device locale's format.
		cacheSize.setText(nf.format(totalCacheSize /  1048576.0f) + " MB");
		
		View clearCacheButton = findViewById(R.id.clearCache);
		clearCacheButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DownloadManager.resetCache();
				TextView cacheSize = (TextView) findViewById(R.id.cacheSize);
				cacheSize.setText("0 MB");
			}
		});
		
		View logOutButton = findViewById(R.id.logOut);
		logOutButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Logs out and closes this screen.
				ConnectionSettings.logout();
				finish();
			}
		});
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		DownloadManager.unneeded(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		// ArrayAdapter item ids equal their positions, so this compares the chosen position with
		// the stored one and re-selecting the saved entry leaves the cache alone.
		if(id != ConnectionSettings.getDpiOverride())
		{
			DownloadManager.resetCache();
			TextView cacheSize = (TextView) findViewById(R.id.cacheSize);
			cacheSize.setText("0 MB");
			// The new position is stored only after the cache has been cleared.
			ConnectionSettings.setDpiOverride(pos);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
