/*
 * Shows the upload dialog and keeps track, across activity instances, of whether an upload run is
 * under way. onCreate clears the service's last state and text only when no run is marked as
 * started, so reopening the activity during a run keeps that run's progress. The fragment calls
 * onUploadStarted and onUploadFinished, and the second clears the flag and closes the activity.
 */
package com.velveria.tdlink.tm;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velveria.tdlink.tm.fragment.UploadFragment;
import com.velveria.tdlink.tm.interfaces.OnUploadListener;

/**
 * Uploads the readings not yet uploaded; UploadFragment shows the progress and the result.
 */
public class UploadActivity extends FragmentActivity implements OnUploadListener {

	/**
	 * Static, so it survives the activity being recreated; it is true from onUploadStarted until
	 * onUploadFinished.
	 */
	public static boolean sStartUpload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation, because on recreation the fragment manager restores the dialog
		// that was already shown, and showing it again would add a second one.
		if (savedInstanceState == null) {
			// A new upload starts from a clean state; a running one keeps its progress.
			if (!sStartUpload) {
				UploadRecordService.sLastState = 0;
				UploadRecordService.sLastMessage = "";
			}
			UploadFragment.newInstance().show(getSupportFragmentManager(), "FRAGMENT_UPLOAD");
		}
	}

	@Override
	public void onUploadStarted() {
		sStartUpload = true;
	}

	@Override
	public void onUploadFinished() {
		sStartUpload = false;
		finish();
	}

	@Override
	public void onShowAlertDialog() {
		// The fragment shows the dialog; OK on it calls onUploadFinished.
	}
}
