/*
 * Queries temperature_record for the readings in a date range and turns cursor rows into
 * TMRecordVO objects. findTemperatureRecords builds the selection and its arguments, and
 * readRecords, which DataService shares, maps the rows and closes the cursor.
 */
package com.velveria.tdlink.tm.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.tm.vo.TMRecordVO;

/**
 * Reads the stored readings for the chart and the export.
 */
public class AnalysisService {

	private SQLiteDatabase mDb;

	private AnalysisService(SQLiteDatabase db, boolean isDemo) {
		mDb = db;
	}

	public static AnalysisService newInstance(SQLiteDatabase db, boolean isDemo) {
		return new AnalysisService(db, isDemo);
	}

	/**
	 * Readings measured before end (and from start on, when start is given), newest first.
	 */
	public List<TMRecordVO> findTemperatureRecords(Date start, Date end, boolean isDemo) {
		// end is exclusive and start inclusive, so a start at midnight and an end at the next
		// midnight select exactly that day. The arguments follow the order of the ? marks, which
		// puts start last.
		String selection = "is_demo = ? AND measure_date < ?";
		String[] args;
		if (start != null) {
			selection += " AND measure_date >= ?";
			args = new String[] { isDemo ? "1" : "0", String.valueOf(end.getTime()), String.valueOf(start.getTime()) };
		} else {
			args = new String[] { isDemo ? "1" : "0", String.valueOf(end.getTime()) };
		}

		// Newest first, with the higher _id first when two dates are equal.
		return readRecords(mDb.query("temperature_record", new String[] { "_id", "temperature", "measure_date" },
				selection, args, null, null, "measure_date DESC, _id DESC"));
	}

	/**
	 * Reads (_id, temperature, measure_date) rows and closes the cursor.
	 */
	static List<TMRecordVO> readRecords(Cursor cursor) {
		// Empty when the query matches nothing, never null.
		List<TMRecordVO> list = new ArrayList<TMRecordVO>();
		try {
			while (cursor.moveToNext()) {
				TMRecordVO vo = new TMRecordVO();
				vo.setId(cursor.getLong(0));
				vo.setTemperature(cursor.getDouble(1));
				vo.setMeasureDate(new Date(cursor.getLong(2)));
				list.add(vo);
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
