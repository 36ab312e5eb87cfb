/*
 * Hosts the data screen and links the meter's connection events to measurements. onCreate binds
 * the monitor service, which then reports each connecting meter to mOnMeterConnectedListener. That
 * listener binds MeasurementService, and the binding callback hands it the monitor's connection
 * and the meter's address and mode, then starts it. Results come back as broadcasts to
 * DataFragment2's MeasurementReceiver. onResume restarts listening and rebuilds the data screen
 * after an import, and DataFragment2's callbacks stop or end a running measurement.
 */
package com.velveria.tdlink.tm;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.tdlink.tm.fragment.DataFragment2;
import com.velveria.tdlink.tm.interfaces.OnMeasurementListener;
import com.velveria.tdlink.tm.util.DbHelper;
import com.velveria.tdlink.tm.util.ServiceUtils;

/**
 * Hosts the data screen. It keeps the monitor service listening for the meter and starts a
 * measurement when a meter connects.
 */
public class MainActivity extends FragmentActivity implements OnMeasurementListener {

	/**
	 * Request code passed with the location permission request.
	 */
	private static final int REQUEST_PERMISSIONS = 1;

	private static final String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION };

	public static boolean sOnResume;

	/** 0: not checked yet, 1: asked for, 2: granted (set by DataFragment2). */
	public int needRequestPermission = 0;

	/**
	 * Null until the monitor binds and after it disconnects; every use below checks for that.
	 */
	public MonitorMeterConnectionService mMonitorMeterConnectionService;

	private MeasurementService mMeasurementService;
	private DataFragment2.MeasurementReceiver mMeasurementReceiver;
	private boolean mMonitorBound;
	private String mMeterMACAddress;
	private boolean mBLEMode;

	private ServiceConnection mMonitorServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			MonitorMeterConnectionService.MonitorBinder binder = (MonitorMeterConnectionService.MonitorBinder) service;
			mMonitorMeterConnectionService = binder.getService();
			mMonitorMeterConnectionService.setOnMeterConnectedListener(mOnMeterConnectedListener);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mMonitorMeterConnectionService = null;
		}
	};

	private AndroidBluetoothConnection.OnConnectedListener mOnMeterConnectedListener = new AndroidBluetoothConnection.OnConnectedListener() {
		@Override
		public void onConnected(String macAddress, boolean BLEMode) {
			// A meter that connects during a measurement or an import is left to them.
			if (!MeasurementService.sBound && !ImportActivity.sStartImport) {
				// Kept in fields because the measurement binding callback, which runs later, reads
				// them.
				mMeterMACAddress = macAddress;
				mBLEMode = BLEMode;
				Intent intent = new Intent(MainActivity.this, MeasurementService.class);
				// MeasurementService unbinds itself through the application context.
				getApplicationContext().bindService(intent, mMeasurementServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	};

	private ServiceConnection mMeasurementServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			MeasurementService.MeasurementBinder binder = (MeasurementService.MeasurementBinder) service;
			mMeasurementService = binder.getService();
			// All setters run before updateSetting and startMeasurement, which rely on them.
			mMeasurementService.setMeasurementServiceConnection(this);
			mMeasurementService.setMeterConnection(mMonitorMeterConnectionService.getMeterConnection());
			mMeasurementService.setMeterMACAddress(mMeterMACAddress);
			mMeasurementService.setStartByListenMode(true);
			mMeasurementService.setBLEMode(mBLEMode);
			mMeasurementService.updateSetting();
			mMeasurementService.startMeasurement();
			// Set after the start and cleared in onServiceDisconnected. onConnected checks it to
			// refuse a second measurement.
			MeasurementService.sBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			MeasurementService.sBound = false;
			mMeasurementService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Made before the fragments are restored: SettingFragment's constructor takes the existing helper.
		DbHelper.getDbHelper(this);
		super.onCreate(savedInstanceState);

		DataFragment2 fragment;
		// Only a fresh start adds the fragment. After a restore the fragment manager has already
		// put it back, so it is looked up by its tag.
		if (savedInstanceState == null) {
			fragment = DataFragment2.newInstance();
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment, DataFragment2.TAG).commit();
		} else {
			fragment = (DataFragment2) getSupportFragmentManager().findFragmentByTag(DataFragment2.TAG);
		}

		// The measurement service reports through broadcasts; DataFragment2 handles them.
		mMeasurementReceiver = fragment.new MeasurementReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DataFragment2.INTENT_BT_NOT_ENABLED_EXCEPTION);
		filter.addAction(DataFragment2.INTENT_EXCEED_RETRY_TIMES);
		filter.addAction(DataFragment2.INTENT_COMMUICATION_TIMEOUT);
		filter.addAction(DataFragment2.INTENT_UNKNOWN_EXCEPTION);
		filter.addAction(DataFragment2.INTENT_NOT_SUPPORT_METER);
		filter.addAction(DataFragment2.INTENT_MEASURING);
		filter.addAction(DataFragment2.INTENT_MEASURING_SECOND);
		filter.addAction(DataFragment2.INTENT_TURN_OFF_METER);
		filter.addAction(DataFragment2.INTENT_READY_START_MEASUREMENT);
		filter.addAction(DataFragment2.INTENT_FINISH_MEASUREMENT);
		filter.addAction(DataFragment2.INTENT_MEASUREMENT_SUCCESSFUL);
		registerReceiver(mMeasurementReceiver, filter);

		ServiceUtils.startService(this, MonitorMeterConnectionService.class);
		Intent intent = new Intent(this, MonitorMeterConnectionService.class);
		// Kept so that onDestroy unbinds only a binding that was made.
		mMonitorBound = getApplicationContext().bindService(intent, mMonitorServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sOnResume = true;
		// After a finished import the data screen is built again, so its chart loads the new
		// records. DataFragment2 clears sLastState before the next import list opens.
		if (ImportMeterRecordService.sLastState == ImportMeterRecordService.MESSAGE_STATE_FINISH_IMPORT) {
			// Cleared first, so the screen is rebuilt only once per finished import.
			ImportMeterRecordService.sLastState = 0;
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, DataFragment2.newInstance(), DataFragment2.TAG).commit();
		}
		// Listening was stopped for an import or the settings; it resumes here.
		if (mMonitorMeterConnectionService != null) {
			AndroidBluetoothConnection connection = mMonitorMeterConnectionService.getMeterConnection();
			if (connection != null && !connection.isConnected()) {
				// Both classic and LE listening restart. A connection that is already open is left
				// alone.
				connection.listen();
				connection.LeListen();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		sOnResume = false;
	}

	@Override
	protected void onDestroy() {
		if (mMeasurementReceiver != null) {
			unregisterReceiver(mMeasurementReceiver);
			mMeasurementReceiver = null;
		}
		if (mMonitorMeterConnectionService != null) {
			// Cleared before unbinding, so the monitor, which can keep running, no longer calls
			// into this activity.
			mMonitorMeterConnectionService.setOnMeterConnectedListener(null);
		}
		if (mMonitorBound) {
			getApplicationContext().unbindService(mMonitorServiceConnection);
			mMonitorBound = false;
			mMonitorMeterConnectionService = null;
		}
		super.onDestroy();
	}

	/**
	 * Whether the location permissions that Bluetooth LE scanning needs are granted.
	 */
	public boolean checkPermissions() {
		for (String permission : LOCATION_PERMISSIONS) {
			// Any single missing permission gives false.
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public void requestPermissions() {
		ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, REQUEST_PERMISSIONS);
	}

	/**
	 * Stops listening so that a manual import can connect to the meter it chose.
	 */
	public void pauseListenMode() {
		if (mMonitorMeterConnectionService != null) {
			AndroidBluetoothConnection connection = mMonitorMeterConnectionService.getMeterConnection();
			if (connection != null) {
				// Both the classic and the LE link are dropped, since the import can use either
				// mode.
				connection.disconnect();
				connection.LeDisconnect();
			}
		}
	}

	@Override
	public void onShowAlertDialog() {
		// Stop reading while the error is shown; the link is kept.
		if (MeasurementService.sBound && mMeasurementService != null) {
			mMeasurementService.turnOffMeasurement(1);
		}
	}

	@Override
	public void onMeasurementFinished() {
		if (MeasurementService.sBound && mMeasurementService != null) {
			// Ends the run: the service disconnects, listens again and unbinds.
			mMeasurementService.turnOffMeasurement(2);
		} else if (mMonitorMeterConnectionService != null) {
			// Nothing runs any more: drop the meter and listen for the next one.
			AndroidBluetoothConnection connection = mMonitorMeterConnectionService.getMeterConnection();
			if (connection != null) {
				connection.disconnect();
				connection.LeDisconnect();
				connection.listen();
				connection.LeListen();
			}
		}
	}
}
