// Stand-in for a Bluetooth thermometer and its SDK (the device and the SDK are not served),
// written from the calls the app makes.
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;

import java.util.Date;

/**
 * The thermometer on a connection, answering from the StandInMeter behind it.
 */
public class ThermometerMeter extends AbstractMeter {
	private final AndroidBluetoothConnection mConnection;
	private final StandInMeter mMeter;

	public ThermometerMeter(AndroidBluetoothConnection connection, StandInMeter meter) {
		mConnection = connection;
		mMeter = meter;
	}

	@Override
	public DeviceModel getDeviceModel() {
		return new DeviceModel(mMeter.getProjectCode());
	}

	@Override
	public void setSystemClock(Date date) {
		// the stand-in keeps no clock
	}

	@Override
	public SerialNumberRecord getSerialNumberRecord() {
		return new SerialNumberRecord(mMeter.getSerialNumber());
	}

	@Override
	public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user) {
		// A meter that was switched off or a dropped connection no longer answers
		if (mConnection.getState() != 3 || mConnection.getConnectedMeter() != mMeter || !mMeter.isOn()) {
			throw new ExceedRetryTimesException();
		}
		return mMeter.getRecord(index);
	}
}
