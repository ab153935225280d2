/*
 * Creates the cache and log tables when SQLite first builds the database file. On a version change
 * it drops and rebuilds only the cache table. ASVSQLiteAdapter supplies the table and column names
 * and relies on the column order written here.
 */
package com.miveto.sdk.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This has the queries to create the database and table for caching and reporting small error log
 */
public class ASVSQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Creates the caching table
	 */
	private static final String SCRIPT_CREATE_DATABASE = "CREATE TABLE IF NOT EXISTS " + 
			ASVSQLiteAdapter.DB_TABLE + " (" + 
			ASVSQLiteAdapter.KEY_ID  + " INTEGER PRIMARY KEY, " +
			ASVSQLiteAdapter.KEY_DOWNLOAD_URL + " VARCHAR(255), " + 
			ASVSQLiteAdapter.KEY_LOCAL_FILENAME + " VARCHAR(255), " + 
			ASVSQLiteAdapter.KEY_FILESIZE + " INT(8), " + 
			ASVSQLiteAdapter.KEY_UPDATED_DATE + " INT(15)" + 
			");";

	/**
	 * Creates the error log table
	 */
	private static final String SCRIPT_CREATE_LOG_DATABASE = "CREATE TABLE IF NOT EXISTS " + 
			ASVSQLiteAdapter.DB_LOG_TABLE + " (" + 
			ASVSQLiteAdapter.KEY_ID  + " INTEGER PRIMARY KEY, " +
			ASVSQLiteAdapter.KEY_DATE_TIME + " INT(20), " + 
			ASVSQLiteAdapter.KEY_LOG_MESSAGE + " VARCHAR(50)" +
			");";

	public ASVSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {

		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// IF NOT EXISTS lets onUpgrade rerun this without failing on the log table it keeps.
		// SQLite gives any type containing INT integer affinity and ignores the length in
		// VARCHAR(255), so none of the sizes in these scripts are enforced.
		db.execSQL(SCRIPT_CREATE_DATABASE);
		db.execSQL(SCRIPT_CREATE_LOG_DATABASE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Cached rows are lost on upgrade, while their files stay on disk until cleanCaches
		// removes them by age; the log table survives.
		db.execSQL("DROP TABLE IF EXISTS " + ASVSQLiteAdapter.DB_TABLE);
		onCreate(db);
	}
}
