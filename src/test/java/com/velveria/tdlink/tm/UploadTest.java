/*
 * Drives UploadActivity end to end against a local UploadServer. setUp clears statics, starts the
 * server, and writes its URL and the group and patient ids into preferences. It then imports two
 * readings, at FIRST and one minute later, through ImportService. Each upload() call builds the
 * activity, waits for the service to report a final state and unbind, checks the alert text, and
 * presses OK. The tests then compare what the server stored with the is_uploaded column.
 */
package com.velveria.tdlink.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.tdlink.tm.service.ImportService;
import com.velveria.tdlink.tm.service.SettingService;
import com.velveria.tdlink.tm.util.DbHelper;
import com.velveria.tdlink.tm.util.SharePreferencesUtils;
import com.velveria.tdlink.uploadserver.UploadServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/** Issue 6: UploadActivity sends the readings not yet uploaded to the upload server. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * Base time in ms; the readings sit at FIRST and FIRST + 60000.
	 */
	private static final long FIRST = 1734567890000L;

	private Application mApp;
	private UploadServer mServer;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		mApp = RuntimeEnvironment.getApplication();
		mServer = new UploadServer();
		mServer.start();
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "UPLOAD_SERVER_URL", mServer.getUrl());
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "GROUP_ID", "G7");
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "PATIENT_ID", "P42");
		storeReadings();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void uploadsEachReadingOnce() throws Exception {
		upload(R.string.upload_message_upload_successful);
		assertEquals(UploadRecordService.MESSAGE_STATE_UPLOAD_DONE, UploadRecordService.sLastState);
		List<JSONObject> received = mServer.getReceived();
		assertEquals(2, received.size());
		// Import received the newer reading first (37.5, then 36.5), yet the server must get them
		// oldest first: index 0 has measureDate FIRST and 36.5, and index 1 has FIRST + 60000 and
		// 37.5.
		for (int i = 0; i < 2; i++) {
			assertEquals("G7", received.get(i).getString("groupId"));
			assertEquals("P42", received.get(i).getString("patientId"));
			assertEquals(FIRST + i * 60000, received.get(i).getLong("measureDate"));
		}
		assertEquals(36.5, received.get(0).getDouble("temperature"), 0.001);
		assertEquals(37.5, received.get(1).getDouble("temperature"), 0.001);
		// Both rows are marked as uploaded, in measure_date order.
		assertEquals("[1, 1]", uploadedFlags());

		// No row is left with is_uploaded 0, so nothing is sent and the server still holds exactly
		// 2.
		upload(R.string.upload_message_no_record);
		assertEquals(UploadRecordService.MESSAGE_STATE_NO_RECORD_TO_UPLOAD, UploadRecordService.sLastState);
		assertEquals(2, mServer.getReceived().size());

		// the same readings again after a reset: the server refuses them, they stay not uploaded
		SettingService.newInstance(db(), false).resetDataBase();
		storeReadings();
		// After the reset, the re-imported rows have the same groupId, patientId and measureDate
		// as the stored ones, so the server's duplicate check rejects each of them.
		upload(R.string.upload_message_upload_fail);
		assertEquals(UploadRecordService.MESSAGE_STATE_UPLOAD_FAIL, UploadRecordService.sLastState);
		assertEquals("[0, 0]", uploadedFlags());
	}

	@Test
	public void noIdsOrNoServerSendsNothing() throws Exception {
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "PATIENT_ID", "");
		// With an empty patient id, the run ends in the params error state. The server stores
		// nothing and no row is flagged.
		upload(R.string.upload_message_params_error);
		assertEquals(UploadRecordService.MESSAGE_STATE_UPLOAD_PARAMS_ERROR, UploadRecordService.sLastState);
		assertEquals(0, mServer.getReceived().size());
		assertEquals("[0, 0]", uploadedFlags());

		SharePreferencesUtils.setValueToSharedPreferences(mApp, "PATIENT_ID", "P42");
		// With the server stopped, its port refuses connections, which the app must report as a
		// connect failure with the rows left unflagged.
		mServer.stop();
		upload(R.string.upload_message_connect_fail);
		assertEquals(UploadRecordService.MESSAGE_STATE_CONNECT_FAIL, UploadRecordService.sLastState);
		assertEquals("[0, 0]", uploadedFlags());
	}

	/** Starts UploadActivity, waits for the end of the upload, checks the alert and presses OK. */
	private void upload(int message) throws Exception {
		UploadActivity activity = Robolectric.buildActivity(UploadActivity.class,
				new Intent(mApp, UploadActivity.class)).setup().get();
		TestSupport.waitFor("end of upload", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both are needed. The final states must be numbered above
				// MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE, and sBound false shows the activity has
				// unbound after the last message.
				return UploadRecordService.sLastState > UploadRecordService.MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE
						&& !UploadRecordService.sBound;
			}
		});
		// Runs whatever the last message posted, such as showing the alert, before the alert is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(message), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click's effects so the activity is finishing by the next check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	private void storeReadings() {
		List<AbstractRecord> records = new ArrayList<AbstractRecord>();
		records.add(new TemperatureRecord(37.5, 25.0, new Date(FIRST + 60000)));
		records.add(new TemperatureRecord(36.5, 25.0, new Date(FIRST)));
		// The ambient value 25.0 is the same in both readings; only the object temperature and the
		// time differ.
		new ImportService(db(), false, mApp).importMedicalRecords(records, null, false);
	}

	private SQLiteDatabase db() {
		// Goes through the DbHelper singleton, which reset clears between tests, so each test
		// opens its own.
		return DbHelper.getDbHelper(mApp).openDb();
	}

	private String uploadedFlags() {
		List<Integer> flags = new ArrayList<Integer>();
		// Sorting by measure_date makes the string follow reading time, not insert order; for
		// example "[1, 0]" would mean only the FIRST reading was flagged.
		Cursor c = db().rawQuery("SELECT is_uploaded FROM temperature_record ORDER BY measure_date", null);
		while (c.moveToNext()) {
			flags.add(c.getInt(0));
		}
		c.close();
		return flags.toString();
	}
}
