/*
 * Keeps one meter connection for the app and starts or stops its listening as Bluetooth turns on
 * or off. Connection events from the library are posted to the main thread and passed to the
 * listener that MainActivity sets. When no listener is set, the latest event is held until one
 * arrives. updatePairedList limits, from the settings, which meter may connect, and it runs in
 * onCreate once the connection exists.
 */
package com.velveria.tdlink.tm;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.tdlink.tm.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the connection to the meter and listens for it while Bluetooth is on. MainActivity hears
 * through its listener when a meter connects; imports borrow the same connection.
 */
public class MonitorMeterConnectionService extends Service {

	private final IBinder mBinder = new MonitorBinder();

	private AndroidBluetoothConnection mMeterConnection;
	private AndroidBluetoothConnection.OnConnectedListener mOnMeterConnectedListener;
	private Handler mHandler;

	// A meter that connected before anyone listened; handed over when the listener is set.
	private String mPendingMACAddress;
	private boolean mPendingBLEMode;

	public class MonitorBinder extends Binder {
		public MonitorMeterConnectionService getService() {
			return MonitorMeterConnectionService.this;
		}
	}

	private BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			// Only the final ON and OFF states act; the turning-on and turning-off states are
			// ignored.
			if (state == BluetoothAdapter.STATE_ON) {
				mMeterConnection.listen();
				mMeterConnection.LeListen();
			} else if (state == BluetoothAdapter.STATE_OFF) {
				mMeterConnection.disconnect();
				mMeterConnection.LeDisconnect();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler(Looper.getMainLooper());

		// The connection may report from any thread; the listener is always called on the main one.
		mMeterConnection = new AndroidBluetoothConnection(new AndroidBluetoothConnection.OnConnectedListener() {
			@Override
			public void onConnected(final String macAddress, final boolean BLEMode) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mOnMeterConnectedListener != null) {
							mOnMeterConnectedListener.onConnected(macAddress, BLEMode);
						} else {
							// Only the latest event is kept, so a newer connect overwrites an
							// older one.
							mPendingMACAddress = macAddress;
							mPendingBLEMode = BLEMode;
						}
					}
				});
			}
		});
		updatePairedList();

		BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter();
		if (adapter != null && adapter.isEnabled()) {
			// With Bluetooth off, no listening starts here. The state receiver starts it once
			// Bluetooth turns on.
			mMeterConnection.listen();
			mMeterConnection.LeListen();
		}
		registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver registered in onCreate and closes both the classic and the LE
		// link.
		unregisterReceiver(mBluetoothStateReceiver);
		mMeterConnection.disconnect();
		mMeterConnection.LeDisconnect();
		super.onDestroy();
	}

	public AndroidBluetoothConnection getMeterConnection() {
		return mMeterConnection;
	}

	/**
	 * Only the meter chosen in the settings may connect; none chosen lets any meter connect.
	 */
	public void updatePairedList() {
		String macAddress = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(),
				"METER_MAC_ADDRESS", "").toString();
		// Null, not an empty list, when no meter is chosen.
		List<String> pairedList = null;
		if (!TextUtils.isEmpty(macAddress)) {
			pairedList = new ArrayList<String>();
			pairedList.add(macAddress);
		}
		mMeterConnection.setPairedList(pairedList);
	}

	public void setOnMeterConnectedListener(AndroidBluetoothConnection.OnConnectedListener listener) {
		mOnMeterConnectedListener = listener;
		// A meter that connected while nobody listened is reported now, if it is still there.
		if (listener != null && mPendingMACAddress != null) {
			String macAddress = mPendingMACAddress;
			// Cleared before the check, so a meter that has dropped in the meantime is forgotten
			// rather than reported later.
			mPendingMACAddress = null;
			if (mMeterConnection.isConnected()) {
				listener.onConnected(macAddress, mPendingBLEMode);
			}
		}
	}
}
