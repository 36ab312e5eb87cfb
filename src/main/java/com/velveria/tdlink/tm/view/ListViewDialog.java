/*
 * Dialog that lists the phone's paired Bluetooth devices and starts ImportActivity for the one
 * that is tapped. onCreate gathers the devices through findPairedDevices and builds a title and a
 * list view in code. It keeps the device list so that the click listener can map the tapped row
 * back to its device. After starting the activity, the dialog closes itself.
 */
package com.velveria.tdlink.tm.view;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.tdlink.tm.ImportActivity;
import com.velveria.tdlink.tm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired meters; a tap opens ImportActivity to import from that meter.
 */
public class ListViewDialog extends Dialog {

	/**
	 * Filled in onCreate in the same order as the row labels, so a list position is also an index
	 * into this list.
	 */
	private List<BluetoothDevice> mDevices;

	public ListViewDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content is set here, not in the constructor, so callers can still request
		// FEATURE_NO_TITLE before show(). The title is therefore part of the content.
		mDevices = findPairedDevices();
		List<String> labels = new ArrayList<String>();
		for (BluetoothDevice device : mDevices) {
			String name = device.getName();
			// A device with no name still gets a row: an empty first line above its address.
			labels.add((name != null ? name : "") + "\n" + device.getAddress());
		}

		// 16 dp converted to pixels for the current screen density, applied to all four sides of
		// the title.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f,
				getContext().getResources().getDisplayMetrics());

		TextView title = new TextView(getContext());
		title.setText(R.string.title_import);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
		title.setPadding(padding, padding, padding, padding);

		ListView listView = new ListView(getContext());
		listView.setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1, labels));
		listView.setOnItemClickListener(mOnItemClickListener);

		LinearLayout root = new LinearLayout(getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(title);
		// The title is child 0 and the list is child 1 of the root; the import test finds the list
		// by that index.
		root.addView(listView);
		setContentView(root);
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BluetoothDevice device = mDevices.get(position);

			Intent intent = new Intent(getContext(), ImportActivity.class);
			intent.putExtra("METER_MAC_ADDRESS", device.getAddress());
			intent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
			// Only devices that report the LE-only type are imported in BLE mode; classic and
			// dual-mode devices get false.
			intent.putExtra("BLE_MODE", device.getType() == BluetoothDevice.DEVICE_TYPE_LE);
			intent.putExtra("BLUETOOTH_STACK_FAIL", false);
			getContext().startActivity(intent);
			// Closing after the start leaves the import screen alone in front.
			dismiss();
		}
	};

	/**
	 * The devices paired with the phone; none when there is no adapter or Bluetooth is off.
	 */
	private List<BluetoothDevice> findPairedDevices() {
		List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter();

		// getBondedDevices is read only when an adapter exists and is switched on. Otherwise the
		// returned list is empty.
		if (adapter != null && adapter.isEnabled()) {
			devices.addAll(adapter.getBondedDevices());
		}
		return devices;
	}
}
