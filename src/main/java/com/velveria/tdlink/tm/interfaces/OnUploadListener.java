/*
 * Callbacks that UploadActivity implements to follow the upload's start, end and alert.
 */
package com.velveria.tdlink.tm.interfaces;

public interface OnUploadListener {

	void onUploadStarted();

	void onUploadFinished();

	void onShowAlertDialog();
}
