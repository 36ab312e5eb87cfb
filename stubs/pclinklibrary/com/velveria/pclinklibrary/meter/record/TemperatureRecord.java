// Stand-in for a Bluetooth thermometer and its SDK (the device and the SDK are not served),
// written from the calls the app makes.
package com.velveria.pclinklibrary.meter.record;

import java.util.Date;

public class TemperatureRecord extends AbstractRecord {
	private final double mObjectTemperature;
	private final double mAmbientTemperature;
	private final Date mMeasureTime;

	public TemperatureRecord(double objectTemperature, double ambientTemperature, Date measureTime) {
		// The frame is built from the values (hundredths of a degree) and the time in ms, so the
		// same reading gives the same text and different readings differ.
		super(String.format("%08X%08X%016X", (int) Math.round(objectTemperature * 100),
				(int) Math.round(ambientTemperature * 100), measureTime.getTime()));
		mObjectTemperature = objectTemperature;
		mAmbientTemperature = ambientTemperature;
		mMeasureTime = measureTime;
	}

	public double getObjectTemperatureValue() {
		return mObjectTemperature;
	}

	public double getAmbientTemperatureValue() {
		return mAmbientTemperature;
	}

	public Date getMeasureTime() {
		return mMeasureTime;
	}
}
