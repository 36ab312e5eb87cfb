/*
 * Robolectric tests cover the settings page that opens as the FRAGMENT_SETTING child of
 * DataFragment2 when the pair-meter button is tapped. They check the save-on-leave prompt, reset,
 * CSV sharing, meter choice, and rebuilding after recreation. start() and open() store the current
 * activity and controller in fields, and the lookup helpers use them. Every helper therefore acts
 * on the most recently started or opened activity. The helpers find pages and dialogs by fragment
 * tag or as the latest AlertDialog. They read results back from SharedPreferences and from the
 * setting table, and they idle the main looper after each tap so queued work has run.
 */
package com.velveria.tdlink.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.meter.StandInMeter;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.tdlink.tm.fragment.DataFragment2;
import com.velveria.tdlink.tm.service.ImportService;
import com.velveria.tdlink.tm.util.DbHelper;
import com.velveria.tdlink.tm.util.SharePreferencesUtils;
import com.velveria.tdlink.tm.view.TMChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

/** Issue 4: the settings page opened from the data screen's pair-meter button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Both addresses are bonded in this order, so MAC_B is the second entry, at position 1, in the
	 * meter list.
	 */
	private static final String MAC_A = "00:11:22:33:44:55";
	private static final String MAC_B = "66:77:88:99:AA:BB";

	private Application mApp;
	private MainActivity mActivity;
	/**
	 * The controller is kept so a test can recreate the activity or save its state and destroy it.
	 */
	private ActivityController<MainActivity> mController;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void pairMeterOpensSettingsWithCopyright() {
		MainActivity noBle = start(false);
		// Without the Bluetooth LE system feature, the pair-meter button is disabled.
		assertFalse(noBle.findViewById(R.id.ib_pair_meter).isEnabled());

		View page = open(start(true));
		assertNotNull(setting());
		String text = ((TextView) page.findViewById(R.id.tv_copyright)).getText().toString();
		assertTrue(text, text.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		assertTrue(text, text.contains("1.0") && text.contains("(1)"));
	}

	@Test
	public void leavingAfterChangesAsksToSave() {
		View page = open(start(true));
		// Choosing °F is saved under the PRESSURE_UNIT key as "1", as the save branch below shows.
		page.findViewById(R.id.btn_tm_f).performClick();
		pickInterval(page, 30);
		page.findViewById(R.id.btn_back).performClick();
		// Cancel (negative) keeps the page open, No (neutral) leaves without saving, and OK
		// (positive) saves and leaves.
		leaveDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNotNull("Cancel keeps the page", setting());
		assertNothingStored();

		page.findViewById(R.id.btn_back).performClick();
		leaveDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertNull("No closes the page", setting());
		assertNothingStored();
		assertEquals("°C", text(R.id.tv_unit));

		// The page is reopened on the same activity, so the changes start again from the stored
		// defaults.
		page = open(mActivity);
		page.findViewById(R.id.btn_tm_f).performClick();
		pickInterval(page, 30);
		page.findViewById(R.id.btn_back).performClick();
		leaveDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(setting());
		// A save writes each value both to SharedPreferences and to a row of the setting table.
		assertEquals("1", pref("PRESSURE_UNIT"));
		assertEquals("30", pref("INTERVAL"));
		assertEquals("1", settingRow("PRESSURE_UNIT"));
		assertEquals("30", settingRow("INTERVAL"));
		assertEquals("°F", text(R.id.tv_unit));
		// After the switch the chart's axis labels show Fahrenheit figures: 50 is 10 °C and 122 is
		// 50 °C.
		assertEquals("50", text(R.id.tv_temp_0));
		assertEquals("122", text(R.id.tv_temp_40));
	}

	@Test
	public void resetDeletesReadingsAndIdsAndEmptiesChart() {
		storeReadings();
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "GROUP_ID", "g1");
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "PATIENT_ID", "p1");
		View page = open(start(true));
		TMChart chart = (TMChart) mActivity.findViewById(R.id.temperatureChart);
		// The two imported readings appear on the chart before reset, so emptying the chart later
		// is a real change.
		assertEquals(2, chart.getMeasureRecords().size());

		page.findViewById(R.id.btn_reset).performClick();
		// No (neutral) dismisses the reset prompt and deletes nothing.
		latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("No keeps the readings", 2, DatabaseUtils.queryNumEntries(db(), "temperature_record"));

		page.findViewById(R.id.btn_reset).performClick();
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, DatabaseUtils.queryNumEntries(db(), "temperature_record"));
		assertEquals("", pref("GROUP_ID"));
		assertEquals("", pref("PATIENT_ID"));

		page.findViewById(R.id.btn_back).performClick();
		idle();
		assertNull(setting());
		// The chart is checked only after Back closes the page.
		assertTrue(chart.getMeasureRecords().isEmpty());
	}

	@Test
	public void csvSharesOneLinePerReading() throws Exception {
		List<Date> dates = storeReadings();
		View page = open(start(true));
		page.findViewById(R.id.btn_csv).performClick();

		// The export starts a chooser that wraps an ACTION_SEND intent, and the shared file is
		// read from the stream Uri's path.
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		List<String> lines = Files.readAllLines(new File(uri.getPath()).toPath(), StandardCharsets.UTF_8);
		// The file must hold three lines: one line ahead of the two readings.
		assertEquals(lines.toString(), 3, lines.size());
		// newest first: 37.25 then 36.5
		assertEquals(line(dates.get(0), "37.25"), lines.get(1));
		assertEquals(line(dates.get(1), "36.50"), lines.get(2));
	}

	@Test
	public void chosenMeterIsTheOnlyOneAccepted() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(
				Arrays.asList(adapter.getRemoteDevice(MAC_A), adapter.getRemoteDevice(MAC_B))));
		View page = open(start(true));
		page.findViewById(R.id.btn_meter).performClick();
		idle();
		// The adapter has not been enabled yet, so the list is empty even though two devices are
		// bonded.
		assertEquals("Bluetooth off: no devices", 0, meterDialog().getListView().getCount());
		meterDialog().dismiss();
		idle();

		shadowOf(adapter).setEnabled(true);
		page.findViewById(R.id.btn_meter).performClick();
		idle();
		AlertDialog dialog = meterDialog();
		assertEquals(2, dialog.getListView().getCount());
		assertTrue(String.valueOf(dialog.getListView().getItemAtPosition(1)).contains(MAC_B));
		// Tapping position 1 chooses MAC_B and stores it under METER_MAC_ADDRESS.
		shadowOf(dialog).clickOnItem(1);
		idle();
		assertEquals(MAC_B, pref("METER_MAC_ADDRESS"));

		page.findViewById(R.id.btn_back).performClick();
		idle();
		assertNull(setting());
		AndroidBluetoothConnection connection = mActivity.mMonitorMeterConnectionService.getMeterConnection();
		// Switching on a meter with the other address must leave the connection unlinked, because
		// only the stored address is accepted.
		new StandInMeter(MAC_A, "TM", "A1").switchOn();
		assertFalse("another meter is refused", connection.isConnected());
		StandInMeter chosen = new StandInMeter(MAC_B, "TM", "B1");
		chosen.switchOn();
		assertEquals(MAC_B, connection.getConnectedMeter().getMacAddress());
		// Switching the meter off and idling leaves no measurement running when the test ends.
		chosen.switchOff();
		idle();
	}

	@Test
	public void noChangeLeavesWithoutDialog() {
		View page = open(start(true));
		// The latest dialog is recorded first, so the test can later tell whether Back raised a
		// new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		page.findViewById(R.id.btn_tm_c).performClick();
		page.findViewById(R.id.btn_tm_f).performClick();
		// The clicks °C, °F, °C end on the starting unit, and 60 is picked for the interval.
		// Together they count as no change, so Back must leave without a prompt.
		page.findViewById(R.id.btn_tm_c).performClick();
		pickInterval(page, 60);
		AlertDialog wheel = ShadowAlertDialog.getLatestAlertDialog();
		// The interval wheel is itself an alert dialog, so it becomes the baseline that Back must
		// not replace.
		assertTrue(wheel != before);
		page.findViewById(R.id.btn_back).performClick();
		idle();
		assertTrue("no save dialog", ShadowAlertDialog.getLatestAlertDialog() == wheel);
		assertNull(setting());
		assertNothingStored();
	}

	/** Rotation, then a restored process (no database helper yet), rebuild the page; Back leaves it. */
	@Test
	public void recreatedPageLeavesOnBack() throws Exception {
		open(start(true));
		// recreate() stands for a rotation: the restored page must still handle Back.
		mActivity = mController.recreate().get();
		idle();
		setting().getView().findViewById(R.id.btn_back).performClick();
		idle();
		assertNull(setting());

		open(mActivity);
		Bundle state = new Bundle();
		// The state is saved, then the activity is destroyed. The database helper is closed and
		// its static instance cleared, so the rebuilt activity starts with no helper, as a
		// restored process would.
		mController.saveInstanceState(state).pause().stop().destroy();
		TestSupport.reset();
		DbHelper.getDbHelper(null).close();
		TestSupport.setStatic(DbHelper.class, "sDbHelper", null);
		mController = Robolectric.buildActivity(MainActivity.class).setup(state);
		mActivity = mController.get();
		idle();
		setting().getView().findViewById(R.id.btn_back).performClick();
		idle();
		assertNull(setting());
	}

	private MainActivity start(boolean ble) {
		// The feature flag must be set before the activity is built, because the pair button is
		// enabled or disabled when the screen is built.
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return mActivity;
	}

	/** Taps the pair-meter button and returns the settings page's view. */
	private View open(MainActivity activity) {
		mActivity = activity;
		activity.findViewById(R.id.ib_pair_meter).performClick();
		idle();
		return setting().getView();
	}

	private Fragment setting() {
		// The settings page is looked up in DataFragment2's child fragment manager, not the
		// activity's, and is null once it has been closed.
		return dataFragment().getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
	}

	private DataFragment2 dataFragment() {
		return (DataFragment2) mActivity.getSupportFragmentManager().findFragmentByTag(DataFragment2.TAG);
	}

	private AlertDialog meterDialog() {
		// The meter list is a dialog fragment nested under the settings page, so it is found
		// through that page's child manager.
		DialogFragment f = (DialogFragment) setting().getChildFragmentManager()
				.findFragmentByTag("FRAGMENT_SETTING_METER");
		return (AlertDialog) f.getDialog();
	}

	private void pickInterval(View page, int seconds) {
		page.findViewById(R.id.btn_interval).performClick();
		AlertDialog wheel = latestAlert();
		NumberPicker picker = findPicker(wheel.getWindow().getDecorView());
		// The picker's value is an index into its displayed strings, so "30" is first turned into
		// its position.
		picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf(String.valueOf(seconds)));
		wheel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The interval button's text must then show the chosen seconds.
		assertEquals(String.valueOf(seconds), ((TextView) page.findViewById(R.id.btn_interval)).getText().toString());
	}

	/**
	 * A depth-first search returns the first NumberPicker in the view tree, or null when the tree
	 * has none.
	 */
	private static NumberPicker findPicker(View view) {
		if (view instanceof NumberPicker) {
			return (NumberPicker) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				NumberPicker p = findPicker(((ViewGroup) view).getChildAt(i));
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	private AlertDialog leaveDialog() {
		AlertDialog dialog = latestAlert();
		// The message check makes sure the latest dialog is the save-and-leave prompt and not some
		// other alert.
		assertEquals(mApp.getString(R.string.saveandleave),
				shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private AlertDialog latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// This fails at once when no dialog exists or the latest one has already been dismissed.
		assertTrue(dialog != null && dialog.isShowing());
		return dialog;
	}

	private void assertNothingStored() {
		// The keys must be absent altogether and the setting table empty, not just holding their
		// old values.
		assertFalse(SharePreferencesUtils.checkSharedPreferencesKey(mApp, "PRESSURE_UNIT"));
		assertFalse(SharePreferencesUtils.checkSharedPreferencesKey(mApp, "INTERVAL"));
		assertEquals(0, DatabaseUtils.queryNumEntries(db(), "setting"));
	}

	/** Two readings of today through the app's import: 36.5 an hour ago, 37.25 now. */
	private List<Date> storeReadings() {
		Date older = new Date(System.currentTimeMillis() - 3600000L);
		Date newer = new Date(System.currentTimeMillis() - 60000L);
		List<AbstractRecord> records = new ArrayList<AbstractRecord>();
		records.add(new TemperatureRecord(37.25, 25.0, newer));
		records.add(new TemperatureRecord(36.5, 25.0, older));
		new ImportService(db(), false, mApp).importMedicalRecords(records, null, false);
		// The dates are returned newest first, the same order as the CSV lines.
		return Arrays.asList(newer, older);
	}

	private String line(Date date, String temperature) {
		// The expected line uses the app's own date and time formats, joined by commas, so it
		// matches whatever locale the test runs in.
		return DateFormat.getDateFormat(mApp).format(date) + "," + DateFormat.getTimeFormat(mApp).format(date)
				+ "," + temperature;
	}

	private SQLiteDatabase db() {
		return DbHelper.getDbHelper(mApp).openDb();
	}

	private String pref(String key) {
		// "none" is the fallback when a key is absent, and String.valueOf turns a non-string value
		// into text.
		return String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mApp, key, "none"));
	}

	private String settingRow(String key) {
		// stringForQuery returns the first column of the first matching row.
		return DatabaseUtils.stringForQuery(db(), "SELECT setting_value FROM setting WHERE setting_key = ?",
				new String[] { key });
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// idle() runs only the tasks due now, unlike the one-second idleFor used when an activity
		// starts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
