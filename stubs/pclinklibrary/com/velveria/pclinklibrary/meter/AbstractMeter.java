// Stand-in for a Bluetooth thermometer and its SDK (the device and the SDK are not served),
// written from the calls the app makes.
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;

import java.util.Date;

public abstract class AbstractMeter {
	public abstract DeviceModel getDeviceModel();

	public abstract void setSystemClock(Date date);

	public abstract SerialNumberRecord getSerialNumberRecord();

	/**
	 * The record at index (0 = newest), null past the last one.
	 */
	public abstract AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user);
}
