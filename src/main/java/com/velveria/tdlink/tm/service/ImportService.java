/*
 * Keeps the meter_profile table and writes the readings read from a meter into temperature_record.
 * A profile is found by MAC address, and its lastImport text marks where the previous import
 * stopped; importMedicalRecords stores only the records newer than that marker, and
 * updateMeterProfile writes a new marker back.
 */
package com.velveria.tdlink.tm.service;

import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.tdlink.tm.constant.TDLinkEnum;
import com.velveria.tdlink.tm.model.MeterProfile;

/**
 * Stores meter profiles and the readings read from a meter.
 */
public class ImportService {

	private SQLiteDatabase mDb;
	private boolean mIsDemo;

	public ImportService(SQLiteDatabase db, boolean isDemo, Context context) {
		mDb = db;
		mIsDemo = isDemo;
	}

	public int findMeterProfileCount(String macAddress) {
		return (int) DatabaseUtils.queryNumEntries(mDb, "meter_profile", "mac_address = ?",
				new String[] { macAddress });
	}

	public void insertMeterProfile(String macAddress, String deviceModel, String serialNumber) {
		ContentValues values = new ContentValues();
		values.put("mac_address", macAddress);
		values.put("device_model", deviceModel);
		values.put("serial_number", serialNumber);
		// Uses the demo flag given at construction. last_import stays NULL, so the first import
		// stores every record.
		values.put("is_demo", mIsDemo ? 1 : 0);
		mDb.insert("meter_profile", null, values);
	}

	/**
	 * The profile of this meter, or null when it has none.
	 */
	public MeterProfile findImportMeterProfile(String macAddress) {
		// Ordered by _id with a limit of 1, so when a MAC has several profiles the oldest one is
		// used.
		Cursor cursor = mDb.query("meter_profile",
				new String[] { "_id", "mac_address", "device_model", "serial_number", "last_import", "is_demo" },
				"mac_address = ?", new String[] { macAddress }, null, null, "_id", "1");
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			MeterProfile mp = new MeterProfile();
			mp.setId(cursor.getLong(0));
			mp.setMacAddress(cursor.getString(1));
			mp.setDeviceModel(cursor.getString(2));
			mp.setSerialNumber(cursor.getString(3));
			mp.setLastImport(cursor.getBlob(4));
			mp.setIsDemo(cursor.getInt(5));
			return mp;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Finds the row by id and leaves mac_address as stored; a null lastImport clears the marker.
	 */
	public void updateMeterProfile(MeterProfile mp) {
		ContentValues values = new ContentValues();
		values.put("last_import", mp.getLastImport());
		values.put("is_demo", mp.getIsDemo());
		values.put("device_model", mp.getDeviceModel());
		values.put("serial_number", mp.getSerialNumber());
		mDb.update("meter_profile", values, "_id = ?", new String[] { String.valueOf(mp.getId()) });
	}

	/**
	 * Stores the records, newest first, up to the one the profile imported last: that one and the
	 * older ones are stored already. Only temperature records are stored.
	 */
	public TDLinkEnum.ImportStatus importMedicalRecords(List<AbstractRecord> records, MeterProfile mp, boolean isDemo) {
		String lastImport = null;
		if (mp != null && mp.getLastImport() != null) {
			// Decoded with the platform default charset and compared with each record's text.
			lastImport = new String(mp.getLastImport());
		}

		int count = 0;
		for (AbstractRecord record : records) {
			// For example, with records R5, R4, R3, R2, R1 and lastImport equal to R3's text, R5
			// and R4 are stored and the loop stops at R3.
			if (lastImport != null
					&& lastImport.equals(record.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString())) {
				break;
			}
			// Other record types are skipped but still checked against lastImport above, so a
			// marker that is not a temperature record also stops the loop.
			if (record instanceof TemperatureRecord) {
				TemperatureRecord tr = (TemperatureRecord) record;
				ContentValues values = new ContentValues();
				// Without a profile, meter_profile_id stays NULL.
				if (mp != null) {
					values.put("meter_profile_id", mp.getId());
				}
				values.put("temperature", tr.getObjectTemperatureValue());
				values.put("ambient_temperature", tr.getAmbientTemperatureValue());
				values.put("measure_date", tr.getMeasureTime().getTime());
				values.put("is_demo", isDemo ? 1 : 0);
				mDb.insert("temperature_record", null, values);
				count++;
			}
		}

		// Counts stored temperature rows only, so an empty list or a marker on the first record
		// gives NoNewRecord. The profile's lastImport is not changed here.
		return count > 0 ? TDLinkEnum.ImportStatus.ImportSuccess : TDLinkEnum.ImportStatus.NoNewRecord;
	}
}
