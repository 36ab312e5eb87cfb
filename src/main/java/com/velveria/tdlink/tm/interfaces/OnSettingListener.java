/*
 * Callback through which the host learns that the setting page was left.
 */
package com.velveria.tdlink.tm.interfaces;

public interface OnSettingListener {

	/** The setting page was left with Back. */
	void OnBack();
}
