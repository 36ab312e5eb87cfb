// Stand-in for a Bluetooth thermometer and its SDK (the device and the SDK are not served),
// written from the calls the app makes.
package com.velveria.pclinklibrary.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.meter.StandInMeter;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection to a StandInMeter. State: 0 none, 1 listening, 2 connecting, 3 connected.
 * Changes lock StandInMeter.class; getState() is a plain volatile read for polling threads.
 * The listener is called outside the lock.
 */
public class AndroidBluetoothConnection {
	public interface OnConnectedListener {
		void onConnected(String macAddress, boolean BLEMode);
	}

	private final OnConnectedListener mListener;
	private volatile int mState;
	private volatile StandInMeter mMeter;
	private boolean mBLEMode;
	private boolean mListening;
	private boolean mLeListening;
	// null: accept any meter
	private List<String> mPairedList;

	public AndroidBluetoothConnection(OnConnectedListener listener) {
		mListener = listener;
		StandInMeter.addConnection(this);
	}

	public int getState() {
		return mState;
	}

	public boolean isConnected() {
		return mState == 3;
	}

	public void listen() {
		startListen(false);
	}

	public void LeListen() {
		startListen(true);
	}

	public void disconnect() {
		stop(false);
	}

	public void LeDisconnect() {
		stop(true);
	}

	public void LeConnect(Context context, BluetoothDevice device) {
		if (device != null) {
			connectTo(device.getAddress(), true);
		}
	}

	public void LeConnected(BluetoothDevice device) {
		// nothing to acknowledge on the stand-in
	}

	public void connect(String macAddress) {
		connectTo(macAddress, false);
	}

	public void setPairedList(List<String> macAddresses) {
		synchronized (StandInMeter.class) {
			mPairedList = (macAddresses == null || macAddresses.isEmpty()) ? null : new ArrayList<String>(macAddresses);
		}
	}

	public StandInMeter getConnectedMeter() {
		return mMeter;
	}

	/**
	 * Called by a meter that was switched on: connects when listening and the meter is accepted.
	 */
	public boolean offerMeter(StandInMeter meter) {
		boolean bleMode;
		synchronized (StandInMeter.class) {
			if (!acceptsListened(meter)) {
				return false;
			}
			bleMode = !mListening;
			setConnected(meter, bleMode);
		}
		if (mListener != null) {
			mListener.onConnected(meter.getMacAddress(), bleMode);
		}
		return true;
	}

	/**
	 * Called by a meter that was switched off.
	 */
	public void dropMeter(StandInMeter meter) {
		synchronized (StandInMeter.class) {
			if (mMeter == meter) {
				mMeter = null;
				mState = 0;
			}
		}
	}

	private void startListen(boolean ble) {
		StandInMeter found = null;
		synchronized (StandInMeter.class) {
			if (mMeter != null) {
				return;
			}
			if (ble) {
				mLeListening = true;
			} else {
				mListening = true;
			}
			mState = 1;
			// a meter already on connects at once
			for (StandInMeter meter : StandInMeter.getMeters()) {
				if (acceptsListened(meter)) {
					found = meter;
					setConnected(meter, ble);
					break;
				}
			}
		}
		if (found != null && mListener != null) {
			mListener.onConnected(found.getMacAddress(), ble);
		}
	}

	private void stop(boolean ble) {
		synchronized (StandInMeter.class) {
			if (ble) {
				mLeListening = false;
			} else {
				mListening = false;
			}
			if (mMeter != null && mBLEMode == ble) {
				mMeter = null;
			}
			if (mMeter == null) {
				mState = (mListening || mLeListening) ? 1 : 0;
			}
		}
	}

	// Outgoing connect to a chosen meter; no listener call. Stays as it was when the meter is off.
	private void connectTo(String macAddress, boolean ble) {
		synchronized (StandInMeter.class) {
			StandInMeter meter = StandInMeter.find(macAddress);
			if (meter == null || !meter.isOn()) {
				return;
			}
			if (mMeter == meter) {
				mBLEMode = ble;
				return;
			}
			if (mMeter == null && !isTaken(meter)) {
				setConnected(meter, ble);
			}
		}
	}

	// No link is made while the phone's Bluetooth is off.
	private boolean acceptsListened(StandInMeter meter) {
		BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter();
		return mMeter == null && (mListening || mLeListening) && meter.isOn() && !isTaken(meter)
				&& (mPairedList == null || mPairedList.contains(meter.getMacAddress()))
				&& adapter != null && adapter.isEnabled();
	}

	private static boolean isTaken(StandInMeter meter) {
		for (AndroidBluetoothConnection connection : StandInMeter.getConnections()) {
			if (connection.mMeter == meter) {
				return true;
			}
		}
		return false;
	}

	// A connected connection no longer listens.
	private void setConnected(StandInMeter meter, boolean ble) {
		mMeter = meter;
		mBLEMode = ble;
		mListening = false;
		mLeListening = false;
		mState = 3;
	}
}
