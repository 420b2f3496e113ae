package com.renravia.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;

import com.renravia.quantiamd.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Provides functions that can CRUD information and files in an on-disk cache of HTTP resources
 */
public class CacheManager extends SQLiteOpenHelper {
    private final static String LOGKEY = Utilities.makeLogTag(CacheManager.class);
    private static final String DATABASE_NAME = "QuantiaMDCache";
    /**
     * 0x10000 is 65,536 bytes, the chunk size copyCachedFile reads and writes per pass.
     */
    private static final int COPY_BUFFER_SIZE = 0x10000;

    private static final String RELATIVE_CACHE_FOLDER = "/quantiamd/cache/";
    /**
     * The pattern has no zone field, so the text shows wall-clock time in the default zone.
     * Callers format gmtDate() with it so the stored text reads as UTC. That matches
     * CURRENT_TIMESTAMP and what strftime('%s', ...) assumes.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private final Context context;

    /**
     * Static so that any instance can clear the WebView cache. It stays set for the life of the
     * process once any WebView is registered.
     */
    private static WebView lastWebView;
    /**
     * Resolved once per process on first use and shared by all instances.
     */
    private static File pathForCache = null;

    private static final int DATABASE_VERSION = 1;

    /**
     * Creating the helper does not open the database, but it does create the cache folder if it is
     * missing.
     */
    CacheManager(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = ctx;
        Log.i(LOGKEY, "Cache manager started...");
        this.ensureCacheDirectoryExists();
    }

    /**
     * A null argument is ignored, so the previously registered WebView stays in use.
     */
    public static void setLastWebView(WebView webView) {
        if (webView != null) {
            lastWebView = webView;
        }
    }

    /**
     * With false, only the WebView's in-memory cache is cleared and no files are touched. If no
     * WebView was registered, a throwaway one is built from the context, which requires a thread
     * that may create views.
     */
    public void clearRamDisk() {
        if (lastWebView == null) {
            lastWebView = new WebView(context);
        }
        lastWebView.clearCache(false);
    }

