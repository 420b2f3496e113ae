/*
 * Streams one byte range of a resource, from startOffset to endOffset inclusive, out of a shared
 * IDownload that DownloadManager supplies, and hands the bytes in order to a subclass through
 * handleNewData(byte[]). initialize must run before start, which registers the request with the
 * download. receivedHeaders then picks between a pool thread running run() and inline pulls
 * through requestReadyData. currentPosition is the next byte still owed; handleNewData skips
 * repeated bytes and trims at endOffset. cancel, error and finished all end in tearDown, which
 * detaches the request from its download.
 */
package com.renravia.network;

import android.util.Log;

import com.renravia.quantiamd.Utilities;

import java.util.Random;

public abstract class DownloadRequest implements Runnable {
	private static final String LOGKEY = Utilities.makeLogTag(DownloadRequest.class);
	private static final int MAX_REQUEST_SIZE = 200000;
	/**
	 * Retry delays in milliseconds, from short to long; getRetrySleepTime picks from them.
	 */
	private static final int[] RETRY_DELAY = { 100, 500, 1000, 2000, 4000, 10000, 20000, 30000 };
	private static final Random retryRandom = new Random();

	protected int currentPosition, startOffset, endOffset;
	protected boolean isDone, isError, forceThreadReader;

	protected IDownload download;
	private String resource;
	private boolean isThreadedReader;
	private Thread threadReader;
	protected boolean disregardCache = false;

	protected void initialize(String resource) {
		// Integer.MAX_VALUE - 1000 marks an open-ended range; receivedHeaders looks for this exact
		// value to replace it.
		initialize(resource, 0, Integer.MAX_VALUE - 1000);
	}

	protected void initialize(String resource, int startOffset, int endOffset) {
		this.resource = resource;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		currentPosition = startOffset;
		try {
			// A failure here goes to error, which sets isError and tears the request down.
			download = DownloadManager.getDownload(resource, disregardCache);
		} 
		catch (Exception e) {
			error(e);
		}
	}

	public String getResource() {
		return resource;
	}

	protected void tearDown() {
		isDone = true;

		if (threadReader != null) {
			synchronized(threadReader) {
				if (threadReader != null) {
					try {
						// notify wakes a reader blocked in run's wait; interrupt also breaks it
						// out of other blocking calls.
						threadReader.notify();
						threadReader.interrupt();
					} 
					catch (Exception e) {}
				}
			}
		}

		if (download != null) {
			download.removeDownloadRequest(this);
			download = null;
		}
	}

	/**
	 * Attempt 0 always waits 100 ms, and attempt 8 or later waits 30000 ms. In between, the delay
	 * is a random entry among the first n+1; for example, attempt 2 gives 100, 500 or 1000.
	 */
	private int getRetrySleepTime(int numberOfAttempts) {
		if (numberOfAttempts == 0)
			return RETRY_DELAY[0];
		if (numberOfAttempts >= RETRY_DELAY.length) {
			return RETRY_DELAY[RETRY_DELAY.length - 1];
		}
		else {
			return RETRY_DELAY[retryRandom.nextInt(numberOfAttempts + 1)];
		}
	}

