/*
 * Robolectric tests cover four things: the older DataFragment screen, the unit conversions and
 * unit settings in MedicalRecordUtils, the BMI value, and ServiceUtils. DataFragment is fed
 * through ImportService and then read back from its views. The conversions are pure string
 * results, checked against fixed inputs. The service test fakes ActivityManager's running-service
 * list, to show that starting and stopping depend on matching this app's exact component.
 */
package com.velveria.tdlink.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.tdlink.tm.constant.TDLinkEnum;
import com.velveria.tdlink.tm.fragment.DataFragment;
import com.velveria.tdlink.tm.service.ImportService;
import com.velveria.tdlink.tm.util.DateUtils;
import com.velveria.tdlink.tm.util.DbHelper;
import com.velveria.tdlink.tm.util.MedicalRecordUtils;
import com.velveria.tdlink.tm.util.ServiceUtils;
import com.velveria.tdlink.tm.util.SharePreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Issue 7: the older data screen, the unit conversions and the service starter. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	private Application mApp;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void dataFragmentShowsNewestReadingAndBar() {
		Date older = new Date(System.currentTimeMillis() - 120000);
		Date newest = new Date(System.currentTimeMillis() - 60000);
		List<AbstractRecord> records = new ArrayList<AbstractRecord>();
		// The newest reading is added first and the older second. The screen must still pick 38.1,
		// the newer date, as the one shown.
		records.add(new TemperatureRecord(38.1, 25, newest));
		records.add(new TemperatureRecord(36.6, 25, older));
		new ImportService(DbHelper.getDbHelper(mApp).openDb(), false, mApp).importMedicalRecords(records, null, false);

		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, DataFragment.newInstance(), DataFragment.TAG).commitNow();
		// Idling for a full second also runs delayed posts, which a plain idle would leave queued,
		// so the views are filled before they are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals("38.10", ((TextView) activity.findViewById(R.id.tv_temperature_value)).getText().toString());
		assertEquals(DateUtils.getDateString(activity, activity.getResources().getConfiguration().locale, newest, false, false),
				((TextView) activity.findViewById(R.id.tv_date)).getText().toString());
		assertEquals(DateUtils.getTimeString(activity, newest), ((TextView) activity.findViewById(R.id.tv_time)).getText().toString());
		// The expected progress is the truncated product plus an offset: 18 × 38.1 = 685.8, cast
		// to 685, plus 80 gives 765.
		assertEquals((int) (18 * 38.1) + 80, ((ProgressBar) activity.findViewById(R.id.temperature_bar)).getProgress());
	}

	@Test
	public void unitConversions() {
		Resources res = mApp.getResources();
		// The same value gives a one-decimal string in mmol/L and a whole number in mg/dL.
		assertEquals("5.5", MedicalRecordUtils.getGlucoseValue(100, TDLinkEnum.GlucoseUnit.mmolL, res));
		assertEquals("100", MedicalRecordUtils.getGlucoseValue(100, TDLinkEnum.GlucoseUnit.mgdL, res));
		assertEquals("16.7", MedicalRecordUtils.getPressureValue(125, TDLinkEnum.PressureUnit.Kpa, res));
		// The last flag picks between a whole-number string and one with a decimal place for the
		// same conversion.
		assertEquals("97", MedicalRecordUtils.getTemperatureValue(36.6, TDLinkEnum.TemperatureUnit.Fahrenheit, res, false));
		assertEquals("97.0", MedicalRecordUtils.getTemperatureValue(36.6, TDLinkEnum.TemperatureUnit.Fahrenheit, res, true));
		// 45.5 °C is not printed as a number at all but as "Hi".
		assertEquals("Hi", MedicalRecordUtils.getTemperatureValue(45.5, TDLinkEnum.TemperatureUnit.Celsius, res, true));
		// 70 × 2.2046 = 154.32, shown as "154.3".
		assertEquals("154.3", MedicalRecordUtils.getWeightValue(70, TDLinkEnum.WeightUnit.lb, res));
	}

	@Test
	public void unitSettingsAndBmi() {
		// With no GLUCOSE_UNIT key stored, the setting defaults to mg/dL; the string "1" selects
		// mmol/L.
		assertEquals(TDLinkEnum.GlucoseUnit.mgdL, MedicalRecordUtils.getGlucoseUnitSetting(mApp));
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "GLUCOSE_UNIT", "1");
		assertEquals(TDLinkEnum.GlucoseUnit.mmolL, MedicalRecordUtils.getGlucoseUnitSetting(mApp));
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "HEIGHT", Integer.valueOf(170));
		// The height is stored as an Integer, unlike the string-valued preferences. BMI = 65 /
		// 1.7² = 22.49, shown as "22.5".
		assertEquals("22.5", MedicalRecordUtils.getBmiValue(mApp, 65));
	}

	@Test
	public void serviceStartsOnlyWhenNotRunningAndStopsOnlyWhenRunning() {
		// The same class in another package is not this app's service
		ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName("other.app", MonitorMeterConnectionService.class.getName());
		// The shadow's running-service list replaces any real state, so ServiceUtils sees only
		// this one entry.
		shadowOf(am).setServices(Collections.singletonList(info));
		ServiceUtils.stopService(mApp, MonitorMeterConnectionService.class);
		// The running entry has the right class name but a different package, so it does not
		// count. stop therefore does nothing and start goes ahead.
		assertNull(shadowOf(mApp).getNextStoppedService());
		ServiceUtils.startService(mApp, MonitorMeterConnectionService.class);
		assertEquals(MonitorMeterConnectionService.class.getName(),
				shadowOf(mApp).getNextStartedService().getComponent().getClassName());

		info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(mApp, MonitorMeterConnectionService.class);
		shadowOf(am).setServices(Collections.singletonList(info));
		ServiceUtils.startService(mApp, MonitorMeterConnectionService.class);
		// Now the running entry is this app's own component, so start is skipped and stop is sent.
		assertNull(shadowOf(mApp).getNextStartedService());
		ServiceUtils.stopService(mApp, MonitorMeterConnectionService.class);
		assertEquals(MonitorMeterConnectionService.class.getName(),
				shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
	}
}
