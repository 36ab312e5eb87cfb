/*
 * Shows the import dialog for one meter and reports the import's progress through static flags. On
 * create it binds the monitor service through the application context. When that binding arrives
 * it builds ImportFragment from the intent extras, and the fragment borrows the monitor's meter
 * connection through getMeterConnection. onImportStarted and onImportFinished bracket the import,
 * and onImportFinished also closes the activity.
 */
package com.velveria.tdlink.tm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.tdlink.tm.fragment.ImportFragment;
import com.velveria.tdlink.tm.interfaces.OnImportListener;

/**
 * Imports the records of the meter named in the intent. The import runs over the monitor's
 * connection, so the import dialog is shown once the monitor is bound.
 */
public class ImportActivity extends FragmentActivity implements OnImportListener {

	/**
	 * True from onImportStarted until onImportFinished. MainActivity reads it so that a meter
	 * connecting meanwhile does not start a measurement.
	 */
	public static boolean sStartImport;
	public static boolean sOnResume;

	private MonitorMeterConnectionService mMonitorMeterConnectionService;
	private boolean mMonitorBound;
	private boolean mShowImportFragment;

	private ServiceConnection mMonitorServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			MonitorMeterConnectionService.MonitorBinder binder = (MonitorMeterConnectionService.MonitorBinder) service;
			mMonitorMeterConnectionService = binder.getService();

			// Cleared before showing, so a later rebinding of the service does not add a second
			// dialog.
			if (mShowImportFragment) {
				mShowImportFragment = false;
				Intent intent = getIntent();
				ImportFragment.newInstance(intent.getStringExtra("METER_MAC_ADDRESS"),
						intent.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false),
						intent.getBooleanExtra("BLE_MODE", false),
						intent.getBooleanExtra("BLUETOOTH_STACK_FAIL", false))
						.show(getSupportFragmentManager(), "FRAGMENT_IMPORT");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mMonitorMeterConnectionService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored activity gets its fragment back from the fragment manager.
		mShowImportFragment = savedInstanceState == null;

		Intent intent = new Intent(this, MonitorMeterConnectionService.class);
		// The result is kept so that onDestroy unbinds only a binding that was made. Unbinding
		// must go through the same application context.
		mMonitorBound = getApplicationContext().bindService(intent, mMonitorServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sOnResume = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		sOnResume = false;
	}

	@Override
	protected void onDestroy() {
		if (mMonitorBound) {
			getApplicationContext().unbindService(mMonitorServiceConnection);
			mMonitorBound = false;
			mMonitorMeterConnectionService = null;
		}
		super.onDestroy();
	}

	@Override
	public AndroidBluetoothConnection getMeterConnection() {
		// Null until the monitor is bound and after it disconnects, so the fragment must allow for
		// having no connection.
		if (mMonitorMeterConnectionService == null) {
			return null;
		}
		return mMonitorMeterConnectionService.getMeterConnection();
	}

	@Override
	public void onImportStarted() {
		sStartImport = true;
	}

	@Override
	public void onImportFinished() {
		sStartImport = false;
		finish();
	}

	@Override
	public void onShowAlertDialog() {
		// The fragment shows the dialog; OK on it calls onImportFinished.
	}
}
