/*
 * Writes key-value pairs into the setting table and empties the reading and profile tables; this
 * class never deletes setting rows.
 */
package com.velveria.tdlink.tm.service;

import java.util.HashMap;
import java.util.Map;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps the settings table and clears the stored data.
 */
public class SettingService {

	private SQLiteDatabase mDb;

	private SettingService(SQLiteDatabase db, boolean isDemo) {
		mDb = db;
	}

	public static SettingService newInstance(SQLiteDatabase db, boolean isDemo) {
		return new SettingService(db, isDemo);
	}

	/**
	 * Inserts each pair, replacing a stored value of the same key.
	 */
	public void updateSettingConfig(HashMap<String, String> settings) {
		// An empty map writes nothing.
		for (Map.Entry<String, String> entry : settings.entrySet()) {
			ContentValues values = new ContentValues();
			values.put("setting_key", entry.getKey());
			values.put("setting_value", entry.getValue());
			// replace works because setting_key is the primary key: the old row for the key is
			// removed and the new one inserted, and a null value is stored as NULL.
			mDb.replace("setting", null, values);
		}
	}

	/**
	 * Deletes all readings and meter profiles.
	 */
	public void resetDataBase() {
		mDb.delete("temperature_record", null, null);
		mDb.delete("meter_profile", null, null);
	}
}
