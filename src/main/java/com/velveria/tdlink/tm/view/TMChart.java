/*
 * Draws a horizontally scrollable temperature trend chart as a ViewGroup that stacks three
 * full-size child views: grid lines, line segments joining the readings, and a circle at each
 * reading. Construction reads styled colours and sizes, opens the database and loads temperature
 * records dated up to one day after today into four parallel lists (values, points, imported
 * flags, dates) plus a list of chart records. Pixel positions come from setMeasureData, which
 * needs the grid-line y positions from setAxisList and uses the shared page width from
 * setWidthInOnePage; until it has run, every point sits at (0,0). Width grows once there are more
 * than six points.
 */
package com.velveria.tdlink.tm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.velveria.tdlink.tm.R;
import com.velveria.tdlink.tm.constant.TDLinkConst;
import com.velveria.tdlink.tm.service.AnalysisService;
import com.velveria.tdlink.tm.service.DataService;
import com.velveria.tdlink.tm.util.DateUtils;
import com.velveria.tdlink.tm.util.DbHelper;
import com.velveria.tdlink.tm.util.SharePreferencesUtils;
import com.velveria.tdlink.tm.vo.TMRecordVO;
import com.velveria.tdlink.tm.vo.TMTrendChartVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TMChart extends ViewGroup {

	private static final String TAG = "TMChart";
	private static final String SCREEN_WIDTH = "SCREEN_WIDTH";
	private static final String SCREEN_HEIGHT = "SCREEN_HEIGHT";

	/**
	 * Readings are clamped to this range before they are positioned, so values outside it are
	 * drawn on the nearest edge instead of off the chart.
	 */
	private final float MAX_TEMP = 60.0f;
	private final float MIN_TEMP = 10.0f;

	private int mBackground;
	private int mLabelColor;
	private int mGridLineColor;
	private int mTemperatureValuePathColor;
	private int mTemperaturePointColor;

	private float mGridLineWidth;
	private float mTextSize;
	private float mTemperatureLineWidth;
	private float mTemperaturePointRadius;

	/**
	 * Upper date bound for record queries, set in init to one day after the date DateUtils reports
	 * as current.
	 */
	private Calendar mEndCalendar;

	private Paint mGridLinePaint;
	private Paint mTextPaint;
	private Paint mTrendLinePaint;
	private Paint mTrendPointPaint;

	/**
	 * Pixel y positions of the horizontal grid lines; setMeasureData turns the distance between
	 * the first two entries into a pixels-per-degree scale.
	 */
	private List<Float> mYAxisList;

	private List<TMTrendChartVO> mRecords;

	private GridLineView mGridLineView;
	private TrendLineView mTrendLineView;
	private TrendPointView mTrendPointView;
	/**
	 * Static, so every TMChart in the process shares one page width.
	 */
	private static int sWidthInOnePage;

	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private AnalysisService mAnalysisService;
	private DataService mDataService;

	/**
	 * The four lists are parallel: the same index refers to the same reading, and index 0 is drawn
	 * rightmost.
	 */
	private List<Float> mMeasureRecords;
	private List<PointF> mMeasurePoints;
	private List<Boolean> mIsImportedRecords;
	private List<Date> mDates;

	/**
	 * Without attributes initAttrs is skipped, so the colour fields stay 0 (transparent), the size
	 * fields stay 0 and the axis list stays null.
	 */
	public TMChart(Context context) {
		super(context);
		init();
	}

	public TMChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		init();
	}

	public TMChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
		init();
	}

	/**
	 * Request to update layout size.
	 */
	public void requestNewTrendChartLayout()
	{
		// Width follows the point count through getSuggestedMinimumWidth, while height keeps its
		// current value.
		int w = getSuggestedMinimumWidth();
        int h = getHeight();
		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(w, h);
		setLayoutParams(lParams);
	}

	private void initAttrs(Context context, AttributeSet attrs)
	{
		// Values are read by position 0 to 8, so they depend on the attribute order inside the
		// TMChart styleable.
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.TMChart, 0, 0);

		try
		{
			if (mYAxisList != null)
			{
				mYAxisList = null;
			}

			mYAxisList = new ArrayList<Float>();
			mLabelColor = a.getColor(0,
					Color.WHITE);

			mBackground = a.getColor(1,
					Color.BLACK);
			mTemperatureValuePathColor = a.getColor(
					2,
					Color.RED);
			mTemperaturePointColor = a.getColor(3,
					Color.RED);

			mGridLineColor = a.getColor(4,
					Color.WHITE);
			mGridLineWidth = a.getDimension(5,
					2.0f);
			// getDimension returns pixels, so the 2.0 default is two raw pixels, not dip or sp.
			mTextSize = a.getDimension(6, 2.0f);
			mTemperatureLineWidth = a.getDimension(7,
					2.0f);
			mTemperaturePointRadius = a.getDimension(8,
					8.0f);
		}
		finally
		{
			a.recycle();
		}

	}

	/**
	 * A positive value is prepended as a live, non-imported reading; zero or a negative value
	 * instead empties every list. Both paths then recompute positions, resize the chart and redraw
	 * the line and point layers.
	 */
	public void updateMeasureRecord(float value, Date date)
	{
		if (value > 0) {
			mMeasureRecords.add(0, value);
			mMeasurePoints.add(0, new PointF(0, 0));
			mIsImportedRecords.add(0, false);
			mDates.add(0, date);

			// Only the first record returned by the query is added, and nothing is added when the
			// query finds none, so mRecords and mMeasureRecords can differ in length.
			TMTrendChartVO trendChartVO = findLastTrendChartDataSource();

			if (trendChartVO != null) {
				mRecords.add(0, trendChartVO);
			}

			setMeasureData();
			requestNewTrendChartLayout();
			mTrendLineView.invalidate();
			mTrendPointView.invalidate();
		} else {
			mMeasureRecords.clear();
			mMeasurePoints.clear();
			mIsImportedRecords.clear();
			mDates.clear();
			mRecords.clear();
			setMeasureData();
			requestNewTrendChartLayout();
			mTrendLineView.invalidate();
			mTrendPointView.invalidate();
		}

	}

	private TMTrendChartVO findLastTrendChartDataSource()
	{
		// The stored preference is turned into text and parsed, so any value other than the text
		// "true", in any letter case, counts as false.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(
						getContext(),
						"DEMO_MODE",
						false)
						.toString());
		// Passing null as the first argument leaves the start date open; only the end date bounds
		// the query.
		List<TMRecordVO> tmRecordVOs = mAnalysisService.findTemperatureRecords(
					null,
					mEndCalendar.getTime(),
					isDemo);

		TMTrendChartVO trendChartVO = null;

		if (tmRecordVOs.size() > 0) {
			 TMRecordVO tmRecordVO = tmRecordVOs.get(0);
			 trendChartVO = new TMTrendChartVO();
			 trendChartVO.setTMRecordVO(tmRecordVO);
		}

		return trendChartVO;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	/**
	 * Children are not placed here; onSizeChanged lays out all three at the chart's full size.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{

	}

	@Override
	protected int getSuggestedMinimumWidth()
	{
		int count = getPointCount();

		if (sWidthInOnePage > 0) {
			// Example: a page width of 690 gives an interval of 690 / 6.9 = 100, and 10 points
			// give a width of (10 + 0.9) * 100 = 1090. With six points or fewer, the superclass
			// minimum is used.
			float interval = sWidthInOnePage / (6.0f + 0.5f * 1.8f);
			if (count > 6) {
				return (int) ((count + 0.5f * 1.8f) * interval);
			}
		}

		return super.getSuggestedMinimumWidth();
	}

	/**
     * Determines the width and height of this view from the MeasureSpec
     * parameters passed in.
     * @param widthMeasureSpec A MeasureSpec packed into an int
     * @param heightMeasureSpec A MeasureSpec packed into an int
     */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int minw = getSuggestedMinimumWidth();
		// Width is at least the point-based minimum, so the chart can be wider than its parent;
		// height takes the spec size whatever the spec mode.
		int w = Math.max(minw, MeasureSpec.getSize(widthMeasureSpec));
		int h = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		setTrendChartSubViewLayout(w, h);
	}

	private void setTrendChartSubViewLayout(float width, float height)
	{
		RectF gridLineBounds = new RectF(0.0f,
				0.0f,
				width,
				height);

		// All three layers share the same bounds, so they draw in one coordinate space and overlay
		// exactly.
		mGridLineView.layout((int) gridLineBounds.left,
				(int) gridLineBounds.top,
				(int) gridLineBounds.right,
				(int) gridLineBounds.bottom);
		mTrendLineView.layout((int) gridLineBounds.left,
				(int) gridLineBounds.top,
				(int) gridLineBounds.right,
				(int) gridLineBounds.bottom);
		mTrendPointView.layout((int) gridLineBounds.left,
				(int) gridLineBounds.top,
				(int) gridLineBounds.right,
				(int) gridLineBounds.bottom);
	}

	private void initGridLinePaint()
	{
		mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGridLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mGridLinePaint.setColor(mGridLineColor);

		// A zero width from attributes, as happens when none were supplied, falls back to 0.2 dip.
		if (mGridLineWidth > 0.0f)
		{
			mGridLinePaint.setStrokeWidth(mGridLineWidth);
		}
		else
		{
			mGridLinePaint
					.setStrokeWidth(convertTypeValueToPixel(0.2f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	private void initTextPaint()
	{
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextPaint.setColor(mLabelColor);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		// A zero size falls back to 10 sp.
		if (mTextSize > 0.0f)
		{
			mTextPaint.setTextSize(mTextSize);
		}
		else
		{
			mTextPaint.setTextSize(convertTypeValueToPixel(10.0f, TypedValue.COMPLEX_UNIT_SP));
		}
	}

	private void initTrendLinePaint()
	{
		mTrendLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTrendLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTrendLinePaint.setColor(mTemperatureValuePathColor);

		if (mTemperatureLineWidth > 0.0f)
		{
			mTrendLinePaint.setStrokeWidth(mTemperatureLineWidth);
		}
		else
		{
			mTrendLinePaint
					.setStrokeWidth(convertTypeValueToPixel(0.2f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	private void initTrendPointPaint()
	{
		mTrendPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTrendPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTrendPointPaint.setColor(mTemperaturePointColor);
	}

	private void initTrendChartViews()
	{
		mGridLineView = new GridLineView(getContext());
		addView(mGridLineView);

		mTrendLineView = new TrendLineView(getContext());
		addView(mTrendLineView);

		mTrendPointView = new TrendPointView(getContext());
		addView(mTrendPointView);
	}

	public void init()
	{
		// The end calendar must be set before setMeasureRecords, which queries with it.
		mEndCalendar = Calendar.getInstance();
		mEndCalendar.setTime(DateUtils.getCurrentDateToDateObj());
		mEndCalendar.add(Calendar.DATE, 1);

		setMeasureRecords();
		// The paints read colour and size fields that initAttrs filled before init ran.
		initGridLinePaint();
		initTextPaint();
		initTrendLinePaint();
		initTrendPointPaint();
		setBackgroundColor(mBackground);
		// Children are added in drawing order: grid first, then line, then points on top.
		initTrendChartViews();
	}

	public void setWidthInOnePage(int widthInOnePage) {
		// sWidthInOnePage is static, so the first nonzero width is kept for every TMChart in the
		// process and later calls are ignored.
		if (sWidthInOnePage == 0) {
			sWidthInOnePage = widthInOnePage;
		}
	}

	private void setMeasureRecords() {
		mMeasureRecords = new ArrayList<Float>();
		mDates = new ArrayList<Date>();
		mMeasurePoints = new ArrayList<PointF>();
		mIsImportedRecords = new ArrayList<Boolean>();

		// In the layout editor the lists stay empty, mRecords stays null and no database is
		// opened.
		if (isInEditMode()) {
			return;
		}

		setInstance();

		if ((mRecords = findTrendChartDataSource()) == null) {
			return;
		}

		// Records loaded from the database are flagged as imported, and each gets a placeholder
		// point until setMeasureData runs.
		for (TMTrendChartVO vo : mRecords) {
			mMeasureRecords.add((float) vo.getTMRecordVO().getTemperature());
			mDates.add(vo.getTMRecordVO().getMeasureDate());
			mMeasurePoints.add(new PointF(0, 0));
			mIsImportedRecords.add(true);
		}
	}

	private void setInstance() {
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(
						getContext(),
						"DEMO_MODE",
						false)
						.toString());

		mDbHelper = DbHelper.getDbHelper(getContext());
		// One opened database is handed to both services, which are built in the same demo mode.
		mDb = mDbHelper.openDb();
		mAnalysisService = AnalysisService.newInstance(mDb, isDemo);
		mDataService = DataService.newInstance(mDb, isDemo);
	}

	private List<TMTrendChartVO> findTrendChartDataSource()
	{
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(
						getContext(),
						"DEMO_MODE",
						false)
						.toString());
		List<TMRecordVO> tmRecordVOs = mAnalysisService.findTemperatureRecords(
					null,
					mEndCalendar.getTime(),
					isDemo);

		List<TMTrendChartVO> trendChartRecords = new ArrayList<TMTrendChartVO>();

		for (TMRecordVO tmRecordVO : tmRecordVOs)
		{
			TMTrendChartVO trendChartVO = new TMTrendChartVO();
			trendChartVO.setTMRecordVO(tmRecordVO);
			trendChartRecords.add(trendChartVO);
		}

		return trendChartRecords;
	}

	private int getPointCount() {
		int count = 0;

		if (mMeasureRecords != null) {
			count = mMeasureRecords.size();
		}

		// Just only show six points as default
		if (count < 6) {
			count = 6;
		}
		return count;
	}

	public void setMeasureData()
	{
		// Without at least two axis entries there is no scale, so the points stay as they are.
		if ((mRecords == null) || (mYAxisList == null) || (mYAxisList.size() <= 1))
		{
			return;
		}

		float yInterval = (mYAxisList.get(0) - mYAxisList.get(1))
				/ (Float.valueOf(TDLinkConst.Celsius[1]) - Float.valueOf(TDLinkConst.Celsius[0]));
		int count = getPointCount();
		float xInterval;

		if (sWidthInOnePage > 0) {

			// With a page width set, spacing is fixed so that six columns fill one page; otherwise
			// all columns are squeezed into the current width.
			xInterval = sWidthInOnePage / (6.0f + 0.5f * 1.8f);
		} else {
			xInterval = getWidth() / (count + 0.5f * 1.8f);
		}

		if (mMeasureRecords != null) {

			for (int i = 0; i < mMeasureRecords.size(); i++)
			{
				// Clamp the value to the chart's temperature range
				double temp = mMeasureRecords.get(i);
				if (temp > MAX_TEMP) {
					temp = MAX_TEMP;
				} else if (temp < MIN_TEMP) {
					temp = MIN_TEMP;
				}

				// Higher temperatures move up from the first axis line. For example, axis 0 at 500
				// px, a first label of 35, a scale of 10 and a reading of 37 give y = 500 - 2 * 10
				// = 480.
				float y = mYAxisList.get(0) - (float) (temp - Float.valueOf(TDLinkConst.Celsius[0])) * yInterval;
				// Index 0 lands furthest right. For example, with six columns and an interval of
				// 100, index 0 is at x = 600 and index 5 at x = 100.
				float x = (count - i) * xInterval;

				mMeasurePoints.set(i, new PointF(x, y));

			}

		}

		if (mRecords == null) {
			return;
		}
		// The same mapping is stored on each chart record, so record positions line up with the
		// drawn points.
		for (int i = 0; i < mRecords.size(); i++)
		{
			TMTrendChartVO trendChartVO = mRecords.get(i);
			double temp = trendChartVO.getTMRecordVO().getTemperature();

			if (temp > MAX_TEMP) {
				temp = MAX_TEMP;
			} else if (temp < MIN_TEMP) {
				temp = MIN_TEMP;
			}

			float y = mYAxisList.get(0) - (float) (temp - Float.valueOf(TDLinkConst.Celsius[0])) * yInterval;
			float x = (count - i) * xInterval;

			trendChartVO.setPosition(x, y);

			mRecords.set(i, trendChartVO);
		}

	}

	/**
	 * Each getter hands back the live list, so callers see later updates and can change the
	 * chart's data.
	 */
	public List<TMTrendChartVO> getMeasureData()
		{
			return mRecords;
		}

	public List<Float> getMeasureRecords() {
		return mMeasureRecords;
	}

	public List<Date> getDates() {
		return mDates;
	}

	public List<PointF> getMeasurePoints() {
		return mMeasurePoints;
	}

	public List<Boolean> getIsImportedRecords() {
		return mIsImportedRecords;
	}

	/**
	 * Convert type value into pixel<br>
	 * such as COMPLEX_UNIT_DIP or COMPLEX_UNIT_SP etc...
	 */
	private float convertTypeValueToPixel(float value, int typedValue)
	{
		Resources r = getResources();
		float px = TypedValue.applyDimension(typedValue,
				value,
				r.getDisplayMetrics());
		return px;
	}

	private SimpleDateFormat getSystemTimeFormat() {
		return (SimpleDateFormat) DateFormat.getTimeFormat(getContext());
	}

  	public void setAxisList(List<Float> yAxisList)
	{
		// The input is copied, so later changes to the caller's list do not move the grid. This
		// relays out the children but does not recompute points; setMeasureData must be called for
		// that.
		mYAxisList = new ArrayList<Float>(yAxisList);
		setTrendChartSubViewLayout(getWidth(), getHeight());
	}

	@SuppressLint("NewApi")
	private HashMap<String, Integer> getScreenResolution()
	{
        Point size = new Point();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int measuredWidth = 0;
        int measuredHeight = 0;

        // Display.getSize exists from API 13; older devices use the deprecated width and height
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

	        windowManager.getDefaultDisplay().getSize(size);

	        measuredWidth = size.x;
	        measuredHeight = size.y;

        } else {

            Display d = windowManager.getDefaultDisplay();
            measuredWidth = d.getWidth();
            measuredHeight = d.getHeight();

        }

		HashMap<String, Integer> screenResolutionMap = new HashMap<String, Integer>();
		screenResolutionMap.put(SCREEN_HEIGHT, measuredHeight);
		screenResolutionMap.put(SCREEN_WIDTH, measuredWidth);

		return screenResolutionMap;
	}

	private class GridLineView extends View
	{
		public GridLineView(Context context)
		{
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			drawHorizontalLines(canvas);
			drawVerticalLines(canvas);
		}

		private void drawHorizontalLines(Canvas canvas)
		{
			if (mYAxisList != null)
			{
				// The last axis entry gets no line.
				for (int i = 0; i < mYAxisList.size() - 1; i++)
				{
					float yAxis = mYAxisList.get(i);
					// getLeft and getRight are in parent coordinates; since the layer is laid out
					// at 0, they match local coordinates here.
					canvas.drawLine(getLeft(), yAxis, getRight(), yAxis, mGridLinePaint);
				}
			}
		}

		private void drawVerticalLines(Canvas canvas)
		{
			int count = getPointCount();
			float interval;

			if (sWidthInOnePage > 0) {

				interval = sWidthInOnePage / (6.0f + 0.5f * 1.8f);
			} else {
				interval = getWidth() / (count + 0.5f * 1.8f);
			}


			// Lines are drawn at columns 1 to count, one interval apart; x = 0 gets none.
			for (int i = 1; i <= count; i++)
			{
				canvas.drawLine(i * interval, getTop(), i * interval, getBottom(), mGridLinePaint);
			}
		}
	}

	private class TrendLineView extends View
	{
		public TrendLineView(Context context)
		{
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			PointF lastPoint = new PointF(0, 0);

			if (mMeasurePoints != null) {

				// Stopping at size - 2 keeps i + 1 in range, so each point is joined to the next
				// and a single point draws no segment.
				int finalPointIndex = mMeasurePoints.size() - 2;
				int pointSize = mMeasurePoints.size();

				for (int i = 0; i < pointSize; i++)
				{
					if (pointSize == 1) {
						lastPoint.set(mMeasurePoints.get(i).x, mMeasurePoints.get(i).y);
					} else if (pointSize >= 2
							&& i <= finalPointIndex) {
						float startX = mMeasurePoints.get(i).x;
						float startY = mMeasurePoints.get(i).y;
						float stopX = mMeasurePoints.get(i + 1).x;
						float stopY = mMeasurePoints.get(i + 1).y;

						lastPoint.set(stopX, stopY);
						canvas.drawLine(startX, startY, stopX, stopY, mTrendLinePaint);
					}

				}

			}

		}
	}

	private class TrendPointView extends View
	{
		public TrendPointView(Context context)
		{
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			if (mMeasurePoints == null)
			{
				return;
			}

			// Every entry is drawn, including those still at the placeholder (0,0) before
			// positions are computed.
			for (PointF point : mMeasurePoints) {
				float x = point.x;
				float y = point.y;
				canvas.drawCircle(x, y, mTemperaturePointRadius, mTrendPointPaint);
			}

		}
	}

}
