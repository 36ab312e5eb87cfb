/*
 * Robolectric helpers shared by the tests. reset clears every static the app keeps, because one
 * JVM runs all tests and statics outlive each test, then registers the services again.
 * registerServices creates each bound service once and maps its intent to that instance's binder.
 * waitFor drives the main looper while background threads post to it. Test classes call reset in
 * setUp; Start calls only registerServices.
 */
package com.velveria.tdlink.tm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.velveria.pclinklibrary.meter.StandInMeter;
import com.velveria.tdlink.tm.util.DbHelper;
import com.velveria.tdlink.tm.view.TMChart;
import com.velveria.tdlink.tm.view.TMChartXAxis;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * What Android does around the app under Robolectric: it creates the services that are bound, and
 * each test starts with no static state left by the one before (BUILD.md).
 */
public class TestSupport {

	public static void reset() throws Exception {
		// Any helper that getDbHelper returns for a null context is closed before sDbHelper is
		// cleared, so nothing the old helper opened stays in use by the next test.
		DbHelper dbHelper = DbHelper.getDbHelper(null);
		if (dbHelper != null) {
			dbHelper.close();
		}
		// Fields set through setStatic are found by name at run time, so renaming one fails only
		// when a test runs, with NoSuchFieldException.
		setStatic(DbHelper.class, "sDbHelper", null);
		setStatic(TMChart.class, "sWidthInOnePage", 0);
		setStatic(TMChartXAxis.class, "sWidthInOnePage", 0);
		setStatic(MeasurementService.class, "mMeasurementThread", null);
		MeasurementService.sBound = false;
		MeasurementService.sMeasurementThreadStarted = false;
		MeasurementService.sLastState = 0;
		ImportMeterRecordService.sBound = false;
		ImportMeterRecordService.sLastState = 0;
		ImportMeterRecordService.sLastMessage = "";
		UploadRecordService.sBound = false;
		UploadRecordService.sLastState = 0;
		UploadRecordService.sLastMessage = "";
		MainActivity.sOnResume = false;
		ImportActivity.sStartImport = false;
		ImportActivity.sOnResume = false;
		UploadActivity.sStartUpload = false;
		// Runs before registerServices, so any connection made while the services are created is
		// not wiped out by it.
		StandInMeter.clear();
		registerServices();
	}

	/**
	 * Robolectric hands onServiceConnected the binder of a service created here and, as Android,
	 * calls no onServiceDisconnected on unbind.
	 */
	public static void registerServices() {
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		register(MonitorMeterConnectionService.class);
		register(MeasurementService.class);
		register(ImportMeterRecordService.class);
		register(UploadRecordService.class);
	}

	private static <T extends Service> void register(Class<T> cls) {
		Application app = RuntimeEnvironment.getApplication();
		// create() runs onCreate once; every later bind of this class gets this one instance's
		// binder, not a new service.
		T service = Robolectric.buildService(cls).create().get();
		Intent intent = new Intent(app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
				service.onBind(intent));
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// A 15 second wall clock limit. Each pass idles the main looper, then checks the
		// condition, so a state set by a just-run message counts; the 20 ms sleep lets background
		// threads move on. That is at most about 750 passes, fewer when idling takes time.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		// Fails the test with the waited-for text in the message.
		assertTrue("timed out waiting for " + what, false);
	}

	static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		// getDeclaredField looks only at fields declared in cls itself, not inherited ones.
		// setAccessible lets private fields be written, and the null target works because the
		// fields are static.
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
