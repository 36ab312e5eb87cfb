/*
 * Axis view that writes each reading's date and time under its chart point. setWidthInOnePage
 * fixes the page width once. setMeasureRecords hands over the chart's lists and triggers a new
 * measure and draw. onMeasure widens the view by the same width rule as TMChart, and onDraw places
 * two lines of text at each point's x.
 */
package com.velveria.tdlink.tm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.velveria.tdlink.tm.util.DateUtils;
import com.velveria.tdlink.tm.vo.TMTrendChartVO;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The x axis under TMChart: the date and the time of each reading, drawn under its point. It is
 * sized like TMChart so both scroll views line up.
 */
public class TMChartXAxis extends View {

	// Kept like TMChart's page width: the first nonzero width holds for the process, so the axis
	// stays exactly as wide as the chart.
	private static int sWidthInOnePage;

	private Paint mTextPaint;

	private List<TMTrendChartVO> mRecords;
	private List<Float> mValues;
	private List<Date> mDates;
	private List<PointF> mPoints;
	private List<Boolean> mIsImported;

	public TMChartXAxis(Context context) {
		super(context);
		init();
	}

	public TMChartXAxis(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TMChartXAxis(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Dark grey like tv_date on the white page, small enough that the dates of neighbouring
		// points do not run into each other.
		mTextPaint.setColor(Color.rgb(0x42, 0x42, 0x42));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// 7 sp converted to pixels with the screen's font scaling.
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 7.0f,
				getResources().getDisplayMetrics()));
	}

	public void setWidthInOnePage(int widthInOnePage) {
		// A zero argument leaves the field unset, so a later nonzero call still takes effect. Once
		// the field is set, later widths are ignored.
		if (sWidthInOnePage == 0) {
			sWidthInOnePage = widthInOnePage;
		}
	}

	/**
	 * Takes the chart's own lists (the points carry the x of each reading), then resizes and
	 * redraws.
	 */
	public void setMeasureRecords(List<TMTrendChartVO> records, List<Float> values, List<Date> dates,
			List<PointF> points, List<Boolean> isImported) {
		mRecords = records;
		mValues = values;
		mDates = dates;
		mPoints = points;
		mIsImported = isImported;
		// requestLayout is needed because the point count changes the width; invalidate is needed
		// because the text changes.
		requestLayout();
		invalidate();
	}

	private int getPointCount() {
		// With no values the count is 0, which the max below turns into 6.
		int count = (mValues != null) ? mValues.size() : 0;

		// Six points are shown as default, as in TMChart
		return Math.max(6, count);
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		int count = getPointCount();

		// Same width as TMChart: interval = page width / 6.9, (count + 0.9) intervals past six
		// points.
		if (sWidthInOnePage > 0) {
			// Example: a 690 px page gives an interval of 100 px, so 10 points need 10.9
			// intervals, which is 1090 px.
			float interval = sWidthInOnePage / (6.0f + 0.5f * 1.8f);
			// With six or fewer points, or before the page width is known, the base class minimum
			// applies and the measure spec decides the width.
			if (count > 6) {
				return (int) ((count + 0.5f * 1.8f) * interval);
			}
		}

		return super.getSuggestedMinimumWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width as TMChart measures it; height is two lines of text.
		int w = Math.max(getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec));
		// 2.5 line heights: a quarter line above the date, the date and time lines, and a quarter
		// line below.
		int h = resolveSize(getPaddingTop() + getPaddingBottom() + (int) Math.ceil(getLineHeight() * 2.5f),
				heightMeasureSpec);

		setMeasuredDimension(w, h);
	}

	private float getLineHeight() {
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Ascent is negative, so this gives the full height from the top of the tallest glyph to
		// the bottom of the lowest.
		return fm.descent - fm.ascent;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn until setMeasureRecords has supplied both lists.
		if (mDates == null || mPoints == null) {
			return;
		}

		Locale locale = getResources().getConfiguration().locale;
		float lineHeight = getLineHeight();
		// Subtracting the negative ascent places the top of the date text a quarter line below the
		// padding.
		float dateY = getPaddingTop() + lineHeight * 0.25f - mTextPaint.ascent();
		float timeY = dateY + lineHeight;
		// Only as many labels as both lists can pair are drawn; extra dates or points are left
		// out.
		int size = Math.min(mDates.size(), mPoints.size());

		// Index 0 is the newest reading, drawn rightmost like its chart point.
		for (int i = 0; i < size; i++) {
			Date date = mDates.get(i);
			// The paint's centre alignment puts each label's middle at the chart point's x.
			float x = mPoints.get(i).x;

			canvas.drawText(DateUtils.getDateString(getContext(), locale, date, false, false),
					x, dateY, mTextPaint);
			canvas.drawText(DateUtils.getTimeString(getContext(), date), x, timeY, mTextPaint);
		}
	}
}
