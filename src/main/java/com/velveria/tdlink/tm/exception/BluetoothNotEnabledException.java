/*
 * Unchecked exception signalling that Bluetooth is off, carrying a fixed message.
 */
package com.velveria.tdlink.tm.exception;

public class BluetoothNotEnabledException extends RuntimeException {

	private static final long serialVersionUID = 6451619776280639013L;

	public BluetoothNotEnabledException(){
		super("Bluetooth was not enalbed.");
	}
}
