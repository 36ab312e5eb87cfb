/*
 * Dialog fragment that shows the paired Bluetooth devices as a list. On a tap it stores the chosen
 * device's address under METER_MAC_ADDRESS in shared preferences and closes. The row labels and
 * mAddresses are built in one loop, so a row index picks its address.
 */
package com.velveria.tdlink.tm.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.tdlink.tm.R;
import com.velveria.tdlink.tm.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the meter to use from the paired devices and stores its address as METER_MAC_ADDRESS.
 */
public class MeterPreferenceDialog extends DialogFragment {

	/**
	 * Runs parallel to the dialog's rows. It is cleared on each onCreateDialog, so a recreated
	 * dialog does not append a second copy and shift the indexes.
	 */
	private List<String> mAddresses = new ArrayList<String>();

	public static MeterPreferenceDialog newInstance() {
		return new MeterPreferenceDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		List<String> labels = new ArrayList<String>();
		mAddresses.clear();

		// No adapter or Bluetooth off: an empty list
		BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter();
		if (adapter != null && adapter.isEnabled()) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				String name = device.getName();
				labels.add((name != null ? name : "") + "\n" + device.getAddress());
				mAddresses.add(device.getAddress());
			}
		}

		// With no paired devices, the dialog shows only its title and no rows.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.setting_meter)
				.setItems(labels.toArray(new String[labels.size()]), mOnItemClickListener)
				.create();
	}

	private DialogInterface.OnClickListener mOnItemClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the tapped row's index, and it is also valid in mAddresses because both
			// lists were filled in the same loop.
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "METER_MAC_ADDRESS",
					mAddresses.get(which));
			dismiss();
		}
	};
}
