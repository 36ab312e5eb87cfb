// Stand-in for a Bluetooth thermometer and its SDK (the device and the SDK are not served),
// written from the calls the app makes.
package com.velveria.pclinklibrary.meter.record;

public abstract class AbstractRecord {
	// The record's frame as hex text, without bus header and tail
	private final String mRawText;

	protected AbstractRecord(String rawText) {
		mRawText = rawText;
	}

	public String trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString() {
		return mRawText;
	}
}
