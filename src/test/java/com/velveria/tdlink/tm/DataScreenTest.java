/*
 * Robolectric tests that start MainActivity against an empty or pre-filled database and check the
 * data screen. They cover the current value, the date and time texts, the unit labels, the chart's
 * point positions and what the x axis draws. Legacy graphics mode lets ShadowCanvas record each
 * drawText call with its text, position and paint. Each test stores any readings through
 * ImportService before start(), then reads the views by id.
 */
package com.velveria.tdlink.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.tdlink.tm.constant.TDLinkConst;
import com.velveria.tdlink.tm.service.ImportService;
import com.velveria.tdlink.tm.util.DateUtils;
import com.velveria.tdlink.tm.util.DbHelper;
import com.velveria.tdlink.tm.util.SharePreferencesUtils;
import com.velveria.tdlink.tm.view.TMChart;
import com.velveria.tdlink.tm.view.TMChartXAxis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Issue 2: the data screen as the app starts it. The legacy canvas records what the x axis draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class DataScreenTest {

	private Application mApp;
	private MainActivity mActivity;

	@Before
	public void setUp() throws Exception {
		// Called first in every test, before anything is stored or started.
		TestSupport.reset();
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void cleanStartShowsNoValueTodayAndEmptyChart() {
		// The screen's time is read between these two instants. If the displayed time changes
		// between them, either time is accepted.
		Date before = new Date();
		start();
		Date after = new Date();

		assertEquals(mApp.getString(R.string.no_value), text(R.id.tv_value));
		assertEquals(date(after, false, false), text(R.id.tv_date));
		String time = text(R.id.tv_time);
		assertTrue(time, time.equals(DateUtils.getTimeString(mActivity, before))
				|| time.equals(DateUtils.getTimeString(mActivity, after)));
		// With no reading, the labels are the Celsius set with unit index 0.
		assertLabels(TDLinkConst.Celsius, 0);
		assertTrue(chart().getMeasurePoints().isEmpty());
		assertTrue(chart().getMeasureData().isEmpty());
	}

	@Test
	public void storedReadingsShowNewestBarChartAndAxis() throws Exception {
		long now = System.currentTimeMillis();
		Date[] dates = { new Date(now - 60000), new Date(now - 120000), new Date(now - 180000) };
		store(new double[] { 38.1, 37.2, 36.6 }, dates);
		start();

		assertEquals("38.10", text(R.id.tv_value));
		assertEquals(date(dates[0], false, false), text(R.id.tv_date));
		assertEquals(DateUtils.getTimeString(mActivity, dates[0]), text(R.id.tv_time));
		assertTrue(mActivity.findViewById(R.id.img_bar).getHeight() > 0);

		List<PointF> points = chart().getMeasurePoints();
		assertEquals(3, points.size());
		assertEquals(38.1f, chart().getMeasureRecords().get(0), 0.001f);
		assertEquals(36.6f, chart().getMeasureRecords().get(2), 0.001f);
		// The chart's grid interval is the scroll view's width less the chart's right padding,
		// divided into 6.9 parts. Point i sits (6 - i) intervals from the left, so the newest
		// reading is at 6 intervals and the oldest of the three at 4.
		float interval = (mActivity.findViewById(R.id.hsv_tm).getWidth() - chart().getPaddingRight()) / 6.9f;
		double[] values = { 38.1, 37.2, 36.6 };
		for (int i = 0; i < 3; i++) {
			assertEquals((6 - i) * interval, points.get(i).x, 0.01f);
			assertEquals(gridY(values[i]), points.get(i).y, 0.01f);
		}
		// The newest reading is rightmost and, being the warmest here, highest (smallest y).
		assertTrue(points.get(0).x > points.get(1).x && points.get(1).x > points.get(2).x);
		assertTrue(points.get(0).y < points.get(1).y && points.get(1).y < points.get(2).y);

		// The x axis writes date then time under each point, in a colour that stands out from what lies behind
		TMChartXAxis axis = (TMChartXAxis) mActivity.findViewById(R.id.tmchart_xaxis);
		int behind = colourBehind(axis);
		// A bitmap of the axis's laid-out size gives the canvas a target, while the shadow canvas
		// records the text calls.
		Canvas canvas = new Canvas(Bitmap.createBitmap(axis.getWidth(), axis.getHeight(), Bitmap.Config.ARGB_8888));
		axis.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		// Two texts per point for three points, drawn in index order. Event 2i is the date and
		// event 2i+1 the time of reading i.
		assertEquals(6, drawn.getTextHistoryCount());
		for (int i = 0; i < 3; i++) {
			ShadowCanvas.TextHistoryEvent date = drawn.getDrawnTextEvent(2 * i);
			ShadowCanvas.TextHistoryEvent time = drawn.getDrawnTextEvent(2 * i + 1);
			assertEquals(date(dates[i], false, false), date.text);
			assertEquals(DateUtils.getTimeString(mActivity, dates[i]), time.text);
			assertEquals(points.get(i).x, date.x, 0.01f);
			assertEquals(points.get(i).x, time.x, 0.01f);
			assertTrue(date.paint.getColor() != behind && time.paint.getColor() != behind);
		}
	}

	@Test
	public void fahrenheitSettingShowsFahrenheit() throws Exception {
		// Unit preference "1" selects Fahrenheit, so both the value and the labels switch to unit
		// index 1.
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "PRESSURE_UNIT", "1");
		store(new double[] { 38.1 }, new Date[] { new Date(System.currentTimeMillis() - 60000) });
		start();

		assertEquals("100.0", text(R.id.tv_value));
		assertLabels(TDLinkConst.Fahrenheit, 1);
	}

	@Test
	public void readingUnderTwentyShowsLoOnBottomRow() throws Exception {
		// Under 20 shows Lo; the chart clamps what is under its bottom row (10 °C)
		store(new double[] { 5 }, new Date[] { new Date(System.currentTimeMillis() - 60000) });
		start();

		// The value text reads Lo, while the point is pinned to the 10 °C row instead of falling
		// below the grid.
		assertEquals("Lo", text(R.id.tv_value));
		assertEquals(gridY(10), chart().getMeasurePoints().get(0).y, 0.01f);
	}

	private void start() {
		// setup drives the activity to resumed. Idling the main looper for a second lets work
		// posted with a delay of up to a second run before the checks.
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Stores readings as an import does: newest first. */
	private void store(double[] values, Date[] dates) {
		List<AbstractRecord> records = new ArrayList<AbstractRecord>();
		for (int i = 0; i < values.length; i++) {
			records.add(new TemperatureRecord(values[i], 25, dates[i]));
		}
		// Stored as an import would store them rather than by direct SQL, so the screen reads them
		// the way it reads real imports.
		new ImportService(DbHelper.getDbHelper(mApp).openDb(), false, mApp).importMedicalRecords(records, null, false);
	}

	/** y of a °C value from the label rows: row 0 (10 °C) at its bottom, one row per 10 °C. */
	private float gridY(double value) {
		View row0 = mActivity.findViewById(R.id.tv_temp_0);
		View row1 = mActivity.findViewById(R.id.tv_temp_10);
		// Row 0's bottom is relative to ll_tm. Adding ll_tm's top and subtracting hsv_tm's top
		// moves it into the frame the chart points use.
		float bottom = row0.getBottom() + mActivity.findViewById(R.id.ll_tm).getTop()
				- mActivity.findViewById(R.id.hsv_tm).getTop();
		// One row height per 10 °C. Example: 38.1 lies 2.81 rows above the bottom, and 10 lands
		// exactly on it.
		return bottom - (float) (value - 10) / 10 * (row0.getBottom() - row1.getBottom());
	}

	private void assertLabels(String[] labels, int unit) {
		int[] ids = { R.id.tv_temp_0, R.id.tv_temp_10, R.id.tv_temp_20, R.id.tv_temp_30, R.id.tv_temp_40 };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(labels[i], text(ids[i]));
		}
		// The top label holds the unit name from tm_list instead of a number.
		assertEquals(mApp.getResources().getStringArray(R.array.tm_list)[unit], text(R.id.tv_temp_50));
	}

	private String date(Date date, boolean isShowWeekDay, boolean isShowTime) {
		return DateUtils.getDateString(mActivity, mActivity.getResources().getConfiguration().locale, date,
				isShowWeekDay, isShowTime);
	}

	/** The colour of the nearest view, this one or one it lies on, that paints a plain colour. */
	private int colourBehind(View view) {
		// Walks up the parents until it finds a plain colour background; the test relies on one
		// existing.
		while (!(view.getBackground() instanceof ColorDrawable)) {
			view = (View) view.getParent();
		}
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private TMChart chart() {
		return (TMChart) mActivity.findViewById(R.id.temperatureChart);
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}
}
