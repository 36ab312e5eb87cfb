/*
 * Robolectric tests drive MainActivity through a live measurement by switching a StandInMeter on
 * and off over a shadowed Bluetooth adapter. The meter's readings arrive asynchronously, so each
 * test polls until a condition holds before it asserts. It polls the chart's point count, the
 * SQLite tables counted by count(), the broadcasts found by sent(), and MeasurementService's
 * static sBound and sLastState fields. setUp must enable the adapter before start() builds the
 * activity. Each test builds its own activity and meter, and the tests share nothing else except
 * what TestSupport.reset() clears.
 */
package com.velveria.tdlink.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.TextView;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.meter.StandInMeter;
import com.velveria.tdlink.tm.fragment.DataFragment2;
import com.velveria.tdlink.tm.util.DbHelper;
import com.velveria.tdlink.tm.util.SharePreferencesUtils;
import com.velveria.tdlink.tm.view.TMChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Live measurement: a meter that connects to the listening monitor is read, stored and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
	/**
	 * The meter is built with this address, and it is also the filter when count() checks
	 * meter_profile, so the two must match.
	 */
	private static final String MAC = "00:11:22:33:44:55";

	private Application mApp;
	private BluetoothAdapter mAdapter;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// on before the monitor service is created, so it listens from the start
		shadowOf(mAdapter).setEnabled(true);
		TestSupport.reset();
		// The interval is stored as the string "1". The second and third readings in the first
		// test wait on this interval before they are read.
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "INTERVAL", "1");
	}

	@Test
	public void meterIsReadStoredAndShownUntilSwitchedOff() throws Exception {
		MainActivity activity = start();
		TextView value = (TextView) activity.findViewById(R.id.tv_value);
		TMChart chart = (TMChart) activity.findViewById(R.id.temperatureChart);
		// The chart may already hold points when the screen opens, so every later wait is relative
		// to this baseline rather than an absolute count.
		int points = chart.getMeasureRecords().size();
		StandInMeter meter = meter();

		meter.switchOn();
		waitPoints(chart, points + 1);
		assertTrue(MeasurementService.sBound);
		assertEquals(1, count("meter_profile", MAC));
		assertEquals(1, count("temperature_record", null));
		// The reading 36.5 from meter() is shown with two decimals, as "36.50".
		assertEquals("36.50", value.getText().toString());

		// a new reading is read after the interval
		meter.addRecord(37.0, 25.0, new Date(2000000L));
		waitPoints(chart, points + 2);
		assertEquals(2, count("temperature_record", null));
		assertEquals("37.00", value.getText().toString());

		// the same reading read again is not stored twice
		waitPoints(chart, points + 3);
		assertEquals(2, count("temperature_record", null));
		assertEquals(1, count("meter_profile", MAC));

		// switching the meter off ends the run and the monitor listens again
		meter.switchOff();
		// The test waits for the finish state before it checks sBound and the connection, so it
		// does not race the service teardown.
		waitState(MeasurementService.MESSAGE_STATE_FINISH_MEASUREMENT);
		assertTrue(sent(DataFragment2.INTENT_FINISH_MEASUREMENT));
		assertFalse(MeasurementService.sBound);
		assertEquals(1, activity.mMonitorMeterConnectionService.getMeterConnection().getState());
		assertEquals(2, count("temperature_record", null));
	}

	@Test
	public void bluetoothOffStoresNothingAndEndsOnce() throws Exception {
		MainActivity activity = start();
		// the meter connects while Bluetooth is on; it is off when the measurement starts
		meter().switchOn();
		// Bluetooth is turned off only after switchOn, so the meter is already linked when the
		// measurement tries to start and finds the adapter off.
		shadowOf(mAdapter).setEnabled(false);
		// The run counts as ended only once both the unknown-exception and turn-off broadcasts
		// have been sent, whatever order they come in.
		TestSupport.waitFor("end of the run", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sent(DataFragment2.INTENT_UNKNOWN_EXCEPTION) && sent(DataFragment2.INTENT_TURN_OFF_METER);
			}
		});
		// Idling lets receivers of those broadcasts run first, so the empty-table checks see their
		// final effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count("temperature_record", null));
		assertEquals(0, count("meter_profile", null));

		// the monitor listens again but links the meter, still on, only once Bluetooth is on
		AndroidBluetoothConnection connection = activity.mMonitorMeterConnectionService.getMeterConnection();
		assertFalse(connection.isConnected());
		assertFalse(MeasurementService.sBound);
		// Enabling the shadow adapter sends no broadcast by itself, so the test sends
		// ACTION_STATE_CHANGED with STATE_ON, and the idle that follows delivers it.
		shadowOf(mAdapter).setEnabled(true);
		mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(connection.isConnected());
		assertTrue(MeasurementService.sBound);
	}

	@Test
	public void lowBatteryErrorShowsDialogAndOkEndsTheMeasurement() throws Exception {
		MainActivity activity = start();
		// No meter is connected yet, so this broadcast alone must raise the dialog.
		mApp.sendBroadcast(new Intent(DataFragment2.INTENT_TURN_OFF_METER)
				.putExtra(MeasurementService.MEASUREMENT_MESSAGE, "11"));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.low_battery_error), shadowOf(dialog).getMessage().toString());

		// a meter measured while the message is up runs until OK is pressed
		meter().switchOn();
		// The run must reach MESSAGE_STATE_MEASURING and stay bound while the dialog is still
		// open. Only the OK press leads on to the finish state.
		waitState(MeasurementService.MESSAGE_STATE_MEASURING);
		assertTrue(MeasurementService.sBound);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitState(MeasurementService.MESSAGE_STATE_FINISH_MEASUREMENT);
	}

	private MainActivity start() {
		// setup() takes the activity through create, start and resume, and the idle then runs the
		// work those steps posted to the main looper.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// switched on it holds one reading: 36.5 °C object, 25.0 °C ambient
	private StandInMeter meter() {
		// The constructor arguments are used as they stand; only the address matters to the
		// assertions.
		StandInMeter meter = new StandInMeter(MAC, "3001", "300100000001");
		meter.addRecord(36.5, 25.0, new Date(1000000L));
		return meter;
	}

	/**
	 * A null address counts every row in the table; otherwise only rows whose mac_address column
	 * equals the address are counted.
	 */
	private long count(String table, String macAddress) {
		return macAddress == null
				? DatabaseUtils.queryNumEntries(DbHelper.getDbHelper(mApp).openDb(), table)
				: DatabaseUtils.queryNumEntries(DbHelper.getDbHelper(mApp).openDb(), table, "mac_address = ?",
						new String[] { macAddress });
	}

	/**
	 * Every broadcast the application has sent so far is scanned, so this returns true once any
	 * matching action was sent, however long ago.
	 */
	private boolean sent(String action) {
		for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	// each reading adds one chart point
	private void waitPoints(final TMChart chart, final int points) throws Exception {
		TestSupport.waitFor(points + " chart points", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The check uses >= rather than ==, so an extra point read during polling cannot
				// make the wait hang.
				return chart.getMeasureRecords().size() >= points;
			}
		});
	}

	private void waitState(final int state) throws Exception {
		TestSupport.waitFor("state " + state, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Equality on the last recorded state: the wait passes as soon as the service
				// reports this state.
				return MeasurementService.sLastState == state;
			}
		});
	}
}
