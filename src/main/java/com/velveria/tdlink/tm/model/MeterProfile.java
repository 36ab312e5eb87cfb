/*
 * Carries one meter_profile row between ImportService and its callers. findImportMeterProfile
 * fills it, updateMeterProfile writes back every field except the id and MAC address, and
 * importMedicalRecords compares lastImport with each record's text.
 */
package com.velveria.tdlink.tm.model;

/**
 * A row of meter_profile: one meter and the raw text of its last imported record.
 */
public class MeterProfile {

	private long mId;
	private String mMacAddress;
	private String mDeviceModel;
	private String mSerialNumber;
	/**
	 * Raw bytes, which ImportService turns into a String with the platform default charset.
	 */
	private byte[] mLastImport;
	/**
	 * 1 for demo and 0 otherwise, as stored in is_demo.
	 */
	private int mIsDemo;

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getMacAddress() {
		return mMacAddress;
	}

	public void setMacAddress(String macAddress) {
		mMacAddress = macAddress;
	}

	public String getDeviceModel() {
		return mDeviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		mDeviceModel = deviceModel;
	}

	public String getSerialNumber() {
		return mSerialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		mSerialNumber = serialNumber;
	}

	public byte[] getLastImport() {
		return mLastImport;
	}

	public void setLastImport(byte[] lastImport) {
		mLastImport = lastImport;
	}

	public int getIsDemo() {
		return mIsDemo;
	}

	public void setIsDemo(int isDemo) {
		mIsDemo = isDemo;
	}
}
