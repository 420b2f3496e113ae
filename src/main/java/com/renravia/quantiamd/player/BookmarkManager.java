package com.renravia.quantiamd.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renravia.quantiamd.Utilities;

/**
 * Used to keep track of bookmarks for dataforms. One bookmark is stored per
 * dataform. BookmarkManager will help you track the saved bookmarks
 *
 */
public class BookmarkManager extends SQLiteOpenHelper {
  private static final String LOGKEY = Utilities.makeLogTag(BookmarkManager.class);
  private static final int DATABASE_VERSION = 1;
  private static final String DATABASE_NAME = "Bookmarks";

  /**
   * Save a bookmark for the given dataform.
   *
   * @param ctx Context to open the database on
   * @param dataformId dataform id to save the bookmark for
   * @param body bookmark body to save
   */
  public static synchronized void setBookmark(Context ctx, int dataformId, String body) {
    // Each static call opens its own helper and closes it before returning. The methods are static
    // synchronized, so only one of them runs at a time.
    BookmarkManager bm = new BookmarkManager(ctx);
    bm.setBookmark(dataformId,body);
    bm.close();
  }

  /**
   * Retrieve a saved bookmark for the given dataform.
   *
   * @param ctx Context to open the database on
   * @param dataformId dataform id to look up
   * @return the saved bookmark, or an empty string if none
   */
  public static synchronized String getBookmark(Context ctx, int dataformId) {
    BookmarkManager bm = new BookmarkManager(ctx);
    String s = bm.getBookmark(dataformId);
    bm.close();
    return s;
  }

  /**
   * Erase all dataform bookmark history
   *
   * @param ctx Context to open the database on
   */
  public static synchronized void reset(Context ctx) {
    BookmarkManager bm = new BookmarkManager(ctx);
    bm.reset();
    bm.close();
  }


  private BookmarkManager(Context ctx) {
    super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
  }
  @Override
  public void onCreate(SQLiteDatabase db) {
    // dataform_id is not unique in the schema. setBookmark keeps one row per dataform by deleting
    // before inserting. bookmark_id is SQLite's rowid alias and is filled in automatically.
    db.execSQL("CREATE TABLE bookmarks (bookmark_id INTEGER PRIMARY KEY NOT NULL,"
        + "dataform_id INTEGER NOT NULL ,"
        + "body BLOB NOT NULL"
        + ")");
  }
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  private String getBookmark(int dataformId) {
    Cursor c = null;
    try {
      String[] cols = new String[] { "body" };
      String id = Integer.toString(dataformId);
      String[] params= new String[] {id};
      SQLiteDatabase db = getReadableDatabase();
      // Only the first matching row is read.
      c = db.query("bookmarks",cols,"dataform_id=?", params, null, null, null,null);
      if (c.moveToFirst()) {
        return (c.getString(0));
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (c!=null)
        c.close();
    }
    // Reached both when no bookmark exists and when the query throws, so callers cannot tell the
    // two apart.
    return "";
  }

  /**
   * Replaces any earlier bookmark in two separate steps, not a transaction. A failed delete is
   * only logged and the insert still runs.
   */
  private void setBookmark(int dataformId, String body) {
    try {
      String id= Integer.toString(dataformId);
      getWritableDatabase().delete("bookmarks", "dataform_id=?", new String[] { id });
    } catch (Exception e) {
      Log.e(LOGKEY, Utilities.generateMessageFromException("Couldn't delete bookmark", e));
    }
    try {
      ContentValues cv = new ContentValues();
      cv.put("dataform_id", dataformId);
      cv.put("body",body);
      SQLiteDatabase db = getWritableDatabase();
      db.insert("bookmarks", null, cv);
    } catch (Exception e) {
      Log.e(LOGKEY, Utilities.generateMessageFromException("Couldn't insert bookmark", e));
    }
  }

  private void reset() {
    // Removes every row but keeps the table.
    getWritableDatabase().delete("bookmarks", null, null);
  }
} // class
