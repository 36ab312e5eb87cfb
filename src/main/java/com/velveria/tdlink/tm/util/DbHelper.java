/*
 * Creates and opens the app's SQLite database through a single SQLiteOpenHelper and builds the
 * three tables on first open. Services get the database with getDbHelper(context).openDb() and run
 * their own queries on it.
 */
package com.velveria.tdlink.tm.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one database helper of the process. It holds the schema.
 */
public class DbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "tdlink_tm.db";
	/**
	 * SQLiteOpenHelper calls onUpgrade when this number is higher than the version stored in the
	 * database file.
	 */
	private static final int DB_VERSION = 1;

	private static DbHelper sDbHelper;

	private DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Returns the helper of the process, created on the first call. A null context (a fragment
	 * not attached yet) gets the existing helper.
	 */
	public static synchronized DbHelper getDbHelper(Context context) {
		// synchronized, so two threads making the first call at once still get a single helper;
		// the application context is used instead of the caller's.
		if (sDbHelper == null && context != null) {
			sDbHelper = new DbHelper(context.getApplicationContext());
		}
		// Null when no helper exists yet and the context is null.
		return sDbHelper;
	}

	public SQLiteDatabase openDb() {
		// Creates the file and runs onCreate on first use; later calls return the database that is
		// already open.
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE meter_profile ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "mac_address TEXT, "
				+ "device_model TEXT, "
				+ "serial_number TEXT, "
				+ "last_import BLOB, "
				+ "is_demo INTEGER DEFAULT 0)");
		// measure_date is in ms since the epoch.
		db.execSQL("CREATE TABLE temperature_record ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "meter_profile_id INTEGER, "
				+ "temperature REAL, "
				+ "ambient_temperature REAL, "
				+ "measure_date INTEGER, "
				+ "is_demo INTEGER DEFAULT 0, "
				+ "is_uploaded INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE setting ("
				+ "setting_key TEXT PRIMARY KEY, "
				+ "setting_value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists so far.
	}
}
