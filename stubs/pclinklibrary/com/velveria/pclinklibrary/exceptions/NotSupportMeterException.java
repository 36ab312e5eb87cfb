// Stand-in for a Bluetooth thermometer and its SDK (the device and the SDK are not served),
// written from the calls the app makes.
package com.velveria.pclinklibrary.exceptions;

public class NotSupportMeterException extends RuntimeException {
	public NotSupportMeterException() {
		super();
	}
}