	public void start() {
		try {
			// If the download refuses the request, a pool thread retries. After each refusal it
			// sleeps, then asks DownloadManager for a fresh download. The loop stops once a
			// download accepts, or when getDownload returns null.
			if (!download.addDownloadRequest(this)) {
				DownloadManager.threadPool().execute(new Runnable() {
					public void run() {
						Log.i(LOGKEY,"Download is not ready to be added... trying to get a new download and try again.");
						IDownload downloadReference = download;
						for (int count = 0; downloadReference != null && !downloadReference.addDownloadRequest(DownloadRequest.this); count++) {
							try {
								Thread.sleep(getRetrySleepTime(count));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							download = DownloadManager.getDownload(resource, disregardCache);
							downloadReference = download;
						}
					}
				});
			}
		} 
		catch (Exception e) {
			error(e);
		}
	}

	public void receivedHeaders(String mimeType, int contentLength, String resolvedKey, long expires) {		
		// Widens an open-ended range to the last byte index; a closed range keeps its end.
		if (endOffset == Integer.MAX_VALUE - 1000) endOffset = Math.max(endOffset, contentLength - 1);	

		// A range is read on its own pool thread when the content is over 200000 bytes, for
		// example 500000, or when forceThreadReader is set. The download must also allow it.
		if (download != null && download.allowThreadReader() && (contentLength > MAX_REQUEST_SIZE || forceThreadReader)) {
			isThreadedReader = true;
			DownloadManager.threadPool().execute(this);
		}
		else {
			requestReadyData();
		}
	}

	protected Data getNextData() {
		// Asks for at most MAX_REQUEST_SIZE bytes, starting at the next byte not yet delivered.
		return download.getData(currentPosition, MAX_REQUEST_SIZE);
	}

	/**
	 * A null chunk ends the loop. An empty chunk parks the thread until live data or tearDown
	 * calls notify.
	 */
	public void run() {
		try{
			threadReader = Thread.currentThread();

			while (!isDone) {

				if (isError)
					return;

				Data data = getNextData();

				if (data == null) {
					isDone = true;
					return;
				}

				else {
					if (data.length() > 0) {
						handleNewData(data, currentPosition, false);
					}
					else {
						synchronized(threadReader) {
							try {
								threadReader.wait();
							} 
							catch (InterruptedException e) {}
						}
					}
				}
			}
		}finally {
			// Clearing threadReader first stops tearDown and cancel from signalling a thread that
			// is leaving.
			threadReader = null;
			tearDown();
		}
	}

	protected void error(Throwable e) {
		Log.e(LOGKEY, Utilities.generateMessageFromException("DownloadRequest error: ", e));
		isError = true;
		tearDown();
	}

	protected void error(String msg) {
		Log.e(LOGKEY, msg);
		isError = true;
		tearDown();
	}

	protected abstract boolean handleNewData(byte[] bytes);

	public void handleNewData(Data data, int position, boolean liveOnWire) {		

		// For a threaded reader, live data only wakes the reader, which then fetches the bytes
		// itself through getNextData.
		if (liveOnWire && isThreadedReader) {
			if (threadReader != null) {
				synchronized(threadReader) {
					try {
						threadReader.notify();
					} 
					catch (Exception e) {}
				}

			}
		}

		else {
			boolean error = false;

			synchronized (this) {
				byte[] bytes = null;

				// Three cases: a chunk at the expected position, a gap ahead that triggers a pull
				// of ready data, and an overlap. For an overlap, with currentPosition 100 and a
				// chunk at 60 of length 80, getBytes(40, 40) moves currentPosition to 140.
				if (position == currentPosition) {
					if (data.length() + position > endOffset + 1) {

						// Trims the chunk at endOffset: with endOffset 149, position 100 and
						// length 80, only 50 bytes pass.
						bytes = data.getBytes(0, (endOffset + 1 - position));
					}
					else {
						bytes = data.getBytes();
					}

					currentPosition += bytes.length;

					if (!handleNewData(bytes)) {
						error = true;
					}
				}
				else if (position > currentPosition) {
					requestReadyData();
				}
				else if (data.length() + position > currentPosition) {
					bytes = data.getBytes(currentPosition - position, data.length() - (currentPosition - position));
					currentPosition += bytes.length;

					if (!handleNewData(bytes)) {
						error = true;
					}
				}

				// Going past endOffset means the whole range has been delivered; this flag sends
				// the request to cancel, which detaches it.
				if (currentPosition > endOffset) {
					error = true;
				}

			}

			if (error) {
				cancel();
			}
		}

	}

	public void cancel() {
		isDone = true;

		if (threadReader != null) {
			synchronized(threadReader) {
				if (threadReader != null) {
					threadReader.interrupt();
				}
			}
		}

		IDownload tempDownload = null;
		synchronized(this) {
			// download is swapped to null under the lock, so requestReadyData then sees no
			// download and stops fetching.
			tempDownload = download;
			download = null;
			tearDown();
		}
		if (tempDownload != null) {
			tempDownload.removeDownloadRequest(this);	    		
		}
	}

	public void requestReadyData() {
		// Pulls chunks inline while data is ready and marks them as live. It stops on a null or
		// empty chunk, or once the request is done.
		while (!isDone) {
			Data data = null;
			synchronized(this) {
				if (download != null) {
					data = getNextData();
				}
			}
			if (data != null && data.length() > 0) {
				handleNewData(data, currentPosition, true);
			}
			else {
				break;
			}
		}
	}

	public void finished() {
		// A threaded reader tears itself down in run's finally block, so only inline readers are
		// finished here.
		if (!isThreadedReader) {
			isDone = true;
			tearDown();
		}
	}

	public void setNeededPercent(float p) {
		if (download != null) {
			download.setNeededPercent(p);
		}
	}
}
