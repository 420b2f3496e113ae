/*
 * Downloads one URL on the shared DownloadManager thread pool and relays headers, body data,
 * completion or error to a single DownloadRequest. addDownloadRequest accepts only the first
 * non-null request and queues run. removeDownloadRequest clears isActive, and each relay in run is
 * preceded by an isActive check. Data is only pushed, never pulled: getData returns null and
 * allowThreadReader is false.
 */
package com.renravia.network;

import android.util.Log;

import com.renravia.quantiamd.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpStatus;

/**
 * Class representing a remote download.
 */
public class RemoteDownload implements Runnable, IDownload {

	private static final String LOGKEY = Utilities
			.makeLogTag(RemoteDownload.class);

	private String remoteUrl;
	private int progress = 0;
	private int downloadLength = 0;
	private DownloadRequest downloadRequest;
	private boolean isActive = true;

	public RemoteDownload(String url) {
		remoteUrl = url;
	}

	@Override
	public void removeDownloadRequest(DownloadRequest request) {
		synchronized (this) {
			// Only the attached request can deactivate the download; the thread keeps reading, but
			// later callbacks are skipped.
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
			// A second request, or a null one, is refused, so run is queued at most once per
			// instance.
			if (downloadRequest == null && request != null) {
				downloadRequest = request;

				Log.i(LOGKEY, "Pre-starting secure download: " + remoteUrl);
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

	private HttpURLConnection getConnection() throws IOException {
		return getRemoteConnection(remoteUrl);
	}

	private HttpURLConnection getRemoteConnection(String theUrl)
			throws IOException {
		URL u = new URL(theUrl);
		HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		connection.setDoInput(true);
		connection.connect();
		return connection;
	}

	private HttpURLConnection getConnectionForOtherProtocol() throws IOException 	{
		String url = remoteUrl;
		if(url.regionMatches(true, 0, "https:", 0, "https:".length()))
		{
			throw new IOException("Redirect from HTTPS URL not followed: " + remoteUrl);
		} else {
			url = url.replaceFirst("http:", "https:");
		}
		return getRemoteConnection(url);
	}
	
	@Override
	public void run() {
		try {
			HttpURLConnection connection = getConnection();
			InputStream is = connection.getInputStream();
			int responseCode = connection.getResponseCode();
			
			// On a 302 redirect, retry a plain HTTP request over HTTPS
			if (responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				// The first response is released before the retry opens a fresh connection.
				is.close();
				connection.disconnect();
				
				connection = getConnectionForOtherProtocol();
				is = connection.getInputStream();
			}
						
			// getContentLength gives -1 when the length is unknown, which selects the buffering
			// branch below.
			downloadLength = connection.getContentLength();
			progress = 0;
			String resolvedKey = connection.getHeaderField("ResolvedKey");
			boolean isGzip = false;
			String contentEncoding = connection.getHeaderField("Content-Encoding");
			if (contentEncoding != null && contentEncoding.contains("gzip")) {
				isGzip = true;
			}

			// Without a parsable header the lifetime defaults to 1 second. "max-age=300" gives
			// 300, while "max-age=300, public" fails to parse and keeps 1.
			long cacheLengthSeconds = 1;
			String cacheControl = connection.getHeaderField("Cache-Control");
			if (cacheControl != null && cacheControl.startsWith("max-age=")) {
				try {
					cacheLengthSeconds = Long.parseLong(cacheControl
							.substring("max-age=".length()));
				} catch (NumberFormatException n) {
					n.printStackTrace();
				}
			}
			// Wrapping happens after the headers are read, so the data handed on is already
			// decompressed.
			if (isGzip) {
				is = new GZIPInputStream(is);
			}
			if (downloadLength >= 0) {
				if (isActive) {
					downloadRequest
							.receivedHeaders(connection.getContentType(),
									downloadLength, resolvedKey,
									cacheLengthSeconds);
				}
				// In this branch each Data wraps the same 2048-byte array, which the next read
				// overwrites. progress is the offset of the chunk being handed on and is advanced
				// after it.
				byte data[] = new byte[2048];
				int count;
				// If we have the content length then stream the data to clients
				while ((count = is.read(data)) >= 0) {
					synchronized (this) {
						if (isActive) {
							downloadRequest.handleNewData(new Data(data, 0,
									count), progress, true);
						}
					}
					progress += count;
				}
				synchronized (this) {
					if (isActive) {
						downloadRequest.finished();
					}
				}
			} else {
				// If we didn't get the content length then we need
				// to download into memory first
				ArrayList<Data> dataObjects = new ArrayList<Data>();
				// The length is counted from the bytes actually read, so receivedHeaders can
				// report a real size before any data is sent.
				downloadLength = 0;
				byte data[] = new byte[2048];
				int count;
				while ((count = is.read(data)) >= 0) {
					// Each chunk is copied to its own array because the read buffer is reused by
					// the next read.
					byte bytes[] = new byte[count];
					System.arraycopy(data, 0, bytes, 0, count);
					dataObjects.add(new Data(bytes, 0, count));
					downloadLength += count;
				}
				synchronized (this) {
					if (isActive) {
						downloadRequest
								.receivedHeaders(connection.getContentType(),
										downloadLength, resolvedKey,
										cacheLengthSeconds);
					}
				}
				for (Data d : dataObjects) {
					synchronized (this) {
						if (isActive) {
							downloadRequest.handleNewData(d, progress, true);
						}
					}
					progress += d.length();
				}
				synchronized (this) {
					if (isActive) {
						downloadRequest.finished();
					}
				}
			}
		} catch (IOException e) {
			// Connection and read failures are reported only if the request is still attached.
			synchronized (this) {
				if (isActive) {
					downloadRequest.error(e);
				}
			}
			e.printStackTrace();
		}
	}
}
