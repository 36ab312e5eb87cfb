// Stand-in for a Bluetooth thermometer and its SDK (the device and the SDK are not served),
// written from the calls the app makes.
package com.velveria.pclinklibrary.meter.record;

public class SerialNumberRecord {
	private final String mSerialNumber;

	public SerialNumberRecord(String serialNumber) {
		mSerialNumber = serialNumber;
	}

	public String getSerialNumber() {
		return mSerialNumber;
	}
}
