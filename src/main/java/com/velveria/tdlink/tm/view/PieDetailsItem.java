/*
 * Immutable value for one pie wedge: a count measured against PieChartView's total, and the ARGB
 * colour used to fill the wedge.
 */
package com.velveria.tdlink.tm.view;

/**
 * One slice of a PieChartView: its count and its colour.
 */
public class PieDetailsItem {

	private double mCount;
	private int mColor;

	public PieDetailsItem(double count, int color) {
		mCount = count;
		mColor = color;
	}

	public double getCount() {
		return mCount;
	}

	public int getColor() {
		return mColor;
	}
}
