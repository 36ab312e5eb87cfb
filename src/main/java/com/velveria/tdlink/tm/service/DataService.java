/*
 * Lists the readings still to upload, for the demo or real set chosen at creation, and marks one
 * reading uploaded by its id. Rows are mapped by AnalysisService.readRecords.
 */
package com.velveria.tdlink.tm.service;

import java.util.List;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.tm.vo.TMRecordVO;

/**
 * Reads and marks the readings for the upload.
 */
public class DataService {

	private SQLiteDatabase mDb;
	private boolean mIsDemo;

	private DataService(SQLiteDatabase db, boolean isDemo) {
		mDb = db;
		mIsDemo = isDemo;
	}

	public static DataService newInstance(SQLiteDatabase db, boolean isDemo) {
		return new DataService(db, isDemo);
	}

	/**
	 * Readings not uploaded yet, oldest first.
	 */
	public List<TMRecordVO> findNotUploadedTemperatureRecords() {
		// Ordered by date and then by _id, so readings with equal dates keep the order they were
		// inserted in.
		return AnalysisService.readRecords(mDb.query("temperature_record", new String[] { "_id", "temperature", "measure_date" },
				"is_uploaded = 0 AND is_demo = ?", new String[] { mIsDemo ? "1" : "0" },
				null, null, "measure_date, _id"));
	}

	public void updateRecordUploaded(long id) {
		ContentValues values = new ContentValues();
		values.put("is_uploaded", 1);
		// An id with no row updates nothing and raises no error.
		mDb.update("temperature_record", values, "_id = ?", new String[] { String.valueOf(id) });
	}
}
