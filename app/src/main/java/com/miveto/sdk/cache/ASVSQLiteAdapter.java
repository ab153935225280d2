/*
 * Wraps one SQLiteDatabase holding two tables: a cache table mapping a download URL to a local
 * file name, size and modification time, and a log table of time and message pairs. openToRead or
 * openToWrite must be called before any other method, since every query uses the handle they set.
 * Lookups scan the whole cache table and read columns by position. They therefore depend on the
 * column order fixed by ASVSQLiteHelper: _id, DownloadUrl, LocalFilename, FileSize, UpdatedDate.
 */
package com.miveto.sdk.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.miveto.sdk.init.ASVAdSubManager;

import java.util.ArrayList;

/**
 * ASVSqliteAdapter creates database for methods to create table, insert data, get data from database and delete data.
 */
public class ASVSQLiteAdapter {
	public static final String DB_NAME = "asvcacheads.db";
	public static final int DB_VERSION = 1;
	public static final String DB_TABLE = "caching";
	public static final String DB_LOG_TABLE = "logtable";
	public static final String KEY_ID = "_id";
	public static final String KEY_DOWNLOAD_URL = "DownloadUrl";
	public static final String KEY_LOCAL_FILENAME = "LocalFilename";
	public static final String KEY_FILESIZE = "FileSize";
	public static final String KEY_UPDATED_DATE = "UpdatedDate";
	public static final String KEY_DATE_TIME = "DateTime";
	public static final String KEY_LOG_MESSAGE = "Message";

	private ASVSQLiteHelper sqLiteHelper;
	private SQLiteDatabase sqLiteDatabase;
	private Context context;

	public ASVSQLiteAdapter(Context c) {
		this.context = c;
	}

	/**
	 * Set previous created database to read mode
	 * @return
	 * @throws SQLException
	 */
	public ASVSQLiteAdapter openToRead() throws SQLException {

		// A new helper is built on every call, but a database that is already open is kept.
		sqLiteHelper = new ASVSQLiteHelper(context, DB_NAME, null, DB_VERSION);
		if(sqLiteDatabase == null || !sqLiteDatabase.isOpen()){
			sqLiteDatabase = sqLiteHelper.getReadableDatabase();
		}
		return this;
	}

	/**
	 * Set previous created database to write mode
	 * @return
	 * @throws SQLException
	 */
	public ASVSQLiteAdapter openToWrite() throws SQLException {

		sqLiteHelper = new ASVSQLiteHelper(context, DB_NAME, null, DB_VERSION);
		// This follows the same reuse rule as openToRead, so after openToRead this keeps the
		// handle openToRead returned rather than fetching a writable one.
		if(sqLiteDatabase == null || !sqLiteDatabase.isOpen()){
			sqLiteDatabase = sqLiteHelper.getWritableDatabase();
		}
		return this;
	}

	/**
	 * Insert ads images url, filepath etc into database
	 * @param DownloadUrl
	 * @param LocalFilename
	 * @param FileSize
	 * @param UpdatedDate
	 * @return
	 */
	public long insert(String DownloadUrl, String LocalFilename,
			long FileSize, long UpdatedDate) {

		final ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_DOWNLOAD_URL, DownloadUrl);
		contentValues.put(KEY_LOCAL_FILENAME, LocalFilename);
		contentValues.put(KEY_FILESIZE, FileSize);
		contentValues.put(KEY_UPDATED_DATE, UpdatedDate);

