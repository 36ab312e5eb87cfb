/*
 * Tells the host that a measurement shows an alert or has finished.
 */
package com.velveria.tdlink.tm.interfaces;

public interface OnMeasurementListener {

	void onShowAlertDialog();

	void onMeasurementFinished();
}
