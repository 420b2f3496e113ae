package com.renravia.network;

import android.util.Log;

import com.renravia.quantiamd.Utilities;
import com.renravia.quantiamd.login.ConnectionSettings;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class Download implements Runnable, IDownload {

	private String resource;
	private HttpGet httpGet;

	public enum DownloadState {
		READY, INITIALIZING, DOWNLOADING, FINISHED, ERROR, RETRYING, COMPLETE
	}

	/*
	 * If the resource is part of a bundle- this is set to TRUE.
	 */
	private boolean isQueuedDownload;

	/*
	 * so the system won't attempt to stop this download if
	 * !downloadRequests.hasElements
	 */
	private boolean isNeededResource;
	private float neededPercent = 1.f;
	private DownloadState state = DownloadState.READY;

	private boolean isDynamicContent;
	private int cacheId = -1;
	private List<DownloadRequest> downloadRequests = new ArrayList<DownloadRequest>();

	// if true, we've sent headers & first block to the DownloadRequests.
	private boolean hasSentBytes;
	private Map<String, String> semiColonArguments = null;

	private Date dontAbortUntil = new Date();
	private String markedMimeType = null;
	private int markedContentLength = 0;
	private String markedResolvedKey = null;
	private long markedExpires = 0;

	// *** BUFFER **************************************************

	/*
	 * The in-memory part of the content. Everything before bufferOffset has
	 * already been written to the cache.
	 */
	private byte[] buffer;
	private int indexIntoBuffer;
	private int bufferOffset;

	public Download(String resource) {
		if (Utilities.isValidResource(resource)) {
			this.resource = resource;
			
			//look for optional semicolon arguments
			if (this.resource.indexOf(";") > 0) {
				int index = this.resource.indexOf(";");
				String semiColonArgs = this.resource.substring(index + 1);
				this.resource = this.resource.substring(0, index);
				String[] args = semiColonArgs.split("&");
				this.semiColonArguments = new HashMap<String, String>();
				for (String oneArg : args) {
					String[] keyValuePair = oneArg.split("=");
					if (keyValuePair.length == 2) {
						this.semiColonArguments.put(keyValuePair[0],
								keyValuePair[1]);
					}
					else {
						this.semiColonArguments.put(oneArg,oneArg); //no key value pairs. just key only
					}
				}
			}
			
		}
	}

	/*
	 * Hands this download to the thread pool if it hasn't been started yet.
	 */
	private synchronized void start() {
		
		Log.i(LOGKEY, "Pre-starting download: " + resource + " ("+ state +")");
		// only a download in the READY state is started.
		if (state == DownloadState.READY) {
			state = DownloadState.INITIALIZING;
			DownloadManager.threadPool().execute(this);
		}
	}

	public void shutdown() {
		setIsNeededResource(false);
		setIsQueuedDownload(false);
		DownloadRequest[] ary = downloadRequests
				.toArray(new DownloadRequest[downloadRequests.size()]);
		for (DownloadRequest dr : ary) {
			dr.cancel();
		}
		state = DownloadState.ERROR;
	}

	/*
	 * Returns false if the cached copy finished the download, true if it still
	 * needs to be downloaded.
	 */
	private boolean inspectCacheResponse(CacheResponse cr) {
		boolean result = false;
		cacheId = cr.cacheId;

		if (cr.responseSize == 0 && cr.responseLoaded == 0) {
			if (cr.age < cr.maxAge) {
				Log.d(LOGKEY, "Empty cache found.  Using that: " + resource);
				markHeaders(cr, false);
				finished();
				return result;
			}
		} else {

			if (cr.responseSize == cr.responseLoaded && cr.age <= cr.maxAge) {
				bufferOffset = cr.responseLoaded;
				markHeaders(cr, false);
				finished();
				return result;
			} else if (cr.responseSize == cr.responseLoaded
					&& cr.age > cr.maxAge) {

				/*
				 * if prefer cache
				 */
				if (semiColonArguments != null
						&& semiColonArguments.containsKey("preferCache")) {
					bufferOffset = cr.responseLoaded;
					markHeaders(cr, false);
					finished();
					return result;
				}

				Log.d(LOGKEY,
						"Attempting to get a fresh copy of " + resource
								+ " Max age of " + cr.maxAge + " but is "
								+ cr.age);
				if (attemptDownload(0, Integer.MAX_VALUE, false)) {
					Log.d(LOGKEY, "Successfully downloaded new version.  Finishing.  " + resource);
					return result;
				} else {
					// could not get fresh copy.
					// use old copy

					DownloadManager.markFailedOnRefetch();

					if (!hasSentBytes) {

						Log.d(LOGKEY, "Attempt failed.  Reading from cache("
								+ resource + ")");

						bufferOffset = cr.responseLoaded;
						markHeaders(cr, false);
						finished();
						return result;
					}
				}

			} else if (cr.responseLoaded == 0) {
				Log.d(LOGKEY, "Empty cache found: (" + resource + ")");
				DownloadManager.cacheManager().deleteCacheForItem(cr.cacheId);
				cacheId = -1;

			} else if (cr.responseSize > cr.responseLoaded) {
				Log.d(LOGKEY, "File is partially cached... trying to resume from " + cr.responseLoaded + " of " + cr.responseSize
						+ " (" + resource + ")");
				bufferOffset = cr.responseLoaded;
				markedContentLength = cr.responseSize;

			} else if (cr.responseLoaded > cr.responseSize) {
				Log.d(LOGKEY, "File size mismatch: " + cr.responseLoaded
						+ " vs. " + cr.responseSize + "(" + resource + ")");
				DownloadManager.cacheManager().deleteCacheForItem(cr.cacheId);
				cacheId = -1;
			}
		}
		return true;
		
	}

	/*
	 * Checks the http cache, then downloads the rest with retries.
	 */
	@Override
	public void run() {
		try {
			CacheResponse cr = DownloadManager.cacheManager()
					.checkCacheStatus(resource);
			markedContentLength = Integer.MAX_VALUE;

			if (cr != null) {
				if (!inspectCacheResponse(cr)) {
					return;
				}
			}
			
			int bytesSentOnLastAttempt = indexIntoBuffer + bufferOffset;
			int sameByteCountCount = 0;
			while (!attemptDownload(bufferOffset + indexIntoBuffer,markedContentLength, true)) {
				sameByteCountCount++;
				
				synchronized (this) {
					// abort if already in error.
					if (state == DownloadState.ERROR) {
						Log.i(LOGKEY, "Aborting because of error: "
								+ resource);
						return;
					}

					/*
					 * If nothing was sent to the receivers yet, restart from
					 * the beginning.
					 * 
					 * If we're already resuming, continue to resume.
					 */
					if (!hasSentBytes) {
						bufferOffset = 0;
						indexIntoBuffer = 0;
					}

					/*
					 * If we're downloading and we're past where we were
					 * previously- that's a special case that doesn't count.
					 */
					if (bytesSentOnLastAttempt != indexIntoBuffer
							+ bufferOffset) {
						if (indexIntoBuffer + bufferOffset > 0
								&& bytesSentOnLastAttempt < indexIntoBuffer
										+ bufferOffset) {
							sameByteCountCount = 1;
						}
					}

					bytesSentOnLastAttempt = indexIntoBuffer + bufferOffset;

					if (sameByteCountCount == RETRY_DELAY.length) {
						error("Retried too many times.  Download failed.");
						return;
					}
					state = DownloadState.RETRYING;
				}

				try {
					int sleepTime = getRetrySleepTime(sameByteCountCount);
					Log.d(LOGKEY, "Retrying in " + sleepTime);
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					// nothing.
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error(e);
		}
	}

	private boolean isFrameworkFile(String mimeType) {
		boolean result = false;
		if (resource.contains("/q-qcp/")) {
			return result;
		} else if (mimeType != null && mimeType.contains("text/html")) {
			result = true;
		} else if (resource != null && resource.toLowerCase().indexOf(".jsp") > 0) {
			result = true;
		} else if (resource != null && resource.toLowerCase().contains("mobilehome")) {
			result = true;
		} else if (resource != null && resource.toLowerCase().contains("mobileplayer")) {
			result = true;
		}
		return result;
		
	}

	/*
	 * restrict framework files to a 24 hour maxAge.
	 */
	private long guaranteeGoodMaxAge(long maxAge, String mimeType) {
		if (isFrameworkFile(mimeType)) {
			if (maxAge > (24 * 60 * 60)) {
				maxAge = 24 * 60 * 60;
			}
		}

		return maxAge;
	}

	/*
	 * This opens a connection to the server, retrieves the data, and notifies
	 * the manager.
	 */
	private boolean attemptDownload(int offset, final int expectedContentLength,
			final boolean removeCacheIfBroken) {

		Log.i(LOGKEY, "Attempt Download: " + resource + " (" + offset + "-"
				+ expectedContentLength + ")");

		// Returns if the attempt was a success or not.
		if (!Utilities.isValidResource(resource)) {
			return false;
		}
		if (hasCleanedUp) {
			return false;
		}

		synchronized (this) {
			httpGet = new HttpGet(remoteServerUrl());
			addHeaders(offset);
		}

		try {

			/*
			 * give it at least a second before it may be aborted.
			 */
			dontAbortUntil = new Date((new Date()).getTime() + 1000);

			String xPoweredBy;
			HttpResponse response;
			String contentType;
			String contentResolvedKey;
			int contentLength;
			long maxAgeInSeconds;
			boolean isCompressed = false;

			int timeout = getTimeoutFromResource(resource());
			
			Utilities.LOGd(LOGKEY, "dddddddddddddd soTimeout " + timeout);
			
			Utilities.LOGd(LOGKEY, "ddddddd sending request " +httpGet.getURI());
			response = DownloadManager.httpClient(timeout).execute(httpGet);
			Utilities.LOGd(LOGKEY, "dddddddd response "+response);
			
			/*
			 * If we have connection issues that are connection and not server
			 * related, then receivedErrorCode isn't set..
			 */

			xPoweredBy = getHeaderValue(response, "X-Powered-By", null);
			if (xPoweredBy == null
					|| !xPoweredBy.toLowerCase().contains("quantia")) {
				// not a quantia server
				if (removeCacheIfBroken) {
					error("Invalid X-Powered-By");
				}
				return false;
			}

			int statusCode = response.getStatusLine().getStatusCode();
			boolean receivedErrorCode = (statusCode >= 400 && statusCode <= 499);

			// if received a 4xx -- then remove the file from
			// the cache.

			if (receivedErrorCode) {
				if (removeCacheIfBroken) {
					DownloadManager.cacheManager().deleteCacheForItem(cacheId);
					DownloadManager.setAsFailedDownload(resource);
					error("HTTP code " + statusCode);
				}
				DownloadManager.markHasReceivedErrorResponse();
				return false;
			}
			boolean isHttpServerErrorCode = (statusCode >= 500);

			if (isHttpServerErrorCode) {
				Log.i(LOGKEY, "Download " + resource + " received status code "
						+ statusCode);
				DownloadManager.markHasReceivedErrorResponse();
				return false;
			} else {
				DownloadManager.markHasReceivedValidResponse();

				Utilities.LOGd(LOGKEY, "ddddddddd read header info ");

				String contentEncoding = getHeaderValue(response, "Content-Encoding","");
				isCompressed = contentEncoding.contains("gzip");

				contentType = getHeaderValue(response, "Content-Type", "");
				contentResolvedKey = getHeaderValue(response, "ResolvedKey", "");

				contentLength = -1;
				if (getHeaderValue(response, "X-Resumable", "false").equals("true")) {
					contentLength = getHeaderValue(response, "Content-Length",-1);
				} else if (resource.indexOf("/q-qcp/") >= 0) {
					contentLength = getHeaderValue(response, "Content-Length",-1);
				}

				if (isCompressed) {
					contentLength = -1;
				}

				maxAgeInSeconds = 1; //default 1 second
				String cacheControlRaw = getHeaderValue(response, "Cache-Control",
						"no-cache");
				if (cacheControlRaw.startsWith("max-age=")) {
					try {
						maxAgeInSeconds = Long.parseLong(cacheControlRaw
								.substring("max-age=".length()));
					} catch (NumberFormatException ex) {

						Utilities.LOGd(LOGKEY, "dddddddddd exception");
						
					}
				}

				maxAgeInSeconds = guaranteeGoodMaxAge(maxAgeInSeconds,
						contentType);

				if (contentLength < 0) {
					// The server can't provide a content-length, so the
					// content is buffered completely before it's cached.
					isDynamicContent = true;
				}
			
	
				Utilities.LOGd(LOGKEY, "dddddddddddddd status code "+statusCode);
				Utilities.LOGd(LOGKEY, "dddddddddddddd maxa ge "+maxAgeInSeconds);
				
				if (statusCode == HttpStatus.SC_NOT_MODIFIED) { // if received "Not Modified"

					state = DownloadState.DOWNLOADING;
					markHeaders(contentType, contentLength + offset,
							contentResolvedKey, maxAgeInSeconds, true);

					finished();
					return true;
				} else if (expectedContentLength!= Integer.MAX_VALUE&& contentLength+offset != expectedContentLength) {
					if (hasSentBytes) {

						error("Got a server response of an unexpected size after already sending some data to the receiver."
								+ "  Expected: "
								+ expectedContentLength
								+ " but got "
								+ (contentLength + offset));
						DownloadManager.markHasReceivedErrorResponse();
						return false;
					} else {
						// content-length mismatch.
						Log.d(LOGKEY, "Size mismatch for " + resource
								+ ".  Expected " + expectedContentLength
								+ " but got " + (contentLength + offset));
						if (cacheId >= 0) {
							markedContentLength = Integer.MAX_VALUE;
							DownloadManager.cacheManager().deleteCacheForItem(
									cacheId);
							cacheId = -1;
						}
						DownloadManager.markHasReceivedErrorResponse();
						return false;
					}
				} else {

					synchronized (this) {
						if (state == DownloadState.ERROR) {
							return false;
						} else {
							state = DownloadState.DOWNLOADING;
							markHeaders(contentType, contentLength + offset,
									contentResolvedKey, maxAgeInSeconds, true);
						}
					}

					InputStream is = response.getEntity().getContent();
					if (isCompressed)
						is = new GZIPInputStream(is);

					byte[] temp = new byte[TEMP_BUFFER_SIZE];

					do {
						int numBytes = is.read(temp);
						if (numBytes < 0) {
							finished();

							if (markedMimeType.contains("zip")) {
								DownloadManager.cacheManager()
										.expandZipFile(cacheId);
							}

							Log.d(LOGKEY, "Download finished: " + resource);
							return true;
						} else {
							Data d = new Data(temp, 0, numBytes);
							handleData(d);
						}
					} while (state == DownloadState.DOWNLOADING);

					return false;
				}
			}
		} catch (SocketTimeoutException e) {
			Log.i(LOGKEY, Utilities.generateMessageFromException("Download timeout: "+ resource + " (", e) + ")");
			return false;
		} catch (Exception e) {
			Log.i(LOGKEY, Utilities.generateMessageFromException("Download error: "	+ resource + " (", e) + ")");
			DownloadManager.markHasReceivedErrorResponse();
			if (removeCacheIfBroken) {
				error(e);
			}
			return false;
		} finally {
			if (httpGet != null) {
				httpGet.abort();
			}
		}
	}

	private int getTimeoutFromResource(String resource) {
		int timeout = 10000; //default to 10 sec
		if (semiColonArguments != null) {
			String timeoutStr = semiColonArguments.get("soTimeout");
			if (timeoutStr != null) {
				try {
					timeout = Integer.parseInt(timeoutStr);
				} catch (NumberFormatException nfe) {
					//ignore
				}
			}
		}
		return timeout;
	}

	private static final String LOGKEY = Utilities
			.makeLogTag(Download.class);
	private static final int[] RETRY_DELAY = { 100, 500, 1000, 2000, 4000,
			10000, 20000, 30000 };
	private static final Random retryRandom = new Random();
	private static final int MAXIMUM_BUFFER_SIZE = 200000;
										
	private boolean hasCleanedUp;

	private long timeActive = 0;

	private static final int BUFFER_SIZE_IF_LENGTH_UNKNOWN = 30000;
	private static final int TEMP_BUFFER_SIZE = 4096;

	private void cancel() {
		
		synchronized (this) {
			if (!hasCleanedUp) {
				hasCleanedUp = true;
				if (state != DownloadState.FINISHED) {
					Log.d(LOGKEY, "Cancelling download: " + resource);
					state = DownloadState.ERROR;
					if (httpGet != null) {

						long msToWait = dontAbortUntil.getTime()
								- (new Date()).getTime();
						if (msToWait > 0) {
							Log.d(LOGKEY, "Waiting to abort for: " + msToWait);
							try {
								Thread.sleep(msToWait);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						Log.d(LOGKEY, "Aborting " + resource);
						httpGet.abort();
						httpGet = null;
					}
				}
			}
		}

		DownloadManager.downloadHasFinished(this);
	}

	/*
	 * this percentage is relative to the total size of the RequestedFile
	 */
	@Override
	public void setNeededPercent(float pct) {
		this.neededPercent = pct;
	}

	private void addHeaders(int offset) {
		ConnectionSettings.addHeadersToRequest(httpGet);

		// resume from the offset with a byte range
		if (offset > 0) {
			httpGet.setHeader("Range", "bytes=" + offset + "-");
		}
	Utilities.LOGd(LOGKEY, "dddddddddd startoffset "+offset);
	}

	@Override
	public int getDownloadProgress() {
		return bufferOffset + indexIntoBuffer;
	}

	/*
	 * The offset is relative to the resource
	 */
	@Override
	public synchronized Data getData(int offset,int maxLength) {
		Data d;
		if (offset == markedContentLength) {

			// all cached to disk.
			d = null;
		} else if (offset >= bufferOffset + indexIntoBuffer) {

			// not up to the current point yet. asking too far ahead
			d = Data.Empty;
		} else if (offset >= bufferOffset) {

			/*
			 * all in memory. if it's in memory, then the return data
			 * shouldn't change. only the length might. It's probably safe to
			 * send out the buffer directly.
			 */
			int startIndex = offset - bufferOffset;
			int endIndex = indexIntoBuffer; // exclusive

			// read maxLength
			if ((endIndex - startIndex) > maxLength) {
				endIndex = startIndex + maxLength;
			}

			d = new Data(buffer, startIndex, endIndex - startIndex);
		} else {

			/*
			 * already flushed to disk, read it from the cache.
			 */
			d = DownloadManager.cacheManager().readCachedFile(cacheId, offset,maxLength);
		}

		return d;
	}

	/*
	 * Mark these headers as being something. They presumably come from either
	 * the server or the cache
	 */
	private void markHeaders(CacheResponse cr, boolean isNewConnection) {
		markHeaders(cr.mimeType, cr.responseSize, cr.resolvedKey, (cr.maxAge - cr.age),
				isNewConnection);
	}

	private void markHeaders(String contentType, int contentLength,
			String contentResolvedKey, long maxAgeInSeconds,
			boolean isNewConnection) {

		if (isNewConnection) {
			Log.d(LOGKEY, "Received headers: " + resource);
		}

		synchronized (this) {

			markedMimeType = contentType;
			markedContentLength = contentLength;
			markedResolvedKey = contentResolvedKey;
			markedExpires = maxAgeInSeconds;

			/*
			 * allocate memory for the content length.
			 */
			if (buffer == null) {
				if (contentLength < 0) {
					buffer = new byte[BUFFER_SIZE_IF_LENGTH_UNKNOWN];
				} else if (contentLength == bufferOffset) {
					// all cached
					buffer = new byte[1];
				} else {
					buffer = new byte[Math.min(contentLength,MAXIMUM_BUFFER_SIZE)];
				}
			}

			/*
			 * this updates the cache with a new cache-time. If we don't do
			 * this, it'll always try to reload.
			 */
			if (!isDynamicContent) {
				if (cacheId < 0) {
					cacheId = DownloadManager.cacheManager()
							.addToHttpCache(resource, contentType,
									markedExpires, markedResolvedKey,
									contentLength);
				} else {
					if (isNewConnection) {
						DownloadManager
								.cacheManager()
								.updateHttpCache(cacheId, contentType,
										markedExpires, markedResolvedKey,
										contentLength);
					} else if (!isNewConnection) {

						// just update the cache time
						DownloadManager.cacheManager().markCacheTime(cacheId);
					}
				}

				/*
				 * send the headers to the download requests once.
				 */
				if (!hasSentBytes) {
					hasSentBytes = true;
					DownloadRequest[] ary = downloadRequests
							.toArray(new DownloadRequest[downloadRequests
									.size()]);
					for (DownloadRequest dr : ary) {
						dr.receivedHeaders(contentType, contentLength, markedResolvedKey, markedExpires);
					}
				}
			}
		}
	}

	private void finished() {

		DownloadRequest[] ary;

		synchronized (this) {

			state = DownloadState.FINISHED;

			if (isDynamicContent) {
				// store to disk

				if (cacheId >= 0) {
					DownloadManager.cacheManager()
							.deleteCacheForItem(cacheId);
				}
				markedContentLength = bufferOffset + indexIntoBuffer;
				cacheId = DownloadManager.cacheManager().addToHttpCache(
						resource, markedMimeType, markedExpires,
						markedResolvedKey, markedContentLength);
				
				/*
				 * Since we didnt know contentLength, it would have never been sent by markHeaders
				 * as it's just -1.
				 */
				ary = downloadRequests
						.toArray(new DownloadRequest[downloadRequests
								.size()]);
				for (DownloadRequest dr : ary) {
					dr.receivedHeaders(markedMimeType, markedContentLength,
							markedResolvedKey, markedExpires);
				}
			}

			/*
			 * dump the buffer to disk.
			 */
			flushBuffer();
			ary = downloadRequests
					.toArray(new DownloadRequest[downloadRequests.size()]);
		}

		for (DownloadRequest dr : ary) {
			dr.finished();
		}

		DownloadManager.downloadHasFinished(this);
	}

	private synchronized void handleData(Data d) {

		// if the buffer is currently too small
		if (indexIntoBuffer + d.length() > buffer.length) {

			if (isDynamicContent) {
				// double the size
				byte[] newBuffer = new byte[buffer.length * 2];
				System.arraycopy(buffer, 0, newBuffer, 0, indexIntoBuffer);
				buffer = newBuffer;
			} else {
				flushBuffer();
			}
		}

		int dataIntoFileIndex = bufferOffset + indexIntoBuffer;
		System.arraycopy(d.getBytes(), 0, buffer, indexIntoBuffer, d.length());
		indexIntoBuffer += d.length();

		if (!isDynamicContent) {
			DownloadRequest[] ary = downloadRequests
					.toArray(new DownloadRequest[downloadRequests.size()]);
			for (DownloadRequest dr : ary) {
				hasSentBytes = true;
				dr.handleNewData(d, dataIntoFileIndex, true);
			}
		}
	}

	/*
	 * When the buffer gets full, dump it to disk.
	 */
	private synchronized void flushBuffer() {

		DownloadManager.cacheManager().addDataToCachedFile(cacheId, buffer,
				bufferOffset, indexIntoBuffer);
		bufferOffset += indexIntoBuffer;
		indexIntoBuffer = 0;
	}

	private void error(Throwable cause) {

		String msg = Utilities.generateMessageFromException(
				"Error downloading: ", cause);
		synchronized (this) {
			Log.e(LOGKEY, msg);
			state = DownloadState.ERROR;
		}

		DownloadRequest[] ary = downloadRequests
				.toArray(new DownloadRequest[downloadRequests.size()]);
		for (DownloadRequest dr : ary) {
			dr.error(cause);
		}
	}

	private void error(String msg) {
		synchronized (this) {

			if (msg != null) {
				Log.e(LOGKEY, "Error downloading: " + msg);
			} else {
				Log.e(LOGKEY, "Error downloading...");
			}

			state = DownloadState.ERROR;
		}

		

		DownloadRequest[] ary = downloadRequests
				.toArray(new DownloadRequest[downloadRequests.size()]);
		for (DownloadRequest dr : ary) {
			dr.error(msg);
		}
	}

	public long getTimeActive() {
		return timeActive;
	}

	/**
	 * Adds a download request and marks the last time connected. If state is
	 * READY and the download isn't queued, it is started.
	 * 
	 * @param downloadRequestToAdd the request to add
	 * @return true if succeeded
	 */
	@Override
	public synchronized boolean addDownloadRequest(
			DownloadRequest downloadRequestToAdd) {

		if (state == DownloadState.COMPLETE || state == DownloadState.ERROR
				|| downloadRequestToAdd == null) {
			// important note: needs to be synchronized.
			return false;
		}
		timeActive = (new Date()).getTime();
		downloadRequests.add(downloadRequestToAdd);

		// if the headers were already sent- notify the headers right away.
		if (hasSentBytes && !isDynamicContent) {
			downloadRequestToAdd.receivedHeaders(markedMimeType,
					markedContentLength, markedResolvedKey, markedExpires);
		}

		if (state == DownloadState.READY) {
			if (!isQueuedDownload) {
				start();
			}
		}

		return true;

	}

	/**
	 * Removes a download request. When no requests are left and the resource
	 * isn't needed, the download is cancelled.
	 * 
	 * @param downloadRequest the request to remove
	 */
	@Override
	public synchronized void removeDownloadRequest(
			DownloadRequest downloadRequest) {
		if (state == DownloadState.FINISHED || hasCleanedUp)
			return;
		downloadRequests.remove(downloadRequest);

		if (downloadRequests.size() == 0) {
			if (!isNeededResource) {
				cancel();
			}
		}
	}

	private String getHeaderValue(HttpResponse response, String key,
			String defaultVal) {
		Header h = response.getFirstHeader(key);
		return (h != null ? h.getValue() : defaultVal);
	}

	private int getHeaderValue(HttpResponse response, String key, int defaultVal) {

		Header h = response.getFirstHeader(key);
		if (h != null) {
			try {
				return Integer.parseInt(h.getValue());
				} catch (NumberFormatException ex) {
				// ignore...
			}
		}
		return defaultVal;
	}

	public String resource() {
		return resource;
	}

	public int numberOfActiveDownloadRequests() {
		return downloadRequests.size();
	}

	public boolean isQueuedDownload() {
		return isQueuedDownload;
	}

	public void setIsQueuedDownload(boolean b) {
		if (isQueuedDownload != b) {
			isQueuedDownload = b;
			if (isQueuedDownload == b && isQueuedDownload == false) {
				// if it has to be restarted again
				start();
			}
		}

	}

	public void setIsNeededResource(boolean isNeededResource) {
		if (this.isNeededResource != isNeededResource) {
			boolean doCleanup = false;
			/*
			 * If it no longer is a "needed resource" and nothing requests it,
			 * then we can cancel it.
			 */
			synchronized (this) {
				// dont re-use us
				if (hasCleanedUp) {
					return;
				}
				this.isNeededResource = isNeededResource;
				if (this.isNeededResource == true) {
					if (state == DownloadState.READY && !isQueuedDownload)
						start();
				} else {
					// request number of dependencies
					if (downloadRequests.size() == 0) {
						doCleanup = true;
					}
				}
			}

			if (doCleanup) {
				cancel();
			}
		}
	}

	public boolean isNeededResource() {
		return isNeededResource;
	}

	private String remoteServerUrl() {
		return "http://" + DownloadManager.serverAddress() + resource;
	}

	/*
	 * Estimated length of the content, scaled down by neededPercent.
	 */
	public int estimatedContentLength() {
		int contentlen;
		if (markedContentLength != 0 && markedContentLength <= Integer.MAX_VALUE - 10000) {
			if (neededPercent < 1) {
				contentlen = (int) (markedContentLength * neededPercent);
				if (contentlen < estimatedContentLoaded()) {
					/*
					 * this can happen if content is loaded > the requested
					 * percent.
					 */
					contentlen = estimatedContentLoaded();
				}
			} else {
				contentlen = markedContentLength;
			}
		} else {
			// add 5000 so it always appears there's more to download.
			contentlen = estimatedContentLoaded() + 5000;
		}
		return contentlen;
	}

	public int estimatedContentLoaded() {
		return bufferOffset + indexIntoBuffer;
	}

	/*
	 * Picks a random delay from RETRY_DELAY, bounded by the number of failed
	 * retries.
	 */
	private int getRetrySleepTime(int numberFailedRetries) {
		int sleepTime;
		if (numberFailedRetries == 0) {
			sleepTime = RETRY_DELAY[0];
		} else if (numberFailedRetries >= RETRY_DELAY.length) {
			sleepTime = RETRY_DELAY[RETRY_DELAY.length - 1];
		} else {
			sleepTime = RETRY_DELAY[retryRandom.nextInt(numberFailedRetries+ 1)];
		}

		return sleepTime;
	}

	/**
	 * Threaded readers are allowed
	 * 
	 * @return true
	 */
	@Override
	public boolean allowThreadReader() {
		return true;
	}

}
