// Stand-in for a Bluetooth thermometer and its SDK (the device and the SDK are not served),
// written from the calls the app makes.
package com.velveria.pclinklibrary.meter.util;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.StandInMeter;
import com.velveria.pclinklibrary.meter.ThermometerMeter;

public class MeterManager {
	/**
	 * The meter on a connected connection, null when not connected or the meter does not answer.
	 */
	public static AbstractMeter detectConnectedMeterSkipCmd22(AndroidBluetoothConnection connection) {
		if (connection == null || connection.getState() != 3) {
			return null;
		}
		StandInMeter meter = connection.getConnectedMeter();
		if (meter == null || !meter.isAnswering()) {
			return null;
		}
		return new ThermometerMeter(connection, meter);
	}
}
