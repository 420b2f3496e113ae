/*
 * Fetches a resource from the upload server over HTTPS, with extra headers from
 * ConnectionSettings, on the shared DownloadManager thread pool. It relays headers, data,
 * completion or error to one DownloadRequest. Attaching and detaching match RemoteDownload: the
 * first non-null request starts run, and removing it clears isActive so the guarded relays are
 * skipped. A 401, or a response code that cannot be read, is taken as invalid credentials: the
 * stored activity key is cleared and inactivity is recorded before the error is reported.
 */
package com.renravia.network;

import android.util.Log;

import com.renravia.quantiamd.Utilities;
import com.renravia.quantiamd.login.ConnectionSettings;
import com.renravia.quantiamd.login.RecentActivityTracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpStatus;

/**
 * Class that manages a secure download.
 */
public class SecureDownload implements Runnable, IDownload {

	private static final String LOGKEY = Utilities
			.makeLogTag(Download.class);
	
	private String resource;
	private int progress = 0;
	private int downloadLength = 0;
	private DownloadRequest downloadRequest;
	private boolean isActive = true;
	
	public SecureDownload(String theResource) {
		resource = theResource;
	}

	@Override
	public void removeDownloadRequest(DownloadRequest request) {
		synchronized (this) {
			if (downloadRequest == request) {
				isActive = false;
			}
		}
	}

	@Override
	public void setNeededPercent(float neededPercent) {
	}

	@Override
	public Data getData(int offset, int maxSize) {
		return null;
	}

	
	@Override
	public boolean allowThreadReader() {
		return false;
	}
	
	@Override
	public boolean addDownloadRequest(DownloadRequest request) {
		boolean success = false;
		synchronized (this) {
			if (downloadRequest == null && request != null) {
				downloadRequest = request;

				Log.i(LOGKEY, "Pre-starting secure download: " + resource);
				DownloadManager.threadPool().execute(this);
				success = true;
			}
		}
		return success;
	}
	

	@Override
	public int getDownloadProgress() {
		return progress;
	}

	@Override
	public void run() {
		try {	
			// resource is appended directly after the server address, so it must carry its own
			// leading slash.
			URL u = new URL("https://" + DownloadManager.uploadServerAddress() + resource);
			HttpsURLConnection connection = (HttpsURLConnection) u.openConnection();
			// Headers are added before connect, while the connection can still be configured.
			ConnectionSettings.addHeadersToSecurePlusRequest(connection);
			connection.setDoInput(true);
			connection.connect();
			// Starting at 401 means a failure to read the code falls into the credentials branch
			// instead of the outer catch.
			int responseCode = HttpStatus.SC_UNAUTHORIZED;
			
			try {
				responseCode = connection.getResponseCode();
			} catch (IOException e) {
				// Swallow this, it is treated as unauthorized below
			}
			
			if (responseCode != HttpStatus.SC_UNAUTHORIZED) {
				InputStream is = connection.getInputStream();
				downloadLength = connection.getContentLength();
				progress = 0;
				String resolvedKey = connection.getHeaderField("ResolvedKey"); 
				boolean isGzip = false;
				String contentEncoding = connection.getHeaderField("Content-Encoding");
				if (contentEncoding != null && contentEncoding.contains("gzip")) {
					isGzip = true;
				}
				
				// The default is 1 second; only a header that is exactly "max-age=" followed by a
				// number overrides it.
				long cacheLengthSeconds = 1;
				String cacheControl = connection.getHeaderField("Cache-Control");
				if (cacheControl != null && cacheControl.startsWith("max-age=")) {
					try {
						cacheLengthSeconds = Long.parseLong(cacheControl.substring("max-age=".length()));
					} catch (NumberFormatException n) {
					}
				}
				if(isGzip) {
					is = new GZIPInputStream(is);
				}
				if(downloadLength >= 0) {
					if(isActive) {
						downloadRequest.receivedHeaders(connection.getContentType(), downloadLength, resolvedKey, cacheLengthSeconds);
					}
					// Each Data here wraps the reused 2048-byte buffer; progress is the starting
					// offset of the chunk passed on.
					byte data[] = new byte[2048];
					int count;
					// If we have the content length then stream the data to clients
					while ((count = is.read(data)) >= 0) {
						synchronized(this) {
							if(isActive) {
								downloadRequest.handleNewData(new Data(data, 0, count), progress, true);
							}
						}
						progress+= count;
					}
					synchronized(this) {
						if(isActive) {
							downloadRequest.finished();
						}
					}
				} else {
					// If we didn't get the content length then we need
					// to download into memory first
					ArrayList<Data> dataObjects = new ArrayList<Data>();
					// Buffering the whole body lets receivedHeaders report the true decoded length
					// before any data is sent.
					downloadLength = 0;
					byte data[] = new byte[2048];
					int count;
					while ((count = is.read(data)) >= 0) {
						byte bytes[] = new byte[count];
						System.arraycopy(data, 0, bytes, 0, count); // Only store what was set in the buffer
						dataObjects.add(new Data(bytes, 0, count));
						downloadLength += count;
					}
					synchronized(this) {
						if(isActive) {
							downloadRequest.receivedHeaders(connection.getContentType(), downloadLength, resolvedKey, cacheLengthSeconds);
						}
					}
					for(Data d: dataObjects) {
						synchronized(this) {
							if(isActive) {
								downloadRequest.handleNewData(d, progress, true);
							}
						}
						progress += d.length();
					}
					synchronized(this) {
						if(isActive) {
							downloadRequest.finished();
						}
					}
				}
			} else {
				ConnectionSettings.setActivityKey(null, new Date(0));
				RecentActivityTracker.sharedTracker().markDefiniteInactivity();
				// This error is passed on without checking isActive.
				downloadRequest.error(new Exception("Invalid Credentials"));
			}
		} catch (MalformedURLException e) {
			// A malformed URL built from the server address and resource is reported the same way
			// as an I/O failure.
			synchronized (this) {
				if(isActive) {
					downloadRequest.error(e);
				}
			}
			e.printStackTrace();
		} catch (IOException e) {
			synchronized (this) {
				if(isActive) {
					downloadRequest.error(e);
				}
			}
			e.printStackTrace();
		}
	}
}
