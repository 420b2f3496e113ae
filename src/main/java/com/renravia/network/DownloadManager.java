/*
 * Static coordinator that fetches and caches app resources and sends posts to the upload server.
 * Callers register with needed and unregister with unneeded. The first registration builds the
 * cache, the uploader, a connectivity listener, a shared HTTP client and a local server, and the
 * last one tears them down. getDownload hands out one Download per resource while it is active,
 * and downloads beyond two are marked queued and promoted as others finish. A separate
 * neededResources list drives background prefetching, with earlier entries ranked as more needed,
 * and refills and posts run on a shared two-thread pool.
 */
package com.renravia.network;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renravia.quantiamd.AudioMessageManager;
import com.renravia.quantiamd.QArrayList;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.Utilities;
import com.renravia.quantiamd.login.ConnectionSettings;
import com.renravia.quantiamd.player.BookmarkManager;

import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class DownloadManager {
	
    private static final String LOGKEY = Utilities.makeLogTag(DownloadManager.class);
    
    private static CacheManager cacheManager;
    private static UploadManager uploadManager;
    
	private static FakeServer fakeServer;
 
	/**
	 * 52,428,800 bytes (50 MiB); clearOldItemsFromCacheIfNecessary trims the cache once its total
	 * passes this.
	 */
	private static final int MAX_CACHE_SIZE = 1024 * 1024 * 50;
	
    /**
     * Also the size of downloadThreadPool, so posts and background refills share these two
     * threads.
     */
    private static final int PREFERRED_NUMBER_OF_DOWNLOADS = 2;
    /**
     * adjustQueuedDownloads keeps promoting queued downloads until this many are non-queued.
     */
    private static final int PREFERRED_NUMBER_OF_QUEUED_ITEMS = PREFERRED_NUMBER_OF_DOWNLOADS;
    
    // Simple download failure memory logic
    // Once we fail getting a resource, we don't try downloading it again in the background unless
    // the resource is explicitly requested again
    private static final QArrayList<String> failedDownloads = new QArrayList<String>();
    
    private static String serverAddress = "";
    private static String uploadServerAddress = "";
    private static String applicationVersionName = "";
    
    /**
     * Set by markFailedOnRefetch and cleared by markHasReceivedValidResponse; nothing else in this
     * class reads it.
     */
    private static boolean hasFailedOnRefetch;

    /**
     * Replaced in startup with a string built from the app version name, the Android release and
     * ConnectionSettings.deviceType(); stays at this value if the package lookup fails.
     */
    public static String USER_AGENT = "android/0.1";
    
    /**
     * Downloads tracked by getDownload and fillBackgroundDownloads; compound updates synchronize
     * on this list.
     */
    private static final ArrayList<Download> activeDownloads = new ArrayList<Download>();
    /**
     * Resources to prefetch in the background, in priority order: a lower index means more needed
     * (see getPriorityOfBackgroundDownload).
     */
    private static final QArrayList<String> neededResources = new QArrayList<String>();
    
    private static final ExecutorService downloadThreadPool = Executors.newFixedThreadPool(PREFERRED_NUMBER_OF_DOWNLOADS);
    
    /**
     * Set by shutdown and cleared by startup; while set, getDownload returns null for local
     * resources and fillBackgroundDownloads does nothing.
     */
    private static boolean isShuttingDown;
    
    /**
     * Lets getLoadedPercent never report less than it did last time until resetLoadedPercent is
     * called.
     */
    private static float lastReturnedLoadedPercent;
	
	/**
	 * Registered users of the manager; the set's size acts as a reference count for startup and
	 * shutdown.
	 */
	private static final Set<Context> contexts = new HashSet<Context>();
    
    // for http client
	private static HashMap<Integer, HttpClient> httpClients = new HashMap<Integer, HttpClient>();

    /**
     * Builds a client with a 5-second connect timeout and the given read timeout, with plain
     * sockets on port 80 and EasySSLSocketFactory on 443. The thread-safe connection manager lets
     * pool threads share one client.
     */
    private static HttpClient createHttpClient(int readTimeout) {
		        BasicHttpParams params = new BasicHttpParams();
		        int connTimeout = 5000;
		        HttpConnectionParams.setConnectionTimeout(params, connTimeout);
		        HttpConnectionParams.setSoTimeout(params, readTimeout);
		        HttpConnectionParams.setStaleCheckingEnabled(params, false);
		
		        SchemeRegistry schemeRegistry = new SchemeRegistry();
		        schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));
		        schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
		        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		
		        HttpClient httpClient = new DefaultHttpClient(cm, params);
		        ((DefaultHttpClient)httpClient).setCookieStore(null);
		        ((DefaultHttpClient)httpClient).setCookieSpecs(null);
		        
		        return httpClient;
    }

    /**
     * Creates the per-session managers and the 10-second client, and registers a connectivity
     * receiver that calls nudge whenever connectivity returns, so queued posts are retried.
     */
    private static void startup(Context context) {
    	
		Log.i(LOGKEY, "Starting up download manager...");
		
		isShuttingDown = false;
		
		cacheManager = new CacheManager(context);
        uploadManager = new UploadManager(context);
        ConnectivityListener.registerReceiver(context.getApplicationContext(), new ConnectivityListener.ConnectivityHandler() {
			public void handleConnectivityChange(boolean hasConnectivity) {
				if (hasConnectivity) nudge();
			}
		});
        
        HttpClient httpClient = createHttpClient(10000);
        // Storing this client under 10000 makes httpClient() return the same instance that
        // fakeServer was built with.
        httpClients.put(10000,	httpClient);
        fakeServer = new FakeServer(httpClient);

		Log.i(LOGKEY, "Total cache size: " + cacheManager.totalCacheSize());
		
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo ("com.renravia.quantiamd", 0);
			
			applicationVersionName = pi.versionName;
			
			if (applicationVersionName.equals("1.0")) applicationVersionName = "1.2.3.4";
			
			// If the package is not found, the exception is only printed and
			// applicationVersionName and USER_AGENT keep their previous values.
			USER_AGENT = "android/" + applicationVersionName + "/quantiamd/" + Build.VERSION.RELEASE + " " + ConnectionSettings.deviceType();
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
    
    }
    
    public static void setServerAddress(String newServerAddress) {
    	// Throws NullPointerException on null; loadFromPreferences supplies "" as the default, so
    	// a missing preference stores an empty address.
    	serverAddress = newServerAddress.trim();
    }
    
    public static String serverAddress() {
    	return serverAddress;
    }

    public static void setUploadServerAddress(String newServerAddress) {
    	uploadServerAddress = newServerAddress.trim();

    	Log.i(LOGKEY, "Setting server address: " + uploadServerAddress);
    	
		try {
			BasicHttpParams params  = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 5000);
		      HttpConnectionParams.setSoTimeout(params, 10000);
		      HttpConnectionParams.setStaleCheckingEnabled(params, true);
			
	        SSLContext sslContext = SSLContext.getInstance("TLS");
	        // Passing nulls makes the context use the platform's default key managers, trust
	        // managers and random source.
	        sslContext.init(null, null, null);
	        
	        if (uploadServerAddress.contains("vendor.example") || uploadServerAddress.contains("vendortest.example") || uploadServerAddress.contains("10.133.") || uploadServerAddress.contains("192.168.")) {
	        	// These servers get a TLS socket factory that checks certificates against the trust store
	        	HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	        }
	    }
	    catch (KeyManagementException e) {
	        // Failures only print a stack trace; the upload address has already been stored above
	        // either way.
	        e.printStackTrace();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }

    }
    
    public static String uploadServerAddress() {
    	return uploadServerAddress;
    }

    public static String applicationVersionName() {
    	return applicationVersionName;
    }
    
    /**
     * A "fake" hostname verifier. This TURNS OFF checking on the certificate.
     */
    private static class FakeHostnameVerifier implements HostnameVerifier {
        public boolean verify(String hostname, SSLSession session) {
        	
    		Log.i(LOGKEY, "Verifying hostname: " + hostname);
    		
            return true;
        }
    }

    /**
     * A "fake" trust manager. This TURNS OFF checking on the certificate.
     */
    private static class FakeTrustManager implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
        public X509Certificate[] getAcceptedIssuers() { return null; }
    }
    
	/**
	 * Only a context's first registration counts. When it is also the first in the set, the
	 * manager starts, reads both server addresses from default preferences and triggers a post
	 * attempt, in that order because postToServer needs the uploadManager that startup creates.
	 */
	public static synchronized void needed(Context context) {
		if (!contexts.contains(context)) {
			contexts.add(context);
			
			if (contexts.size() == 1) {
				Log.i(LOGKEY, "STARTING DOWNLOAD MANAGER");
				
				startup(context);
			
				loadFromPreferences(context);
				
				uploadManager.postToServer();
			}
		}
	}
	
	/**
	 * When the last context leaves, shutdown runs; downloads still in flight delay the final close
	 * until they are removed.
	 */
	public static synchronized void unneeded(Context context) {
		contexts.remove(context);
		
		if (contexts.size() == 0) {
			Log.i(LOGKEY, "SHUTTING DOWN DOWNLOAD MANAGER");
			
			shutdown();
		}
	}
    
	public static void nudge() {
		uploadManager.postToServer();
	}
	
	public static String localAddress = "127.0.0.1";
	
	/**
	 * Returns port 8081 when no context is registered; otherwise it uses the port fakeServer
	 * reports.
	 */
	public static String localServerAddress() {
		if (contexts.size() == 0) {
			return "http://" + localAddress + ":8081";
		}
		else {
			return "http://" + localAddress + ":" + fakeServer.listenPort();
		}
	}
	
	public static Executor threadPool() {
		return downloadThreadPool;
	}
	
	public static CacheManager cacheManager() {
		
		return cacheManager;
	}
	
	public static HttpClient httpClient() {
		return httpClient(10000);
	}
	
	/**
	 * Clients are cached per read timeout, so for example httpClient(30000) builds one client on
	 * first use and returns that same client afterwards.
	 */
	public static HttpClient httpClient(int readTimeout) {
		HttpClient result = httpClients.get(readTimeout);
		
		if (result == null) {
			result = createHttpClient(readTimeout);
			
			httpClients.put(readTimeout, result);
		}
		
		return result;
	}
	
	public static void markFailedOnRefetch() {
		hasFailedOnRefetch = true;
	}
	
	public static boolean hasFailedOnRefetch() {
		return hasFailedOnRefetch;
	}
	
	public static void markHasReceivedValidResponse() {
		hasFailedOnRefetch = false;
	}

	public static void markHasReceivedErrorResponse() {
		
	}
	
	public static void setAsFailedDownload(String resource) {
		failedDownloads.add(resource);
	}
	
	/**
	 * Resources containing ";ssl" get a SecureDownload and ones starting with "http" get a
	 * RemoteDownload; neither is tracked. A local resource reuses the active Download for the same
	 * name, gets an untracked Download when fully cached, or else becomes a new tracked Download.
	 */
	public static IDownload getDownload(String resource, boolean disregardCache) {
		if (!Utilities.isValidResource(resource)) return null;
		
		if (resource.contains(";ssl")) {
			return new SecureDownload(resource);
		}
		
		if (resource.startsWith("http")) return new RemoteDownload(resource);

		Download result = null;
		
		if (!isShuttingDown) {
		
		synchronized (activeDownloads) {
			if (activeDownloads.size() > 0) {
				for (Download d: activeDownloads) {
					if (d.resource().equals(resource)) {
						return d;
					}
				}
			}
		
			// Short-circuit downloads for cached items
			if (!disregardCache && hasCompleteCache(resource)) {
				return new Download(resource);
			}
		
			result = new Download(resource);
			activeDownloads.add(result);
		}
		
		// For example, with two tracked downloads a new request makes the size 3, so the least
		// needed idle background download loses its needed flag and the new one is marked queued.
		if (activeDownloads.size() > PREFERRED_NUMBER_OF_DOWNLOADS) {
			stopLeastNecessaryBackgroundDownload();
		}
		
		if (activeDownloads.size() > PREFERRED_NUMBER_OF_DOWNLOADS) result.setIsQueuedDownload(true);
	}    
		
		return result;
		
	}
	
	/**
	 * Removal happens on the caller's thread, but the refill runs on the pool so the caller does
	 * not do prefetch work.
	 */
	public static void downloadHasFinished(final Download download) {
		
		actuallyRemoveDownload(download);
		
		threadPool().execute(new Runnable() {
			@Override
			public void run() {
   				fillBackgroundDownloads();
			}
		});
	}
	
	public static boolean hasCompleteCache(String resource) {
		CacheResponse response = cacheManager.checkCacheStatus(resource);
		return (response != null && response.isLoaded());
	}
	
	public static void resetLoadedPercent() {
		lastReturnedLoadedPercent = 0.0f;
	}
	
	/**
	 * Non-queued downloads with active requests are summed, each capped at 30000 bytes. For
	 * example, 5000 of 10000 plus 30000 of 60000 (counted as 15000 of 30000) gives 20000/40000 =
	 * 0.5, and one queued download scales this by 2/3 to about 0.333.
	 */
	public static float getLoadedPercent() {
		int bytesNeeded = 0;
		int bytesReceived = 0;
		int numberOfQueuedDownloads = 0;
		
		synchronized(activeDownloads) {
			for (Download d: activeDownloads) {
				// Downloads with no active requests are ignored entirely, even when queued.
				if (d.numberOfActiveDownloadRequests() <= 0) continue;
				if (d.isQueuedDownload()) {
					numberOfQueuedDownloads++;
					continue;
				}
				
				int downloadLength = d.estimatedContentLength();
				int downloadLoaded = d.estimatedContentLoaded();
				
				if (downloadLength < 30000) {
					bytesNeeded += downloadLength;
					bytesReceived += downloadLoaded;
				}
				else {
					// Normalize to 30000 bytes
					bytesNeeded += 30000;
					// Compound assignment casts the float back to int, so the scaled share is
					// truncated.
					bytesReceived += ((float)downloadLoaded / (float)downloadLength) * 30000.0f;
				}
				
			}
		}
		
		float result = 0.0f;
		if (bytesNeeded != 0) {
			result = (float)bytesReceived / (float)bytesNeeded;
			
			if (numberOfQueuedDownloads > 0) result *= 2.0f / (numberOfQueuedDownloads + 2.0f);
			
			// Capped at 0.99 so progress never reads as complete while downloads are still being
			// counted.
			if (result > 0.99) result = 0.99f;
			if (result < 0) result = 0;
		}
		
		// With nothing counted the result is 0, which this line raises to the last returned value.
		if (result < lastReturnedLoadedPercent) result = lastReturnedLoadedPercent;
		
		lastReturnedLoadedPercent = result;
		return result;
		
	}
	
	public static void clearNeededResources() {
		synchronized (neededResources) {
			neededResources.clear();
			
			if (activeDownloads.size() > 0) {				
				for (Download d: activeDownloads.toArray(new Download[activeDownloads.size()])) {
					if (d.isNeededResource()) d.setIsNeededResource(false);
				}
			}
		}
	}
	
	/**
	 * Keeps only valid resources, then re-tags every tracked download by membership. A refill
	 * starts only when something is already tracked; otherwise prefetching waits until a download
	 * finishes.
	 */
	public static void setNeededResources(ArrayList<String> resources) {
		synchronized (neededResources) {
			neededResources.clear();
			
			for (String r: resources) {
				if (Utilities.isValidResource(r)) {
					neededResources.add(r);
				}
			}
			
			if (activeDownloads.size() > 0) {
				for (Download d: activeDownloads.toArray(new Download[activeDownloads.size()])) {
					if (neededResources.contains(d.resource())) {
						d.setIsNeededResource(true);
					}
					else {
						d.setIsNeededResource(false);
					}
				}
				
				fillBackgroundDownloads();
			}			
		}
	}
	
	private static void loadFromPreferences(Context context) {
		setServerAddress(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.serverAddress), ""));
		setUploadServerAddress(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.uploadServerAddress), ""));		
	}
	
	/**
	 * Deletes 10% more than the excess: a 60,000,000-byte cache is 7,571,200 over the limit, so
	 * 8,328,320 of the oldest bytes are removed.
	 */
	public static void clearOldItemsFromCacheIfNecessary() {
		
		int totalCacheSize = cacheManager.totalCacheSize();
		if (totalCacheSize > MAX_CACHE_SIZE) {
			Log.i(LOGKEY, "Clearing cache: " + totalCacheSize);
			
			cacheManager.deleteOldestBytes((int)((totalCacheSize - MAX_CACHE_SIZE) * 1.1));
			
			totalCacheSize = cacheManager.totalCacheSize();
			
			Log.i(LOGKEY, "New cache size: " + totalCacheSize);
		}

	}
	
	/**
	 * UTF-8 is a charset every Java platform must support, so the catch exists only because
	 * getBytes declares the exception.
	 */
	public static void post(final String url, final String body, final boolean secure) {
		threadPool().execute(new Runnable() {
			public void run() {
				try {
					if (!secure) {
						uploadManager.post(url, body.getBytes("UTF-8"));
					}
					else {
						uploadManager.postSecure(url, body.getBytes("UTF-8"));
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void longPost(final LongPostParams lpp) {
		threadPool().execute(new Runnable() {
			public void run() {
				UploadManager.longPost(lpp);
			}
		});
	}
	
	public static void post(final String url, final byte[] body, final boolean secure) {
		threadPool().execute(new Runnable() {
			public void run() {
				if (!secure) {
					uploadManager.post(url, body);
				}
				else {
					uploadManager.postSecure(url, body);
				}
			}
		});
	}
	
	public static void resetCache() {
		cacheManager.clearCache();
	}
	
	/**
	 * Clears pending uploads, bookmarks, audio messages and the cache; uploadManager and
	 * cacheManager exist only after needed has started the manager.
	 */
	public static void reset(Activity activity) {
		
		uploadManager.reset();
		
		BookmarkManager.reset(activity);
		
		AudioMessageManager.reset(activity);
		
		cacheManager.clearCache();
	}

	/**
	 * Each tracked download is told to shut down, iterating over a copy so the list can change
	 * meanwhile. If none remain, close runs now; otherwise actuallyRemoveDownload calls it when
	 * the last one is removed.
	 */
	private static synchronized void shutdown() {

		isShuttingDown = true;
		
		fakeServer.stopServer();
		
		// Clear all of the things we want
		neededResources.clear();
		
		if (activeDownloads.size() > 0) {			
			for (Download d: activeDownloads.toArray(new Download[activeDownloads.size()])) {
				d.shutdown();
			}			
		}
		
		if (activeDownloads.size() == 0) {
			Log.i(LOGKEY, "No downloads to let die");
			close();
		}
		
	}

	/**
	 * Final teardown: clears needed flags, empties the tracked list, then closes the uploader, the
	 * connectivity receiver, the cache and the local server.
	 */
	private static void close() {
		
		// Clear all of the things we want
		clearNeededResources();
		
		synchronized (activeDownloads) {
			activeDownloads.clear();
			
			uploadManager.close();
			ConnectivityListener.unregisterReceiver();
			
			cacheManager.close();
			
			fakeServer.stopServer();
        }
		
	}
	
	/**
	 * Also completes a deferred shutdown; otherwise it rebalances which downloads are queued.
	 */
	private static void actuallyRemoveDownload(final Download download) {
		synchronized (activeDownloads) {
			activeDownloads.remove(download);
		}
		
		if (isShuttingDown && activeDownloads.size() == 0) {
			close();
		}
		else {
			adjustQueuedDownloads();
		}
	}
		
	/**
	 * Among idle downloads flagged as needed, it picks the one ranked least needed (highest index,
	 * or absent from the list) and clears its flag. highestPriority stays -1 only when no
	 * candidate exists.
	 */
	private static void stopLeastNecessaryBackgroundDownload() {
		int highestPriority = -1;
		Download highestPriorityBackgroundDownload = null;
		
		synchronized (activeDownloads) {
			for (Download d: activeDownloads) {
					if (!d.isNeededResource()) continue;
					if (d.numberOfActiveDownloadRequests() != 0) continue;
					
					int priority = getPriorityOfBackgroundDownload(d.resource());
					if (priority > highestPriority) {
						highestPriority = priority;
						highestPriorityBackgroundDownload = d;
					}
				}
			}
		
		
		if (highestPriority >= 0) {
			highestPriorityBackgroundDownload.setIsNeededResource(false);
		}
	}
	
    /**
     * When more than two downloads are tracked, queued ones with no active requests are first
     * un-queued. Then, while fewer than two are non-queued, it promotes one queued download per
     * pass, preferring a needed resource and otherwise one active more than 250 ms longer than the
     * current pick. Each pass lowers the queued count, so the loop ends.
     */
    private static void adjustQueuedDownloads() {
    	synchronized(activeDownloads) {
			if (activeDownloads.size() > PREFERRED_NUMBER_OF_DOWNLOADS) {
		    	for (int i = 0; i < activeDownloads.size(); i++) {
		    		Download d = activeDownloads.get(i);
		    		
		    		if (d.isQueuedDownload() && d.numberOfActiveDownloadRequests() == 0) d.setIsQueuedDownload(false);
		    		}
		    	}
    	
		boolean changed = true;
		
		while (changed) {
			changed = false;
			
    		int numberOfNonQueuedDownloads = 0;
    		
    		int i;
    		
    		for (i = 0; i < activeDownloads.size(); i++) {
    			Download d = activeDownloads.get(i);
    			
    			if (!d.isQueuedDownload()) numberOfNonQueuedDownloads++;
    			}
    		
    		if (numberOfNonQueuedDownloads < PREFERRED_NUMBER_OF_QUEUED_ITEMS) {
    			Download bestDownload = null;
    			for (i = 0; i < activeDownloads.size(); i++) {
        			Download d = activeDownloads.get(i);
        			
        			if (d.isQueuedDownload()) {
        				
        				final long acceptibleInactive = 250;
        				
        				if (null == bestDownload || d.getTimeActive() > bestDownload.getTimeActive() + acceptibleInactive) bestDownload = d;
        				
        				if (d.isNeededResource()) {
        					bestDownload = d;
        					break;
        				}
        			}
        			
        			}

    			if (bestDownload != null) {
    				bestDownload.setIsQueuedDownload(false);
    				changed = true;
    			}
    		}
    }
    	}
    }
	
	public static boolean isPostInQueue(String resource) {
		return uploadManager.isPostInQueue(resource);
	}
	
	/**
	 * Walks neededResources in order, skipping invalid, already tracked, fully cached or
	 * previously failed entries, and starts at most one download per call. With fewer than two
	 * tracked it just adds one. Otherwise it replaces an idle background download ranked later
	 * than the current entry.
	 */
	private static void fillBackgroundDownloads() {
		if (isShuttingDown) return;
		
        // Lock order here is neededResources then activeDownloads, the same order
        // setNeededResources uses when it calls this method.
        synchronized (DownloadManager.neededResources) {
        	synchronized(activeDownloads) {
    	    	outer:
    	    	for (int i=0; i < DownloadManager.neededResources.size(); i++) {
    	    		String neededResource = DownloadManager.neededResources.get(i);
    	    		
    	    		if (!Utilities.isValidResource(neededResource)) continue;
    	    		if (checkIfDownload(neededResource)) continue;
    	    		if (hasCompleteCache(neededResource)) continue;
    	    		if (failedDownloads.contains(neededResource)) continue;
    	    		
    	    		if (activeDownloads.size() < PREFERRED_NUMBER_OF_DOWNLOADS) {
    	    			Download newDownload = new Download(neededResource);
    					activeDownloads.add(newDownload);
    	    			newDownload.setIsNeededResource(true);
    	    			break;
    	    		}
    	    		else {
    	    			// Replace a lower-priority idle background download, if any
    	    			for (int j=0; j < activeDownloads.size(); j++) {
    	    				Download download = activeDownloads.get(j);
    	    				
    	    				if (download.numberOfActiveDownloadRequests() == 0 && download.isNeededResource()) {
    	    					int priority = getPriorityOfBackgroundDownload(download.resource());
    	    					
    	    					// For example, with needed list [A, B, C] and C idle in the
    	    					// background, A at index 0 displaces C (priority 2), which is
    	    					// unflagged but stays tracked.
    	    					if (priority > i) {
    	    						Download newDownload = new Download(neededResource);
    	    						activeDownloads.add(newDownload);
    	    						newDownload.setIsNeededResource(true);
    	    						download.setIsNeededResource(false);
    	    						break outer;
    	    					}
    	    				}
    	    			}
    	    		}
    	    	}
    	    }
        }
    }

	/**
	 * Returns the index in neededResources, or Integer.MAX_VALUE when absent, so unlisted
	 * resources rank as least needed.
	 */
	private static int getPriorityOfBackgroundDownload(String resource) {
		int idx = neededResources.indexOf(resource);
		
		if (idx < 0) idx = Integer.MAX_VALUE;
		
		return idx;
	}

    /**
     * Linear scan by resource name; the caller in fillBackgroundDownloads already holds the
     * activeDownloads lock.
     */
    private static boolean checkIfDownload(String resource) {
    	boolean result = false;
    	
    	for (Download d: activeDownloads) {
    		if (d.resource().equals(resource)) {
    			result = true;
    			break;
    		}
    	}
    	
    	return result;
    }

}
