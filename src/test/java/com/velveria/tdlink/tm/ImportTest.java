/*
 * Robolectric tests of importing from a paired meter: the Import button opens the meter list, and
 * a tap starts ImportActivity. The tests then wait for ImportMeterRecordService to report a state
 * before checking broadcasts, alerts and database rows. setUp switches on the shadow Bluetooth
 * adapter with one bonded device whose address matches mMeter, loads three records a day apart
 * into the meter and starts MainActivity. One test covers a first import, a repeat with nothing
 * new and a later single record. The other covers Bluetooth switched off and a meter that does not
 * answer.
 */
package com.velveria.tdlink.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.pclinklibrary.meter.StandInMeter;
import com.velveria.tdlink.tm.fragment.ImportFragment;
import com.velveria.tdlink.tm.util.DbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/** Issue 5: the data screen's Import button imports the meter's records. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * One day in milliseconds, used to space out the meter's records.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private Application mApp;
	private BluetoothAdapter mAdapter;
	private StandInMeter mMeter;
	private ActivityController<MainActivity> mMain;
	private long mToday;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		mApp = RuntimeEnvironment.getApplication();
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(mAdapter).setEnabled(true);
		shadowOf(mAdapter).setBondedDevices(Collections.singleton(mAdapter.getRemoteDevice(MAC)));
		mMeter = new StandInMeter(MAC, "3140", "SN0001");
		// The newest record is a minute in the past, so all three are dated before the test runs.
		mToday = System.currentTimeMillis() - 60000;
		mMeter.addRecord(36.1, 25.0, new Date(mToday - 2 * DAY));
		mMeter.addRecord(37.2, 25.1, new Date(mToday - DAY));
		mMeter.addRecord(38.3, 25.2, new Date(mToday));
		mMain = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void importsTheMeterRecordsOnce() throws Exception {
		ImportActivity activity = runImport(true);
		List<String> actions = importActions();
		// The last two broadcasts of the run must be the success report followed by the end of the
		// import.
		assertEquals(ImportFragment.INTENT_IMPORT_SUCCESSFUL, actions.get(actions.size() - 2));
		assertEquals(ImportFragment.INTENT_FINISH_IMPORT, actions.get(actions.size() - 1));
		assertTrue(activity.isFinishing());
		// Read back ordered by measure date, so the oldest comes first whatever order they were
		// stored in.
		assertEquals("[36.1, 37.2, 38.3]", temperatures().toString());
		// This meter's profile row keeps the converted text of the meter's record 0 as its last
		// import.
		assertEquals(mMeter.getRecord(0).trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString(), lastImport());

		// back on the data screen the newest imported reading shows
		backToDataScreen();
		assertEquals("38.30", ((TextView) mMain.get().findViewById(R.id.tv_value)).getText().toString());

		// nothing new on the meter: nothing is stored twice
		shadowOf(mApp).clearBroadcastIntents();
		activity = runImport(true);
		assertTrue(importActions().contains(ImportFragment.INTENT_NO_RECORD_TO_IMPORT));
		assertEquals(ImportFragment.INTENT_FINISH_IMPORT, importActions().get(importActions().size() - 1));
		assertTrue(activity.isFinishing());
		assertEquals(3, temperatures().size());
		// The repeat import did not add a second profile for the same address.
		assertEquals(1, count("meter_profile"));
		backToDataScreen();

		// a newer record: only that one is added
		mMeter.addRecord(36.6, 25.0, new Date(mToday + 1000));
		// The new record is one second newer than the last imported one, so it alone is added and
		// sorts last.
		runImport(true);
		assertEquals("[36.1, 37.2, 38.3, 36.6]", temperatures().toString());
	}

	@Test
	public void bluetoothOffOrASilentMeterEndsWithAnAlert() throws Exception {
		// Bluetooth goes off while the list is open
		ImportActivity activity = runImport(false);
		assertEquals(ImportMeterRecordService.MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION, ImportMeterRecordService.sLastState);
		pressOk(activity, R.string.import_bt_not_enabled);
		// with Bluetooth off the list holds no meter
		mMain.get().findViewById(R.id.ib_import).performClick();
		// The dialog's list comes from findPairedDevices, which returns nothing while the adapter
		// is off.
		assertEquals(0, meterList().getCount());
		ShadowDialog.getLatestDialog().dismiss();

		shadowOf(mAdapter).setEnabled(true);
		// The meter now gives no answers. The service reports this as an unsupported meter, and
		// nothing is stored.
		mMeter.setAnswers(false);
		activity = runImport(true);
		assertEquals(ImportMeterRecordService.MESSAGE_STATE_NOT_SUPPORT_METER, ImportMeterRecordService.sLastState);
		assertTrue(importActions().contains(ImportFragment.INTENT_NOT_SUPPORT_METER));
		pressOk(activity, R.string.import_not_support_meter);
		assertEquals(0, count("temperature_record"));
	}

	/** Import button, the meter in the list, then ImportActivity until its import has ended. */
	private ImportActivity runImport(boolean bluetoothStaysOn) throws Exception {
		mMain.get().findViewById(R.id.ib_import).performClick();
		ListView list = meterList();
		// Exactly the one bonded device, with its row label holding the address.
		assertEquals(1, list.getCount());
		assertTrue(list.getAdapter().getItem(0).toString().contains(MAC));
		// Switched on just before the tap, so the import can reach it.
		mMeter.switchOn();
		if (!bluetoothStaysOn) {
			shadowOf(mAdapter).setEnabled(false);
		}
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent intent = shadowOf(mMain.get()).getNextStartedActivity();
		assertEquals(ImportActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(MAC, intent.getStringExtra("METER_MAC_ADDRESS"));
		// The data screen is paused and stopped, as it is when ImportActivity covers it.
		mMain.pause().stop();
		ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
		TestSupport.waitFor("result or end of import", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// a result, FINISH_IMPORT or an error
				int state = ImportMeterRecordService.sLastState;
				return state >= 2 && state <= 8 || state >= 12;
			}
		});
		// a result comes before FINISH_IMPORT and stays on the import screen until it closes it
		int state = ImportMeterRecordService.sLastState;
		// A success or no-record result must be seen while the import screen is still open, never
		// already replaced by FINISH_IMPORT.
		assertTrue(state != ImportMeterRecordService.MESSAGE_STATE_FINISH_IMPORT);
		if (state == ImportMeterRecordService.MESSAGE_STATE_IMPORT_SUCCESSFUL
				|| state == ImportMeterRecordService.MESSAGE_STATE_NO_RECORD_TO_IMPORT) {
			// The result text sits in the FRAGMENT_IMPORT fragment and must show the service's
			// last message.
			TextView result = (TextView) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT")
					.getView().findViewById(R.id.tv_process_description);
			assertTrue(result.isShown());
			assertEquals(ImportMeterRecordService.sLastMessage, result.getText().toString());
			assertFalse(activity.isFinishing());
			TestSupport.waitFor("FINISH_IMPORT", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return ImportMeterRecordService.sLastState == ImportMeterRecordService.MESSAGE_STATE_FINISH_IMPORT;
				}
			});
		}
		// Idling lets the finishing and broadcast handling posted on the main looper run before
		// the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private ListView meterList() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
		// Content child 0 is ListViewDialog's root layout, and its child 1 is the list under the
		// title.
		return (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
	}

	private void pressOk(ImportActivity activity, int message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(message), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		// Pressing OK must close ImportActivity, after which the data screen is brought back.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		backToDataScreen();
	}

	/** The meter is switched off first, so no measurement starts when listening resumes. */
	private void backToDataScreen() {
		mMeter.switchOff();
		// restart and then resume bring MainActivity back from stopped, as when returning from the
		// import screen.
		mMain.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> importActions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
			// Only broadcasts that carry the import message extra count, kept in the order they
			// were sent.
			if (intent.hasExtra(ImportMeterRecordService.IMPORT_MESSAGE)) {
				actions.add(intent.getAction());
			}
		}
		return actions;
	}

	private SQLiteDatabase db() {
		return DbHelper.getDbHelper(mApp).openDb();
	}

	private List<Double> temperatures() {
		List<Double> list = new ArrayList<Double>();
		Cursor c = db().rawQuery("SELECT temperature FROM temperature_record ORDER BY measure_date", null);
		while (c.moveToNext()) {
			list.add(c.getDouble(0));
		}
		c.close();
		return list;
	}

	private String lastImport() {
		Cursor c = db().rawQuery("SELECT last_import FROM meter_profile WHERE mac_address = ?", new String[] { MAC });
		c.moveToFirst();
		// The blob's bytes are turned into a String with the platform's default charset for the
		// comparison.
		String text = new String(c.getBlob(0));
		c.close();
		return text;
	}

	private long count(String table) {
		// Counts all rows of the named table.
		return android.database.DatabaseUtils.queryNumEntries(db(), table);
	}
}
