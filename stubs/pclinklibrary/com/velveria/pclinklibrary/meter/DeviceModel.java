// Stand-in for a Bluetooth thermometer and its SDK (the device and the SDK are not served),
// written from the calls the app makes.
package com.velveria.pclinklibrary.meter;

public class DeviceModel {
	private final String mProjectCode;

	public DeviceModel(String projectCode) {
		mProjectCode = projectCode;
	}

	public String getProjectCode() {
		return mProjectCode;
	}
}
