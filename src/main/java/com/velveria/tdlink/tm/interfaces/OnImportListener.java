/*
 * Lets a host supply the meter's Bluetooth connection for an import and be told when the import
 * starts, finishes or shows an alert.
 */
package com.velveria.tdlink.tm.interfaces;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

public interface OnImportListener {

	/** The connection the import runs on. */
	AndroidBluetoothConnection getMeterConnection();

	void onImportStarted();

	void onImportFinished();

	void onShowAlertDialog();
}
