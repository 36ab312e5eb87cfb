// Stand-in for a Bluetooth thermometer and its SDK (the device and the SDK are not served),
// written from the calls the app makes.
package com.velveria.pclinklibrary.constant;

public class PCLinkLibraryEnum {
	public enum User { CurrentUser }

	public enum BloodGlucoseType { General, AC, PC, QC }
}
