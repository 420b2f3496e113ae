/*
 * Tracks whether the device has network connectivity by registering a broadcast receiver for
 * connectivity changes and caching the latest state in a static flag. registerReceiver creates at
 * most one listener, and later calls are ignored while one exists, including their handler.
 * unregisterReceiver detaches the receiver and clears the singleton, so a later register builds a
 * new one. The flag keeps its last value after unregistering.
 */
package com.renravia.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/** Listens for network state changes. */
public class ConnectivityListener
{
	private static ConnectivityListener singletonListener = null;

	private static Context context;
	ConnectivityHandler connectivityHandler;

	/**
	 * Reads true until the first broadcast arrives.
	 */
	private static boolean networkAvailable = true;
	private static ConnectivityBroadcastReceiver myReceiver;

	public interface ConnectivityHandler
	{
		void handleConnectivityChange(boolean hasConnectivity);
	}

	public ConnectivityListener(Context c, ConnectivityHandler connectivityHandler)
	{
		myReceiver = new ConnectivityBroadcastReceiver();
		context = c;
		this.connectivityHandler = connectivityHandler;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(myReceiver, filter);
	}

	/**
	 * Synchronized so that two threads cannot both create a listener.
	 */
	public static synchronized void registerReceiver(Context c, ConnectivityHandler connectivityHandler)
	{
		if(singletonListener == null)
		{
			singletonListener = new ConnectivityListener(c, connectivityHandler);
		}
	}

	public static synchronized void unregisterReceiver()
	{
		if(singletonListener == null)
			return;
		context.unregisterReceiver(myReceiver);
		context = null;
		singletonListener = null;
	}
	
	/**
	 * The context argument is not read; the cached flag is returned.
	 */
	public static boolean IsNetworkAvailable(Context c)
	{
		return networkAvailable;
	}

	private class ConnectivityBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A broadcast without the extra counts as connected.
			networkAvailable = 
				!intent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if(connectivityHandler != null)
			{
				connectivityHandler.handleConnectivityChange(networkAvailable);
			}
		}
	}
}