    /**
     * Returns the total number of bytes set aside for cached resources
     *
     * @return the sum of the expected lengths of all cached items
     */
    public int totalCacheSize() {
        // This sums the expected_length values from the table, not the sizes of files on disk. A
        // partly downloaded item therefore counts at its full expected size.
        String[] columns = {"sum(expected_length)"};
        Cursor cursor = this.getWritableDatabase().query("http_cache", columns, null, null, null, null, null);
        try {
            // An aggregate query yields exactly one row, even when the table is empty.
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Creates the table if it does not already exist
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both date columns default to CURRENT_TIMESTAMP, which is UTC in "YYYY-MM-DD HH:MM:SS"
        // form. Rows written later use the "T" form from dateFormat, and strftime('%s') parses
        // both. max_age is the only nullable column.
        db.execSQL("CREATE TABLE http_cache(cache_id INTEGER PRIMARY KEY  NOT NULL,url VARCHAR NOT NULL ,last_accessed_date DATETIME NOT NULL  DEFAULT CURRENT_TIMESTAMP ,access_count INTEGER NOT NULL  DEFAULT 0 ,mime_type VARCHAR NOT NULL ,expected_length INTEGER NOT NULL  DEFAULT 0 ,resolved_key VARCHAR NOT NULL ,creation_date DATETIME NOT NULL  DEFAULT CURRENT_TIMESTAMP ,max_age INTEGER)");
    }

    /**
     * The schema exists only at version 1. Raising DATABASE_VERSION without adding steps here
     * leaves an existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Removes all cache information and files
     */
    public void clearCache() {
        // This clears both the WebView's RAM and disk caches and then every row. It then deletes
        // every file in the cache folder, including files that have no row. The deletion runs on a
        // background thread, so files may still exist when this method returns.
        ArrayList<File> filesToDelete = new ArrayList<File>();
        if (lastWebView == null) {
            lastWebView = new WebView(context);
        }
        lastWebView.clearCache(true);
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("http_cache", null, null);
        try {
            File root = this.getPathForCache();
            if (root != null) {
                // listFiles() returns null when the folder is absent. The resulting exception is
                // caught, and then no file is deleted.
                for (File f : root.listFiles()) {
                    filesToDelete.add(f);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (filesToDelete.size() > 0) {
            this.deleteCachedFiles(filesToDelete);
        }
    }

    /**
     * Deletes the files of all cached resources with URLs containing the provided filter
     *
     * @param filter the text to match within the URL
     */
    public void clearCache(String filter) {
        ArrayList<File> filesToDelete = new ArrayList<File>();
        if (lastWebView == null) {
            lastWebView = new WebView(context);
        }
        lastWebView.clearCache(true);
        SQLiteDatabase db = this.getWritableDatabase();
        String[] columns = {"cache_id"};
        String[] args = {"%" + filter + "%"};
        Cursor c = db.query("http_cache", columns, "url like ?", args, null, null, null);
        try {
            while (c.moveToNext()) {
                File file = this.getPathForCacheId(c.getInt(0));
                if (file != null) {
                    filesToDelete.add(file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        if (filesToDelete.size() > 0) {
            this.deleteCachedFiles(filesToDelete);
        }
    }

    /**
     * Marks the provided resource as invalid by setting its max age to zero.
     *
     * @param resource the resource to invalidate
     */
    public void invalidate(String resource) {
        // This matches only a row whose url equals the argument exactly. The row and its file are
        // kept; only max_age becomes 0.
        String[] parms = {resource};
        ContentValues cv = new ContentValues(1);
        cv.put("max_age", 0);
        this.getWritableDatabase().update("http_cache", cv, "url=?", parms);
    }

    /**
     * Deletes all cache items with an access count equal to the provided number
     *
     * @param accessCount the number of times accessed to match on
     */
    public void clearCache(int accessCount) {
        ArrayList<File> filesToDelete = new ArrayList<File>();
        if (lastWebView == null) {
            lastWebView = new WebView(context);
        }
        lastWebView.clearCache(true);
        SQLiteDatabase db = this.getWritableDatabase();
        String[] columns = {"cache_id"};
        // Passed as text, but the column's integer affinity makes "3" compare equal to the stored
        // 3.
        String[] args = {accessCount + ""};
        Cursor c = db.query("http_cache", columns, "access_count=?", args, null, null, null);
        try {
            while (c.moveToNext()) {
                // File paths are collected before the rows are deleted, because the ids cannot be
                // found by this condition afterwards.
                filesToDelete.add(this.getPathForCacheId(c.getInt(0)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        // The same condition deletes the rows right away. The files follow later on the background
        // pool.
        db.delete("http_cache", "access_count=?", args);
        if (filesToDelete.size() > 0) {
            this.deleteCachedFiles(filesToDelete);
        }
    }

    /**
     * Checks to see if a specified resource is cached and returns some basic information about that item
     *
     * @param resource the URL of the resource
     * @return the cache information, or null if the resource is not cached
     */
    public CacheResponse checkCacheStatus(String resource) {
        // Column 2 is the age in seconds, both sides read as UTC. A row created 90 seconds ago
        // gives 90. The indexes used below are 0 id, 1 mime, 2 age, 3 max_age, 4 resolved key and
        // 5 expected length.
        String[] columns = {"cache_id", "mime_type", "strftime('%s', 'now') - strftime('%s', creation_date)", "max_age", "resolved_key", "expected_length"};
        String[] parms = {resource};
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query("http_cache", columns, "url=?", parms, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                int cId = cursor.getInt(0);
                // responseLoaded is the current size of the file on disk, which isCompletelyLoaded
                // compares with expected_length.
                return new CacheResponse(cId, cursor.getLong(2), cursor.getLong(3), cursor.getInt(5), checkCachedFileSize(cId), resource, cursor.getString(1), cursor.getString(4));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            cursor.close();
        }

        // Returns null both when no row matches and when the read fails.
        return null;
    }

    /**
     * Reads the cache from a starting offset of the length of bytes specified
     *
     * @param cacheId the cacheId in the database and on the filesystem
     * @param start   an integer offset to start the read
     * @param length  the number of bytes to read
     * @return the data read from the file
     */
    public Data readCachedFile(int cacheId, int start, int length) {
        Data data = null;
        RandomAccessFile randomAccessFile = null;
        try {
            File cachedFile = this.getPathForCacheId(cacheId);
            if (cachedFile != null && cachedFile.exists() && cachedFile.canRead()) {
                // The range is clamped to the file. With a size of 1000, start 900 and length 200,
                // only 100 bytes are read. A start at or past the end gives Data.Empty. A missing
                // or unreadable file, or any error, gives null.
                int size = (int) cachedFile.length();
                if (start >= size) {
                    data = Data.Empty;
                } else {
                    if (start + length > size) {
                        length = size - start;
                    }
                    randomAccessFile = new RandomAccessFile(cachedFile, "r");
                    randomAccessFile.seek(start);
                    byte[] buf = new byte[length];
                    int bytesRead = randomAccessFile.read(buf);
                    // Decode the cached file
                    Encoder.encode(buf, start);
                    // The length is the count the read actually returned, which may be less than
                    // the buffer.
                    data = new Data(buf, 0, bytesRead);
                }
            }
        } catch (Exception e) {
            Log.e(LOGKEY, Utilities.generateMessageFromException("Error reading file: ", e));
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    Log.e(LOGKEY, Utilities.generateMessageFromException("Error closing file reader: ", e));
                }
            }
        }
        return data;
    }

    /**
     * Reads from the cache item with the provided `cacheId` and copies the data to the provided FileOutputStream
     *
     * @param cacheId the integer cache id of the item to copy
     * @param fos     the FileStream to which the data will be copied
     */
    private void copyCachedFile(int cacheId, FileOutputStream fos) {
        // Errors are logged, not thrown, so the caller may receive a partial copy with no signal.
        RandomAccessFile randomAccessFile = null;
        try {
            File cachedFile = this.getPathForCacheId(cacheId);
            if (cachedFile != null && cachedFile.exists() && cachedFile.canRead()) {
                int readBytes = 0;
                int offset = 0;
                byte[] buf = new byte[COPY_BUFFER_SIZE];
                randomAccessFile = new RandomAccessFile(cachedFile, "r");
                while (true) {
                    readBytes = randomAccessFile.read(buf);
                    // A read returns -1 at end of file, which ends the loop.
                    if (readBytes <= 0) {
                        break;
                    }
                    // Decode the data before passing it onto the output file
                    Encoder.encode(buf, offset);
                    fos.write(buf, 0, readBytes);
                    offset += readBytes;
                }
            }
        } catch (Exception e) {
            Log.e(LOGKEY, Utilities.generateMessageFromException("Error reading cached file: ", e));
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    Log.e(LOGKEY, Utilities.generateMessageFromException("Error closing file reader: ", e));
                }
            }
        }
    }

    /**
     * Updates the HTTP cache information for the specified cacheId
     *
     * @param cacheId     cacheId to update
     * @param mimeType    the new mimeType
     * @param maxAge      the new max age
     * @param resolvedKey the resolved key
     * @param length      the expected length
     */
    public void updateHttpCache(int cacheId, String mimeType, long maxAge, String resolvedKey, int length) {
        // Both date columns are reset to now, so the item's age restarts at 0 and it becomes
        // newest for eviction. access_count is left unchanged.
        String [] parms = {Integer.toString(cacheId)};
        ContentValues cv = new ContentValues(6);
        cv.put("mime_type", mimeType);
        cv.put("resolved_key", resolvedKey);
        cv.put("max_age", maxAge);
        cv.put("expected_length", length);
        // gmtDate() shifts the instant so that the default-zone formatter prints UTC wall time,
        // which is comparable with strftime('now').
        cv.put("last_accessed_date", dateFormat.format(this.gmtDate()));
        cv.put("creation_date", dateFormat.format(this.gmtDate()));
        this.getWritableDatabase().update("http_cache", cv, "cache_id=?", parms);
    }

    /**
     * Marks a cached file's last access date to now
     *
     * @param cacheId the cache id to mark
     */
    void markCacheTime(int cacheId) {
        String[] parms = {Integer.toString(cacheId)};
        ContentValues cv = new ContentValues(1);
        // This moves the item later in deleteOldestBytes' ordering and starts its 60-second
        // exemption from eviction.
        cv.put("last_accessed_date", dateFormat.format(this.gmtDate()));
        this.getWritableDatabase().update("http_cache", cv, "cache_id=?", parms);
    }

    /**
     * Adds a new item to the database with default
     *
     * @param resource    the raw resource string
     * @param mimeType    mimeType of the type
     * @param maxAge      the maxAge
     * @param resolvedKey the resolved key for the resource
     * @param length      expected length of the resource in bytes
     * @return the new cache id from the database
     */
    public int addToHttpCache(String resource, String mimeType, long maxAge, String resolvedKey, long length) {
        // The dates and access_count take their column defaults. insert() returns -1 on failure,
        // so this method then returns -1. The row id is narrowed to int.
        ContentValues cv = new ContentValues(5);
        cv.put("url", resource);
        cv.put("mime_type", mimeType);
        cv.put("resolved_key", resolvedKey);
        cv.put("max_age", maxAge);
        cv.put("expected_length", length);
        return (int)this.getWritableDatabase().insert("http_cache", null, cv);
    }

    /**
     * Removes the provided cache resourceId from the database and the filesystem
     *
     * @param cacheId cacheId to be removed
     */
    public void deleteCacheForItem(int cacheId) {
        // The row is deleted first. The file is deleted synchronously, and only when media is
        // mounted; otherwise it stays on disk with no row.
        try {
            String args[] = {Integer.toString(cacheId)};
            this.getWritableDatabase().delete("http_cache", "cache_id=?", args);
            if (Utilities.isMediaMounted()) {
                this.deleteCachedFile(this.getPathForCacheId(cacheId));
            }
        } catch (Exception e) {
            Log.e(LOGKEY, Utilities.generateMessageFromException("Error removing item from cache: " + cacheId + " (", e) + ")");
        }
    }

    /**
     * Creates or appends data to the cached item with the provided cacheId
     *
     * @param cacheId    the cacheId
     * @param data       a byte array of data to append to the output file
     * @param dataStart  the offset data should be written at
     * @param dataLength the number of bytes to append the file
     */
    void addDataToCachedFile(int cacheId, byte[] data, int dataStart, int dataLength) {
        // Bytes are always appended, and dataStart is used only for encoding. Callers must
        // therefore pass chunks in order, with dataStart equal to the current file length. For
        // example, 100-byte chunks go at 0, 100, 200 and so on. A dataStart of 0 discards any
        // existing file first.
        FileOutputStream fos = null;
        try {
            this.ensureCacheDirectoryExists();
            File cachedFile = this.getPathForCacheId(cacheId);
            if (cachedFile != null) {
                if (dataStart == 0 && cachedFile.exists()) {
                    cachedFile.delete();
                }
                if (!cachedFile.exists()) {
                    cachedFile.createNewFile();
                }
                if (cachedFile.exists() && cachedFile.canWrite()) {
                    fos = new FileOutputStream(cachedFile, true);
                    // Encode the data before handing it to the cache
                    Encoder.encode(data, dataStart);
                    fos.write(data, 0, dataLength);
                }
            }
        } catch (Exception e) {
            Log.e(LOGKEY, Utilities.generateMessageFromException("Error writing file: ", e));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(LOGKEY, Utilities.generateMessageFromException("Error closing file writer: ", e));
                }
            }
        }
    }

    /**
     * Will delete the oldest files in the cache until there are a specified number of bytes that have been freed
     * in the cache
     *
     * @param bytes the minimum number of bytes to delete from the cache
     */
    void deleteOldestBytes(int bytes) {
        // Only items untouched for over 60 seconds are eligible, oldest first. Rows stop being
        // taken once the summed expected_length reaches the request. A request of 500 against
        // items of 200, 200 and 300 removes all three, for a total of 700. Since the test follows
        // the add, a request of 0 or less still removes one item. If too few items are eligible,
        // less than the request is freed.
        String[] columns = {"cache_id", "expected_length"};
        ArrayList<File> filesToDelete = new ArrayList<File>();
        int totalSize = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            // Dates are compared as seconds since the epoch. A limit of null means every eligible
            // row can be visited.
            cursor = db.query("http_cache", columns, "strftime('%s', 'now') - strftime('%s', last_accessed_date) > 60", null, null, null, "last_accessed_date asc", null);
            while(cursor.moveToNext()) {
                totalSize += cursor.getInt(1);
                filesToDelete.add(this.startDeleteCacheForItem(cursor.getInt(0)));
                if (totalSize >= bytes) {
                    break;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (filesToDelete.size() > 0) {
            this.deleteCachedFiles(filesToDelete);
        }
    }

    /**
     * Uncompresses a zip file's contents into the cache, one cache item per entry
     * @param cacheId the integer cache id to expand
     */
    void expandZipFile(int cacheId) {
        ZipFile zipFile;
        InputStream zipEntryInputStream;
        try {
            if (Utilities.isMediaMounted()) {
                CacheResponse cacheResponse = this.checkCacheStatus(cacheId);
                if (cacheResponse != null) {
                    Log.i(LOGKEY, "Expanding " + cacheResponse.url);
                    File temporaryFile = File.createTempFile("ZipExtractor", ".zip");
                    FileOutputStream temporaryFileWriter = new FileOutputStream(temporaryFile, true);
                    this.copyCachedFile(cacheId, temporaryFileWriter);
                    temporaryFileWriter.close();
                    zipFile = new ZipFile(temporaryFile);
                    Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

                    // Copy each zip entry into the cache under the zip's URL
                    byte[] buf = new byte[100000];
                    while (zipEntries.hasMoreElements()) {
                        ZipEntry zipEntry = zipEntries.nextElement();
                        zipEntryInputStream = zipFile.getInputStream(zipEntry);
                        String entryFilename = cacheResponse.url + "/" + zipEntry.getName();
                        Log.i(LOGKEY, "Found " + entryFilename + " in a zip file");
                        int newCacheId = this.addToHttpCache(entryFilename, guessMimeTypeFromFile(entryFilename), cacheResponse.maxAge, entryFilename, zipEntry.getSize());
                        int bytesRead = 0;
                        int currentPosition = 0;
                        // currentPosition gives each chunk its file offset for encoding. The first
                        // chunk, at 0, discards any file already present under the new id.
                        while ((bytesRead = zipEntryInputStream.read(buf)) > 0) {
                            this.addDataToCachedFile(newCacheId, buf, currentPosition, bytesRead);
                            currentPosition += bytesRead;
                        }
                        zipEntryInputStream.close();
                    }
                    zipFile.close();
                    temporaryFile.delete();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks to see if a specified resource is cached and returns some basic information about that item
     *
     * @param cacheId the cache id of the item
     * @return the cache information, or null if the item is not cached
     */
    private CacheResponse checkCacheStatus(int cacheId) {
        // This is the same query as the public overload, but keyed by id, and it also returns the
        // url as column 6.
        String[] columns = {"cache_id", "mime_type", "strftime('%s', 'now') - strftime('%s', creation_date)", "max_age", "resolved_key", "expected_length", "url"};
        String[] parms = {Integer.toString(cacheId)};
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query("http_cache", columns, "cache_id=?", parms, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                int cId = cursor.getInt(0);
                return new CacheResponse(cId, cursor.getLong(2), cursor.getLong(3), cursor.getInt(5), checkCachedFileSize(cId), cursor.getString(6), cursor.getString(1), cursor.getString(4));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Removes the provided cache resourceId from the database as a precursor to deleting the cache file. Used by
     * deleteOldestBytes so the files can be deleted on a background thread
     *
     * @param cacheId cacheId to be removed
     * @return the cache file to delete, or null
     */
    private File startDeleteCacheForItem(int cacheId) {
        // Only the row is removed here, and the path is returned for deletion later. The path is
        // returned even if no row matched. The result is null only when an exception occurs.
        File cache = null;
        try {
            String args[] = {Integer.toString(cacheId)};
            this.getWritableDatabase().delete("http_cache", "cache_id=?", args);
            cache = this.getPathForCacheId(cacheId);
        } catch (Exception e) {
            Log.e(LOGKEY, Utilities.generateMessageFromException("Error removing item from cache: " + cacheId + " (", e) + ")");
        }
        return cache;
    }

    /**
     * Makes sure the cache directory exists
     */
    private void ensureCacheDirectoryExists() {
        File cacheDir = this.getPathForCache();
        if (cacheDir != null && !cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * Provides a Date object adjusted from local time to GMT with adjustments for DST
     * @return Date adjusted for GMT and DST offsets
     */
    private Date gmtDate() {
        // This shifts the instant so that a default-zone format prints UTC wall time. Take a zone
        // with a +1h raw offset and +1h DST, at 13:00 UTC: the local text reads 15:00. After the
        // raw shift it reads 14:00, and after the DST shift it reads 13:00. The DST step is kept
        // only if the shifted instant is still in daylight time.
        Date date = new Date();
        TimeZone tz = TimeZone.getDefault();
        Date ret = new Date(date.getTime() - tz.getRawOffset());
        if (tz.inDaylightTime(ret)) {
            Date dstDate = new Date(ret.getTime() - tz.getDSTSavings());
            if (tz.inDaylightTime(dstDate)) {
                ret = dstDate;
            }
        }
        return ret;
    }

    /**
     * Figures out the size of a local file
     * @param cacheId the cache id of the item
     * @return size of the file in bytes
     */
    private int checkCachedFileSize(int cacheId) {
        // Returns 0 for a missing file and on any error, so a missing file and an empty file look
        // the same.
        File cachedFile;
        try {
            cachedFile = this.getPathForCacheId(cacheId);
            if (cachedFile != null && cachedFile.exists()) {
                return (int) cachedFile.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the path to the on-disk cache folder
     *
     * @return the path to the cache folder as a file
     */
    private File getPathForCache() {
        if (pathForCache == null) {
            // The folder sits under external storage. Its path is fixed on first use, even if
            // storage state changes later.
            pathForCache = new File(Environment.getExternalStorageDirectory(),RELATIVE_CACHE_FOLDER);
        }
        return pathForCache;
    }

    /**
     * Returns the path to the cache item based on the provided cacheId
     *
     * @param cacheId cacheId to return
     * @return full path to the cache item
     */
    public File getPathForCacheId(int cacheId) {
        File cacheFolder = this.getPathForCache();
        // The leading slash still resolves under the folder, so id 42 maps to
        // ".../quantiamd/cache/42".
        return cacheFolder != null ? new File(cacheFolder,"/" + cacheId) : null;
    }

    /**
     * Deletes the cache item from the filesystem
     *
     * @param file the file to delete
     */
    private void deleteCachedFile(File file) {
        // A null or missing file is a no-op. A failed delete is only logged.
        if (file != null && file.exists()) {
            if (!file.delete()) {
                Log.e(LOGKEY, "Couldn't delete file: " + file);
            }
        }
    }

    /**
     * Deletion runs asynchronously on DownloadManager's pool, so callers must not change the list
     * after passing it.
     */
    private void deleteCachedFiles(final ArrayList<File> files) {
        DownloadManager.threadPool().execute(new Runnable() {
            @Override
            public void run() {
                for (File file : files) {
                    deleteCachedFile(file);
                }
            }
        });
    }

    /**
     * Try to guess mime type based on item extension
     *
     * @param file the filename to guess
     * @return `String` guessed mime type
     */
    private String guessMimeTypeFromFile(String file) {
        // The suffix match is case-sensitive, so "a.PNG" gives "". Unknown types give the empty
        // string, which still satisfies the NOT NULL on mime_type.
        return file.endsWith(".spx") ? "audio/speex" : (file.endsWith(".mp3") ? "audio/x-mpeg" : (file.endsWith(".jpg") ? "image/jpeg" : (file.endsWith(".gif") ? "image/gif" : (file.endsWith(".png") ? "image/png" : (file.endsWith(".html") ? "text/html" : (file.endsWith(".css") ? "text/css" : (file.endsWith(".pdf") ? "application/pdf" : "")))))));
    }

    /**
     * Sets the count on a single row.
     */
    public void setAccessCount(int cacheId, int accessCount) {
        String [] parms = {Integer.toString(cacheId)};
        ContentValues cv = new ContentValues(1);
        cv.put("access_count", accessCount);
        this.getWritableDatabase().update("http_cache", cv, "cache_id=?", parms);
    }

    /**
     * Relabels every row whose count is oldAccessCount; for example, all rows at 2 become 5.
     */
    public void updateAccessCount(int oldAccessCount, int newAccessCount) {
        String [] parms = {Integer.toString(oldAccessCount)};
        ContentValues cv = new ContentValues(1);
        cv.put("access_count", newAccessCount);
        this.getWritableDatabase().update("http_cache", cv, "access_count=?", parms);
    }
}