		// Returns the new row id, or -1 when SQLite's insert fails. Nothing here stops two rows
		// from sharing one URL.
		return sqLiteDatabase.insert(DB_TABLE, null, contentValues);
	}

	/**
	 * Delete all data from database
	 * @return
	 */
	public int deleteAll() {

		// Clears only the cache table and returns the number of rows removed. Files on disk and
		// the log table are untouched.
		return sqLiteDatabase.delete(DB_TABLE, null, null);
	}

	/**
	 * Get local filename from a required image
	 * @param downloadUrl
	 * @return
	 */
	public String getLocalFilename(String downloadUrl) {

		String fileName = null;
		// Reads every row rather than filtering in SQL. downloadUrl must be non-null, and when
		// several rows match, the last one read wins. On an empty table moveToPosition(0) fails,
		// isAfterLast is true, and null comes back.
		Cursor cursor = sqLiteDatabase.query(DB_TABLE, null, null, null, null, null, null);
		cursor.moveToPosition(0);
		while(!cursor.isAfterLast()) {

			// Index 1 is DownloadUrl and index 2 is LocalFilename in the helper's column order.
			String rcvedUrls = cursor.getString(1);
			if(downloadUrl.equals(rcvedUrls)) {

				fileName = cursor.getString(2);
			}
			cursor.moveToNext();
		}
		if(cursor != null && !cursor.isClosed()) cursor.close();
		return fileName;
	}

	/**
	 * Returns true only when the given url list is empty
	 * @param urls
	 * @return
	 */
	public boolean isExist(ArrayList<String> urls) {

		boolean status = false;
		int size;
		size = urls.size();
		for(String url : urls) {

			Cursor cursor = sqLiteDatabase.query(DB_TABLE, null, null, null, null, null, null);
			cursor.moveToPosition(0);
			while(!cursor.isAfterLast()) {

				String rcvedUrls = cursor.getString(1);
				if(url.equals(rcvedUrls)) {
				}
				cursor.moveToNext();
			}
			if(size == 0){

				status  = true; 
			}
			if(cursor != null && !cursor.isClosed()) cursor.close();
		}
		return status;
	}

	/**
	 * Check whether a required url exist in database or not
	 * @param url
	 * @return
	 */
	public Boolean isUrlExist(String url) {

		Boolean status = false;
		// Uses the same full scan as getLocalFilename. url must be non-null, and true means at
		// least one row holds exactly this string.
		Cursor cursor = sqLiteDatabase.query(DB_TABLE, null, null, null, null, null, null);
		cursor.moveToPosition(0);
		while(!cursor.isAfterLast()) {

			String rcvedUrls = cursor.getString(1);
			if(url.equals(rcvedUrls)) {

				status = true; 
			}
			cursor.moveToNext();
		}
		if(cursor != null && !cursor.isClosed()) cursor.close();
		return status;
	}

	/**
	 * Delete a row from database by updated date
	 * @param updatedDate
	 */
	public void deleteRow(String updatedDate) {

		Cursor cursor = sqLiteDatabase.query(DB_TABLE, null, null, null, null, null, null);
		cursor.moveToPosition(0);
		while(!cursor.isAfterLast()) {

			// Index 4 is UpdatedDate, read as text so it compares against the decimal string built
			// from File.lastModified in ASVCacheStore.
			String rcvedDate = cursor.getString(4);
			if(updatedDate.equals(rcvedDate)) {

				// The delete uses the same value as its SQL argument, so every row with that date
				// goes at once. Later matching rows in the already open cursor just run a delete
				// that removes nothing.
				sqLiteDatabase.delete(DB_TABLE, KEY_UPDATED_DATE + "=?", new String[] { updatedDate });
			}
			cursor.moveToNext();
		}
		if(cursor != null && !cursor.isClosed()) cursor.close();
	}

	/**
	 * Insert error log report into database
	 * @param logDatenTime
	 * @param logMsg
	 * @return
	 */
	public long insert(String logDatenTime, String logMsg) {

		final ContentValues contValues = new ContentValues();
		contValues.put(KEY_DATE_TIME, logDatenTime);
		contValues.put(KEY_LOG_MESSAGE, logMsg);

		// Log rows are written through the same handle as cache rows; the return is the row id, or
		// -1 on failure.
		return sqLiteDatabase.insert(DB_LOG_TABLE, null, contValues);
	}

	/**
	 * Query all rows of the log table
	 * @return
	 */
	public Cursor queueAll() {
		Cursor cursor = null;
		// The caller owns the returned cursor and has to close it.
		cursor = sqLiteDatabase.query(DB_LOG_TABLE, null, null, null, null, null, null);
		return cursor;
	}

	/**
	 * Delete all log report from database
	 * @return
	 */
	public int deleteAllLogs() {

		return sqLiteDatabase.delete(DB_LOG_TABLE, null, null);
	}

	/**
	 * Close database connectivity
	 */
	public void close() {

		// Closing goes through the helper built by the latest open call, which also closes the
		// database it handed out. The check looks at the static adapter in ASVAdSubManager, not at
		// this instance.
		if(ASVAdSubManager.mySQLiteAdapter != null){

			sqLiteHelper.close();
		}
	}
}
