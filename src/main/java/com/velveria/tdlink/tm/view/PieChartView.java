/*
 * Pie chart view that draws a background, an optional drop shadow, one filled wedge per item and
 * optional percentage labels. Before drawing, the caller sets the size and margins with
 * setGeometry, the background colour with setSkinParams and the slices with setData. Each wedge's
 * angle is its count divided by the given total, so counts that sum to the total close the circle.
 * All sizes come from these setters, not from the view's measured size.
 */
package com.velveria.tdlink.tm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

/**
 * A pie chart, one slice per item. PieUtils draws it straight into a bitmap without a layout
 * pass, so all sizes come from setGeometry and not from the view's own size.
 */
public class PieChartView extends View {

	// The shadow sits this far right and down; PieUtils makes the bitmap this much larger.
	private static final int SHADOW_OFFSET = 12;

	/**
	 * The pie's bounds are this width and height less the four gaps.
	 */
	private int mWidth;
	private int mHeight;
	private int mGapLeft;
	private int mGapRight;
	private int mGapTop;
	private int mGapBottom;
	private int mBgColor;

	private List<PieDetailsItem> mItems;
	/**
	 * Counts are measured against this value. A zero or negative total skips the slices and
	 * labels, leaving only the background and shadow.
	 */
	private double mTotal;
	private boolean mDrawPercentText;
	private boolean mDrawShadow;

	private Paint mPaint;

	public PieChartView(Context context) {
		super(context);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public void setGeometry(int width, int height, int gapLeft, int gapRight, int gapTop, int gapBottom) {
		mWidth = width;
		mHeight = height;
		mGapLeft = gapLeft;
		mGapRight = gapRight;
		mGapTop = gapTop;
		mGapBottom = gapBottom;
	}

	public void setSkinParams(int bgColor) {
		mBgColor = bgColor;
	}

	public void setData(List<PieDetailsItem> items, double total) {
		mItems = items;
		mTotal = total;
	}

	public void setDrawPercentText(boolean drawPercentText) {
		mDrawPercentText = drawPercentText;
	}

	public void setDrawShadow(boolean drawShadow) {
		mDrawShadow = drawShadow;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawColor(mBgColor);

		RectF pie = new RectF(mGapLeft, mGapTop, mWidth - mGapRight, mHeight - mGapBottom);

		if (mDrawShadow) {
			RectF shadow = new RectF(pie);
			// Drawn before the slices in half-transparent grey, so the wedges cover all of it
			// except the offset edge.
			shadow.offset(SHADOW_OFFSET, SHADOW_OFFSET);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.argb(128, 128, 128, 128));
			canvas.drawOval(shadow, mPaint);
		}

		// Nothing to share out
		if (mItems == null || mTotal <= 0) {
			return;
		}

		// Slices go clockwise from the top
		float startAngle = -90.0f;
		for (PieDetailsItem item : mItems) {
			// Example: counts 1 and 3 with a total of 4 give 90° and 270°, so the first wedge runs
			// from the top to three o'clock.
			float sweep = (float) (item.getCount() / mTotal * 360.0);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(item.getColor());
			canvas.drawArc(pie, startAngle, sweep, true, mPaint);
			startAngle += sweep;
		}

		if (mDrawPercentText) {
			float radius = Math.min(pie.width(), pie.height()) / 2.0f;
			mPaint.setColor(Color.WHITE);
			mPaint.setTextAlign(Paint.Align.CENTER);
			// Text size scales with the pie: a fifth of the radius.
			mPaint.setTextSize(radius / 5.0f);

			startAngle = -90.0f;
			for (PieDetailsItem item : mItems) {
				float sweep = (float) (item.getCount() / mTotal * 360.0);
				// Zero-count items get no label, and their sweep of zero leaves the angle
				// unchanged.
				if (sweep > 0) {
					// The text goes at the middle of the slice, 60% of the way out
					double middle = Math.toRadians(startAngle + sweep / 2.0f);
					float x = pie.centerX() + (float) Math.cos(middle) * radius * 0.6f;
					// Subtracting half of ascent plus descent centres the text vertically on the
					// point instead of resting it on its baseline. In the 1-of-4 example, the
					// label sits at -45°, up and to the right of the centre.
					float y = pie.centerY() + (float) Math.sin(middle) * radius * 0.6f
							- (mPaint.ascent() + mPaint.descent()) / 2.0f;
					// The percentage is rounded: a count of 1 out of 3 prints 33%.
					String text = Math.round(item.getCount() / mTotal * 100.0) + "%";
					canvas.drawText(text, x, y, mPaint);
				}
				startAngle += sweep;
			}
		}
	}
}
