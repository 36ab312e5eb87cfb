// Stand-in for a Bluetooth thermometer and its SDK (the device and the SDK are not served),
// written from the calls the app makes.
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The thermometer itself. A run or a test creates it, fills it with readings and switches it on
 * and off; it makes up no reading. Every change of meters and connections locks this class.
 */
public class StandInMeter {
	private static final Map<String, StandInMeter> sMeters = new LinkedHashMap<String, StandInMeter>();
	private static final List<AndroidBluetoothConnection> sConnections = new ArrayList<AndroidBluetoothConnection>();

	private final String mMacAddress;
	private final String mProjectCode;
	private final String mSerialNumber;
	// newest first
	private final List<TemperatureRecord> mRecords = new ArrayList<TemperatureRecord>();
	private volatile boolean mOn;
	private volatile boolean mAnswers = true;

	public StandInMeter(String macAddress, String projectCode, String serialNumber) {
		mMacAddress = macAddress;
		mProjectCode = projectCode;
		mSerialNumber = serialNumber;
		synchronized (StandInMeter.class) {
			sMeters.put(macAddress, this);
		}
	}

	public static synchronized StandInMeter find(String macAddress) {
		return sMeters.get(macAddress);
	}

	/**
	 * Forgets every meter and connection, so a test starts clean.
	 */
	public static synchronized void clear() {
		sMeters.clear();
		sConnections.clear();
	}

	/**
	 * Called by each new connection so a meter switched on can find it.
	 */
	public static synchronized void addConnection(AndroidBluetoothConnection connection) {
		sConnections.add(connection);
	}

	public static synchronized List<StandInMeter> getMeters() {
		return new ArrayList<StandInMeter>(sMeters.values());
	}

	public static synchronized List<AndroidBluetoothConnection> getConnections() {
		return new ArrayList<AndroidBluetoothConnection>(sConnections);
	}

	public synchronized void addRecord(double objectTemperature, double ambientTemperature, Date measureTime) {
		mRecords.add(0, new TemperatureRecord(objectTemperature, ambientTemperature, measureTime));
	}

	/**
	 * The record at index (0 = newest), null past the last one.
	 */
	public synchronized TemperatureRecord getRecord(int index) {
		if (index < 0 || index >= mRecords.size()) {
			return null;
		}
		return mRecords.get(index);
	}

	/**
	 * Connects to the first listening connection that accepts this meter.
	 */
	public void switchOn() {
		synchronized (StandInMeter.class) {
			if (mOn) {
				return;
			}
			mOn = true;
		}
		for (AndroidBluetoothConnection connection : getConnections()) {
			if (connection.offerMeter(this)) {
				break;
			}
		}
	}

	/**
	 * A connection to this meter drops to state 0; it does not listen again by itself.
	 */
	public void switchOff() {
		synchronized (StandInMeter.class) {
			mOn = false;
			for (AndroidBluetoothConnection connection : sConnections) {
				connection.dropMeter(this);
			}
		}
	}

	public boolean isOn() {
		return mOn;
	}

	/**
	 * false: the meter does not answer detection.
	 */
	public void setAnswers(boolean answers) {
		mAnswers = answers;
	}

	public boolean isAnswering() {
		return mAnswers;
	}

	public String getMacAddress() {
		return mMacAddress;
	}

	public String getProjectCode() {
		return mProjectCode;
	}

	public String getSerialNumber() {
		return mSerialNumber;
	}
}
