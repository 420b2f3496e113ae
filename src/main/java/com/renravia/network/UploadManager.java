/*
 * Queues outgoing request bodies in a local SQLite table and sends them over HTTPS on a background
 * thread, deleting each row once the server accepts it. post and postSecure insert a row and call
 * postToServer, which schedules run on the shared thread pool only when no upload session is
 * active. run drains up to 50 rows per pass, sleeping through growing delays while rows remain,
 * and an I/O error in actuallyPost sets a shared flag that ends the session. Separately, the
 * static longPost sends one POST and hands the response text to a JavaScript callback in a web
 * view.
 */
package com.renravia.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renravia.quantiamd.Utilities;
import com.renravia.quantiamd.login.ConnectionSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class UploadManager extends SQLiteOpenHelper implements Runnable {
	private static final String LOGKEY = Utilities.makeLogTag(UploadManager.class);
	private static final String DATABASE_NAME = "UploadQueue";
	private static final int DATABASE_VERSION = 2;
	public static final String MIME_TYPE = "mime-type";
	
	/**
	 * Sleep times in milliseconds between passes in run; six entries allow at most six sleeps, so
	 * a session makes up to seven passes and sleeps 401500 ms in total.
	 */
	private static final int[] backoffDelays = new int[]{500, 1000, 10 * 1000, 30 * 1000, 60 * 1000, 5*60*1000};
	
	/**
	 * Set by actuallyPost on an IOException and checked after each row, so both the current pass
	 * and run stop; run clears it at start and end.
	 */
	private boolean giveUpPosts = false;
	
	private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

	public UploadManager(Context ctx) {
		super(ctx, DATABASE_NAME , null, DATABASE_VERSION);
	}
	

	/**
	 * Builds the version-1 table and then applies the upgrade from 1, so new installs and upgraded
	 * ones end with the same columns, including is_secure.
	 */
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE upload_queue (queue_id INTEGER PRIMARY KEY  NOT NULL,"+
				"resource VARCHAR NOT NULL ,"+
				"body BLOB NOT NULL)");
		onUpgrade(db, 1, DATABASE_VERSION);
	}

	/**
	 * Only the step from version 1 exists; starting from any other version changes nothing.
	 */
	public void onUpgrade(SQLiteDatabase db, int lastVersion, int newVersion) {
		if(lastVersion == 1)
			db.execSQL("ALTER TABLE upload_queue ADD COLUMN is_secure INTEGER DEFAULT 0");
	}
	
	/**
	 * True when at least one queued row has exactly this resource; the query is limited to one
	 * row, and query errors are logged and reported as false.
	 */
	public synchronized boolean isPostInQueue(String resource) {
		boolean isPostInQueue = false;
		Cursor c = null;
		try {
			String columns[] = new String[] { "queue_id", "resource" };
			String where = "resource=?";
			String params[] = new String[] { resource };
			c = this.getReadableDatabase().query("upload_queue", columns, where, params, null, null, null, "1");
			if (c.moveToFirst()) {
				isPostInQueue = true;
			}
		} catch (Exception e) {
			Log.i(LOGKEY, Utilities.generateMessageFromException("Error query for isPostInQueue: ", e));
		} finally {
			if (c != null)
				c.close();
		}
		return isPostInQueue;
	}
	
	/**
	 * Prevents a second session from starting; set in postToServer and cleared at the end of run.
	 */
	private boolean isAttemptingUploads;
	public synchronized void postToServer()
	{
		if(!isAttemptingUploads)
		{
			isAttemptingUploads = true;
			// The manager itself is the Runnable, so run executes on the pool thread.
			DownloadManager.threadPool().execute(this);
		}
	}
	
	/**
	 * is_secure is left at its column default 0, so actuallyPost uses the plain secure headers.
	 */
	public synchronized void post(String resource, byte[] body)
	{
		ContentValues cv = new ContentValues();
		cv.put("resource", resource);
		cv.put("body", body);

		Log.i(LOGKEY, "Committing '"+body.length+"' to "+resource);
		this.getWritableDatabase().insert("upload_queue",null,cv);
		
		postToServer();
	}
	
	/**
	 * is_secure=1 makes actuallyPost refresh the activity key and send the secure-plus headers.
	 */
	public synchronized void postSecure(String resource, byte[] body)
	{
		ContentValues cv = new ContentValues();
		cv.put("resource", resource);
		cv.put("body", body);
		cv.put("is_secure", 1);

		Log.i(LOGKEY, "Committing '"+body.length+"' to "+resource);
		this.getWritableDatabase().insert("upload_queue",null,cv);
		
		postToServer();
	}
	
	public synchronized void reset()
	{
		this.getWritableDatabase().delete("upload_queue",null,null);
	}
	
	/**
	 * True means back off and try again: at least one row was read, or an exception escaped. Rows
	 * that succeed are deleted, so the next pass finds an empty table and returns false, ending
	 * run; false also comes back when giveUpPosts is set.
	 */
	private boolean attemptPostsToServer()
	{
		Cursor c = null;
		boolean hasTriedAPost = false;
		try {
			String columns[] = new String[] {"queue_id","resource","body","is_secure"};
			// Oldest rows first, at most 50; longer queues drain over later passes.
			c = this.getReadableDatabase().query("upload_queue", columns, null, null, null, null, "queue_id asc", "50");
			while(c.moveToNext())
			{
				hasTriedAPost = true;
				int queueId = c.getInt(0);
				String resource = c.getString(1);
				byte[] body = c.getBlob(2);
				boolean isSecurePlus = c.getInt(3)== 1;
				Log.i(LOGKEY, "Posting '"+body.length+"' to "+resource);
				// A resource starting with "http" in any letter case is used as the full URL;
				// otherwise it becomes the path on the upload server.
				String urlOutput = "https://" + DownloadManager.uploadServerAddress() + resource;
				
				if(resource.toLowerCase().startsWith("http")) {
					urlOutput = resource;
				}
				
				if (actuallyPost(urlOutput, body, isSecurePlus)) {
					DownloadManager.markHasReceivedValidResponse();
					Log.i(LOGKEY, "Succeeded in posting!");
					// Only accepted rows are removed; failed rows stay and are retried on the next
					// pass in the same order.
					this.getWritableDatabase().delete("upload_queue", "queue_id=?", new String[] {Integer.toString(queueId)});
				}
				
				// Stops right after the row whose post hit an I/O error, leaving later rows
				// queued.
				if(giveUpPosts) {
					return false;
				}
			}
			if(hasTriedAPost)
				return true;
			else
				return false;
		} catch (Exception e) {
			Log.i(LOGKEY, Utilities.generateMessageFromException("Error uploading file: ", e));
			return true;	// Even though the upload failed, return
							// true so that the caller backs off and
							// tries again.
		}
		finally
		{
			if(c!=null)
				c.close();
		}
	}

	/**
	 * True only when the request completed with a status below 400; any exception or error status
	 * gives false. A URL that is not https fails the cast and reaches the last catch.
	 */
	private boolean actuallyPost(String fileUrlOut, byte[] body, boolean isSecurePlus)
	{
		HttpsURLConnection connection = null;
		
		// The mime-type parameter picks the Content-Type and is removed from the URL:
		// ".../up?mime-type=image/png&id=7" becomes ".../up?id=7" with image/png.
		List<String> urlAndMime = getAndStripParamFromUrl(fileUrlOut, MIME_TYPE);
		fileUrlOut = urlAndMime.get(0);
		String mimeType = urlAndMime.get(1);
		if(mimeType == null || mimeType.length()<=0)
			mimeType = "text/plain";
		
		try
		{
			URL url = new URL(fileUrlOut);
			connection = (HttpsURLConnection) url.openConnection();
			if(isSecurePlus) {
				ConnectionSettings.refreshActivityKey(null);
				ConnectionSettings.addHeadersToSecurePlusRequestEvenWithoutActivity(connection);
			} else
				ConnectionSettings.addHeadersToSecureRequest(connection);
			connection.setRequestProperty("Content-Type", mimeType);
			
			connection.setDoOutput(true);
			connection.setDoInput(true);
			
			// write body data
			OutputStream writer = connection.getOutputStream();
			// Writing the body with doOutput set makes the connection send a POST.
			writer.write(body);
			writer.close();
			
			connection.connect();
			
			if(connection.getResponseCode() >= 400) {
				Log.e(LOGKEY, "Bad response from server: "+connection.getResponseMessage());
				return false;
			}
		}
		catch (ClientProtocolException e) {
			Log.e(LOGKEY, Utilities.generateMessageFromException("Error posting upload: ",e));
			return false;
		} catch (UnknownHostException ex) {
			Log.e(LOGKEY, Utilities.generateMessageFromException("Error posting upload: ",ex));
			return false;
		} catch (IOException e) {
			// UnknownHostException is an IOException caught above, so it fails just this row;
			// other I/O errors such as timeouts end the session.
			giveUpPosts = true;	
			Log.e(LOGKEY, Utilities.generateMessageFromException("Error posting upload: ",e));
			return false;
		}
		catch (Exception e2)
		{
			Log.e(LOGKEY, Utilities.generateMessageFromException("Error posting upload: ", e2));
			return false;
		}
		finally {
			try {
				if(connection!=null)
					connection.disconnect();
			} catch(Exception ex) {}
		}
		
		return true;

	} 

	
	/**
	 * Always returns true; the outcome reaches JavaScript through informLongPostResults, except
	 * when an empty response triggers a re-post.
	 */
	public static boolean longPost(LongPostParams lpp)
	{
		boolean postFailed = false;
		boolean cancelCallBacks = false;
		StringBuilder resp = new StringBuilder("");
		Log.d(LOGKEY, lpp.requestTimeout + " Attempting a Long Post. . . . ");
		BufferedReader brin = null;

		HttpURLConnection connection = null;
		try {
			String urlStr = lpp.url;
			// A URL containing ";ssl" has its first "http:" changed to "https:" and gets the
			// secure-plus headers; others get the plain headers.
			if (urlStr.contains(";ssl")) {
				urlStr = urlStr.replaceFirst("http:", "https:");
				URL url = new URL(urlStr);
				connection = (HttpURLConnection) url.openConnection();
				ConnectionSettings.addHeadersToSecurePlusRequest(connection);
			} else {
				URL url = new URL(urlStr);
				connection = (HttpURLConnection) url.openConnection();
				ConnectionSettings.addHeadersToRequest(connection);
			}

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", lpp.contentType);

			// Caller headers are applied after Content-Type, so a header with the same name
			// replaces it.
			if (lpp.headers != null) {
				Iterator<String> keys = lpp.headers.keys();
				while(keys.hasNext()) {
					String key = keys.next();
					connection.setRequestProperty(key, (String) lpp.headers.get(key));
				}
			}

			// Leaves 500 ms of slack under the requested timeout: 30000 becomes 29500; values 0 to
			// 500 are used unchanged, and negative values keep the default.
			if (lpp.requestTimeout > 500)
				connection.setReadTimeout(lpp.requestTimeout - 500);
			else if (lpp.requestTimeout >= 0)
				connection.setReadTimeout(lpp.requestTimeout);

			connection.setDoOutput(true);
			connection.setDoInput(true);
			OutputStream out = connection.getOutputStream();
			out.write(lpp.body.getBytes("UTF-8"));
			out.close();
			connection.connect();

			int rcvdBytesCount = 0;
			int bytesToRead = 1024 * 10;
			char[] chars = new char[bytesToRead];
			brin = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// Reads the whole response as text in 10240-char chunks until end of stream.
			while ((rcvdBytesCount = brin.read(chars, 0, bytesToRead)) > 0) {
				resp.append(chars, 0, rcvdBytesCount);
			}

			if (resp.toString().length() == 0) {
				Log.i(LOGKEY, "Server sends an empty body. Wants us to reconnect?");
				// With optimize set, an empty body re-posts through DownloadManager and returns
				// without a callback; the finally block still closes this connection. Otherwise
				// the empty string goes to the success callback.
				if (lpp.optimize) {
					// Reconnect by long posting again on the thread pool, once this connection is closed
					DownloadManager.longPost(lpp);
					return true;
				}
			}

		} catch (SocketTimeoutException e) {
			postFailed = true;
			Log.e(LOGKEY, Utilities.generateMessageFromException("SocketTimeoutException  longposting: ", e));
		} catch (Exception e) {
			postFailed = true;
			Log.e(LOGKEY, Utilities.generateMessageFromException("Error2 longposting: ", e));
		} finally {
			try {
				if (brin != null)
					brin.close();
			} catch (Exception ex) {
			}

			try {
				if (connection != null)
					connection.disconnect();
			} catch (Exception e) {
			}
		}

		if (!cancelCallBacks) {
			informLongPostResults(resp, postFailed, lpp);
		} else {
			Log.d(LOGKEY, "LongPost Aborted. No callbacks to Javascript are invoked ");
		}
		
		return true;

	}
	
	/**
	 * Chooses the success or fail callback, turns the response into its argument, and evaluates it
	 * on the web view's thread.
	 */
	static void informLongPostResults(StringBuilder resp, boolean postFailed, final LongPostParams lpp) {
		String newFunc = lpp.javascriptCallbackOnSuccess;
		if (postFailed)
			newFunc = lpp.javascriptCallbackOnFail;

		String strResp = resp.toString();
		String trimmed = strResp.trim();
		// Trimmed text wrapped in matching brackets or braces is passed raw as a JSON literal;
		// anything else becomes a quoted string, e.g. ok "yes" turns into "ok \"yes\"".
		if (!(trimmed.startsWith("[") && trimmed.endsWith("]") || trimmed.startsWith("{") && trimmed.endsWith("}"))) {
			// Quote non-JSON responses as a JavaScript string literal
			String escapedStr = strResp.replace("\\", "\\\\");
			escapedStr = escapedStr.replace("\"", "\\\"");
			escapedStr = escapedStr.replace("\n", "\\n");
			escapedStr = escapedStr.replace("\r", "\\r");
			strResp = "\"" + escapedStr + "\"";
		}

		// Each "()" in the callback receives the response: "done()" with body {"a":1} becomes
		// done({"a":1}); a callback without "()" runs without it.
		newFunc = newFunc.replace("()", "(" + strResp + ")");

		final String newFunc1 = newFunc;
		// evaluateJavascript has to run on the web view's thread, so the call is posted there;
		// failures are only logged.
		lpp.playerWebView.post(new Runnable() {

			@Override
			public void run() {
				try {
					lpp.playerWebView.evaluateJavascript(newFunc1, null);
				} catch (Exception ex) {
					Log.e(LOGKEY, Utilities.generateMessageFromException("Error informLongPostResults: ", ex));
				}

			}
		});

		Log.d(LOGKEY, "LongPost Finished. " + newFunc1);
	}
	

	
	/**
	 * Passes repeat until the queue is empty, giveUpPosts is set, or all six delays are used;
	 * clearing isAttemptingUploads lets the next postToServer start a new session.
	 */
	public void run()
	{
		this.giveUpPosts = false;
		int numberTried = 0;
		while(true)
		{
			boolean encounteredFailure = attemptPostsToServer();
			if(!encounteredFailure)
				break;
			if(numberTried == backoffDelays.length || this.giveUpPosts)
				break;
			try
			{
				// An interrupt is only printed, and the next pass follows.
				Thread.sleep(backoffDelays[numberTried++]);
			} 
			catch (InterruptedException e){
				e.printStackTrace();
			}
		}
		this.giveUpPosts = false;
		this.isAttemptingUploads = false;
	}
	
	/**
	 * Returns the URL without the parameter plus its value, or the unchanged URL plus "" when
	 * paramName is absent; it matches the first occurrence anywhere and expects "=" after the
	 * name.
	 */
	private List<String> getAndStripParamFromUrl(String urlIn, String paramName) {
		List<String> urlAndParam = new ArrayList<String>();
		int pos = urlIn.indexOf(paramName);
		if(pos>-1) {
			String pre = urlIn.substring(0, pos);
			String after = urlIn.substring(pos);
			int andPos = after.indexOf("&");
			if(andPos>-1) {
				String after2 = after.substring(andPos+1);
				urlAndParam.add(pre + after2);
				urlAndParam.add(after.substring(paramName.length()+1,andPos));
			} else {
				// A trailing parameter also drops the character before it: "a?mime-type=x" gives
				// "a" and "x".
				pre = pre.substring(0,pre.length()-1);
				urlAndParam.add(pre);
				urlAndParam.add(after.substring(paramName.length()+1));
			}
		}	else {
			urlAndParam.add(urlIn);
			urlAndParam.add("");
		}
		return urlAndParam;
	}
}
