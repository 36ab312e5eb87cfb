/*
 * Exports every stored temperature reading to a CSV file, then offers that file to a share
 * chooser. ExportToCSV reads the demo flag from shared preferences and queries all records through
 * AnalysisService. It writes one row per reading, with DateUtils formatting the date and time
 * columns. Only after the file is written and closed does it build the ACTION_SEND intent, so a
 * failed write never opens the chooser.
 */
package com.velveria.tdlink.tm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.velveria.tdlink.tm.R;
import com.velveria.tdlink.tm.service.AnalysisService;
import com.velveria.tdlink.tm.vo.TMRecordVO;

public class ShareUtils {

	private static final String TAG = "ShareUtils";

	/**
	 * Writes all stored readings to tm_records.csv and offers the file to share.
	 */
	public static void ExportToCSV(Activity activity, FragmentManager fm) {
		// The preference comes back as an object. Going through toString and Boolean.valueOf
		// yields false for the default and for any text other than "true".
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity,
				"DEMO_MODE", Boolean.valueOf(false)).toString());
		AnalysisService analysisService = AnalysisService.newInstance(
				DbHelper.getDbHelper(activity).openDb(), isDemo);
		// No end limit: every reading is exported.
		List<TMRecordVO> records = analysisService.findTemperatureRecords(null, new Date(Long.MAX_VALUE), isDemo);

		// getExternalFilesDir returns null when shared storage is unavailable, and the file then
		// goes to the app's cache directory instead.
		File dir = activity.getExternalFilesDir(null);
		if (dir == null) {
			dir = activity.getCacheDir();
		}
		// The file name is the same every time, so a new export overwrites the previous file.
		File file = new File(dir, "tm_records.csv");

		// A point as decimal mark whatever the locale, so the comma only separates columns.
		DecimalFormat format = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));
		// The device locale shapes the date column, while numbers keep the US format; a reading of
		// 36.6 is written as 36.60.
		Locale locale = activity.getResources().getConfiguration().locale;
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			writer.write("Date,Time,Temperature(°C)\n");
			for (TMRecordVO record : records) {
				Date date = record.getMeasureDate();
				writer.write(DateUtils.getDateString(activity, locale, date, false, false) + ","
						+ DateUtils.getTimeString(activity, date) + ","
						+ format.format(record.getTemperature()) + "\n");
			}
		} catch (IOException e) {
			// Returning here skips the share intent. The finally block still closes the writer
			// first.
			Log.e(TAG, "CSV export failed", e);
			return;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					// A failed close is only logged, and the file is still shared afterwards.
					Log.e(TAG, "CSV close failed", e);
				}
			}
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/csv");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.setting_csv)));
	}
}
