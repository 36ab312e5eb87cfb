/*
 * Mutable holder for one stored temperature reading: its row id, its value and the time it was
 * measured.
 */
package com.velveria.tdlink.tm.vo;

import java.util.Date;

/**
 * One stored reading; the temperature is in degrees Celsius.
 */
public class TMRecordVO {

	private long mId;
	private double mTemperature;
	/**
	 * Null until setMeasureDate is called; the given Date object is kept as it is.
	 */
	private Date mMeasureDate;

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public double getTemperature() {
		return mTemperature;
	}

	public void setTemperature(double temperature) {
		mTemperature = temperature;
	}

	public Date getMeasureDate() {
		return mMeasureDate;
	}

	public void setMeasureDate(Date measureDate) {
		mMeasureDate = measureDate;
	}
}
