/*
 * Stores one row per recorded audio message in a local SQLite table and reads those rows back.
 * Each public static method builds a short-lived helper, runs one private operation and closes the
 * helper. Because these methods are static and synchronized, they lock on the class, so only one
 * such open-use-close run happens at a time. Rows are keyed by file name for delete, update and
 * lookup. The full listing is returned as one hand-built JSON string, newest message first.
 * Insert, delete and update log failures instead of throwing, and the readers return empty results
 * when a query fails.
 */
package com.renravia.quantiamd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioMessageManager extends SQLiteOpenHelper {
	private static final String LOGKEY = Utilities.makeLogTag(AudioMessageManager.class);
	
	private static final String DATABASE_NAME = "QAudioMessages";
    /**
     * Raising this number calls onUpgrade, which is empty, so a database that already exists keeps
     * its table exactly as onCreate made it.
     */
    private static final int DATABASE_VERSION = 1;
	
	/*
	 * Static methods.
	 */
	public synchronized static void saveNewAudioMsgInfo(Context context, String filename, String fileloc, String url, int submitted, String ts, String size, String email) {
		// The helper is closed right after its single operation, so no database handle is kept
		// between calls.
		AudioMessageManager manager = new AudioMessageManager(context);
		manager.saveNewAudioMsgInfo(filename, fileloc, url, submitted, ts, size, email);
		manager.close();
	}
	
	public synchronized static void deleteAudioMsgInfo(Context context, String filename) {
		AudioMessageManager manager = new AudioMessageManager(context);
		manager.deleteAudioMsgInfo(filename);
		manager.close();
	}
	
	public synchronized static void updateSubmittedStatusForAudioMsgInfo(Context context, String filename) {
		AudioMessageManager manager = new AudioMessageManager(context);
		manager.updateSubmittedStatusForAudioMsgInfo(filename);
		manager.close();
	}

	/**
	 * Returns the JSON text built by the instance method; with no rows it is
	 * {"audioMsgInfoList":[]}.
	 */
	public synchronized static String retrieveAllAudioMsgInfo(Context context) {
		AudioMessageManager manager = new AudioMessageManager(context);
		String allAudioMsgs = manager.retrieveAllAudioMsgInfo();
		manager.close();
		
		return allAudioMsgs;
	}
	
	/**
	 * The map may be empty, so callers must check for the keys before using them.
	 */
	public synchronized static Map<String,String> retrieveFileLocAndSubmitUrl(Context context, String filename) {
		AudioMessageManager manager = new AudioMessageManager(context);
		Map<String,String> fileLocAndSubmitUrl = manager.retrieveFileLocAndSubmitUrl(filename);
		manager.close();
		
		return fileLocAndSubmitUrl;
	}
	
	public synchronized static void reset(Context context) {
		AudioMessageManager manager = new AudioMessageManager(context);
		manager.reset();
		manager.close();
	}
	
	/*
	 * Constructors and SQLiteOpenHelper methods.
	 */
	private AudioMessageManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Every column except id is NOT NULL, so a save with any null value adds no row.
        database.execSQL("CREATE TABLE IF NOT EXISTS audio_msg_info (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , file_name VARCHAR NOT NULL , file_location VARCHAR NOT NULL , submit_url VARCHAR NOT NULL , submitted INTEGER NOT NULL , rec_done_timestamp VARCHAR NOT NULL , size_mb VARCHAR NOT NULL , user_email VARCHAR NOT NULL )");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
	
	/*
	 * Instance level methods. 
	 */
	private void saveNewAudioMsgInfo(String filename, String fileloc, String url, int submitted, String ts, String size, String email) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("file_name", filename);
			cv.put("file_location", fileloc);
			cv.put("submit_url", url);
			cv.put("submitted", submitted);
			cv.put("rec_done_timestamp", ts);
			cv.put("size_mb", size);
			cv.put("user_email", email);

			// On first use this creates the database file and runs onCreate, so the table exists
			// before the insert.
			SQLiteDatabase db = getWritableDatabase();
			db.insert("audio_msg_info", null, cv);
		} catch(Exception e) {
			Log.e(LOGKEY, Utilities.generateMessageFromException("Couldn't insert audio message info", e));
		}
	}
	
	private void deleteAudioMsgInfo(String filename) {
		try {
			String[] args = { filename };
			
			SQLiteDatabase db = getWritableDatabase();
			// Removes every row with this file name, duplicates included; when no row matches,
			// nothing changes.
			db.delete("audio_msg_info", "file_name=?", args);
		} catch (Exception e) {
			Log.e(LOGKEY, Utilities.generateMessageFromException("Couldn't delete audio message info", e));
		}
	}
	
	private void updateSubmittedStatusForAudioMsgInfo(String filename) {
		try {
			ContentValues values = new ContentValues();
		    // Rows are saved with submitted 0, and this sets 1 on every row with the given file
		    // name.
		    values.put("submitted", 1);
		     
		    String[] args = { filename };
		    SQLiteDatabase db = getWritableDatabase();
		    db.update("audio_msg_info", values, "file_name=?", args);
		} catch(Exception e) {
			Log.e(LOGKEY, Utilities.generateMessageFromException("Couldn't update the submitted status of audio message info", e));
		}
	}
	
	private String retrieveAllAudioMsgInfo() {
		Cursor c = null;
		
		List<String> audioMsgsList = new ArrayList<String>();

		try {
			String[] columns = { "file_name", "file_location", "submit_url", "submitted", "rec_done_timestamp", "size_mb", "user_email" };
			
			// id autoincrements, so sorting by id descending lists the newest saved message first.
			String orderBy = "id desc";
			
	        SQLiteDatabase db = getReadableDatabase();
	        c = db.query("audio_msg_info", columns, null, null, null, null, orderBy, null);
			
			if (c != null) {
				while(c.moveToNext()) {
					String filename = c.getString(0);
					String fileloc = c.getString(1);
					String url = c.getString(2);
					int submitted = c.getInt(3);
					String ts = c.getString(4);
					String size = c.getString(5);
					String email = c.getString(6);
					
					String rowInJson = createJsonForRow(filename, fileloc, url, submitted, ts, size, email);
					audioMsgsList.add(rowInJson);
				}
			}
		} catch(Exception e) {
			// If the query or a row fails, reading stops, and the rows already gathered are still
			// wrapped and returned below.
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		//Now create the JSON, which consists of a root object and a JSON array of data objects for all the audio messages.
		StringBuilder allAudioMsgsJson = new StringBuilder("{\"audioMsgInfoList\":[");
		
		int i=0;
		int listSize = audioMsgsList.size();
		// Commas go only between items, so with three rows the array becomes [r1,r2,r3], and with
		// none it stays [].
		if (listSize > 0) {
			for(i=0;i<listSize;i++) {
				allAudioMsgsJson.append(audioMsgsList.get(i));
				
				if (i<listSize-1) {
					allAudioMsgsJson.append(",");
				}
			}
		}
		
		allAudioMsgsJson.append("]}");
		
		return allAudioMsgsJson.toString();
	}
	
	/*
	 * Note: If the audio message is not found, or an error occurred, an empty map is returned and it's up to
	 * the caller of this method to determine the behavior.
	 */
	private Map<String,String> retrieveFileLocAndSubmitUrl(String filename) {
		Map<String,String> fileLocAndSubmitUrl = new HashMap<String,String>();
		
		Cursor c = null;
		
		try {
			String[] columns = { "file_location", "submit_url" };
			String[] args = { filename };
	        SQLiteDatabase db = getReadableDatabase();
	        c = db.query("audio_msg_info", columns, "file_name=?", args, null, null, null, null);
			
			// Only the first matching row is used; with no ORDER BY, which duplicate comes first
			// is up to the database.
			if (c != null && c.moveToFirst()) {
				// The map keys are the column names "file_location" and "submit_url".
				fileLocAndSubmitUrl.put("file_location", c.getString(0));
				
				fileLocAndSubmitUrl.put("submit_url", c.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return fileLocAndSubmitUrl;
	}
	
	private void reset() {
		// This empties the table but keeps it; unlike the other operations it has no catch, so
		// errors reach the caller.
		SQLiteDatabase db = getWritableDatabase();
		
		db.delete("audio_msg_info", null, null);
	}
	
	private String createJsonForRow(String filename, String fileloc, String url, int submitted, String ts, String size, String email) {
		// Produces one JSON object per row, for example
		// {"fileName":"a.m4a",...,"submitted":0,...}; submitted is written as a bare number and
		// every other value as an escaped string.
		StringBuilder jsonStr = new StringBuilder("{\"fileName\":\"");
		jsonStr.append(escape(filename));
		jsonStr.append("\",");
		
		jsonStr.append("\"fileLocation\":\"");
		jsonStr.append(escape(fileloc));
		jsonStr.append("\",");
		
		jsonStr.append("\"submitUrl\":\"");
		jsonStr.append(escape(url));
		jsonStr.append("\",");
		
		jsonStr.append("\"submitted\":");
		jsonStr.append(submitted);
		jsonStr.append(",");
		
		jsonStr.append("\"recDoneTimestamp\":\"");
		jsonStr.append(escape(ts));
		jsonStr.append("\",");
		
		jsonStr.append("\"sizeInMb\":\"");
		jsonStr.append(escape(size));
		jsonStr.append("\",");
		
		jsonStr.append("\"userEmail\":\"");
		jsonStr.append(escape(email));
		jsonStr.append("\"}");
		
		return jsonStr.toString();
	}
	
	/** Escapes backslashes and double quotes, so a value such as a name keeps the JSON whole. */
	private static String escape(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

}
