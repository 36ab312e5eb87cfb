// Stand-in for a Bluetooth thermometer and its SDK (the device and the SDK are not served),
// written from the calls the app makes.
package com.velveria.pclinklibrary.android.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BluetoothUtil {
	public static BluetoothAdapter getBluetoothAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * A device object for the address, null when the host has no adapter.
	 */
	public static BluetoothDevice getPairedDevice(String macAddress) {
		BluetoothAdapter adapter = getBluetoothAdapter();
		if (adapter == null) {
			return null;
		}
		return adapter.getRemoteDevice(macAddress);
	}
}
