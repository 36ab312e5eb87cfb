/*
 * Runs one meter import on its own thread and reports every step as a state code. ImportThread
 * checks Bluetooth and pairing, connects over classic or LE Bluetooth, identifies the meter, reads
 * its records back to the last imported one and hands them to ImportService. Each state it sends
 * goes to ImportHandler on the main thread, which turns it into text, broadcasts it and unbinds
 * the service once the import has ended. The setters fill in the meter connection, address and
 * mode, and must be called before startImport because the thread reads those fields as it runs.
 */
package com.velveria.tdlink.tm;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;
import com.velveria.tdlink.tm.constant.TDLinkEnum;
import com.velveria.tdlink.tm.exception.BluetoothNotEnabledException;
import com.velveria.tdlink.tm.exception.ConnectedDeviceNotCorrectException;
import com.velveria.tdlink.tm.exception.NeedSelectMeterException;
import com.velveria.tdlink.tm.exception.NoPairMeterException;
import com.velveria.tdlink.tm.fragment.ImportFragment;
import com.velveria.tdlink.tm.model.MeterProfile;
import com.velveria.tdlink.tm.service.ImportService;
import com.velveria.tdlink.tm.util.DbHelper;
import com.velveria.tdlink.tm.util.SharePreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Connects to the chosen meter, reads its stored records and imports the new ones. Each step is
 * broadcast as one of ImportFragment's actions with its text in "IMPORT_MESSAGE".
 */
public class ImportMeterRecordService extends Service {
	private static final String TAG = "ImportMeterRecordService";

	/**
	 * State codes sent to ImportHandler. Each maps to one ImportFragment action in sendBroadcast,
	 * and all but FINISH_IMPORT map to a text in updateState.
	 */
	public static final int MESSAGE_STATE_READY_START_IMPORT = 1;
	public static final int MESSAGE_STATE_NEED_TO_PAIR_DEVICE = 2;
	public static final int MESSAGE_STATE_UNKNOWN_EXCEPTION = 3;
	public static final int MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT = 4;
	public static final int MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT = 5;
	public static final int MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = 6;
	public static final int MESSAGE_STATE_EXCEED_RETRY_TIMES = 7;
	public static final int MESSAGE_STATE_NOT_SUPPORT_METER = 8;
	public static final int MESSAGE_STATE_CONNECTING_METER = 9;
	public static final int MESSAGE_STATE_CONNECT_METER_SUCCESS = 10;
	public static final int MESSAGE_STATE_IMPORTING = 11;
	public static final int MESSAGE_STATE_IMPORT_SUCCESSFUL = 12;
	public static final int MESSAGE_STATE_NO_RECORD_TO_IMPORT = 13;
	public static final int MESSAGE_STATE_COMMUICATION_TIMEOUT = 14;
	public static final int MESSAGE_STATE_FINISH_IMPORT = 15;
	public static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 16;
	public static final int MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION = 17;
	/**
	 * Used only by ServiceHandler. No ImportHandler state has the value 0, which is also what
	 * MainActivity writes to sLastState to clear it.
	 */
	public static final int MESSAGE_BIND_SERVICE = 0;

	public static final String IMPORT_MESSAGE = "IMPORT_MESSAGE";

	/**
	 * The last state and text seen by ImportHandler. They are static so they outlive this service
	 * instance.
	 */
	public static boolean sBound;
	/**
	 * MainActivity reads sLastState in onResume to learn that an import has finished.
	 */
	public static int sLastState;
	public static String sLastMessage = "";

	private ImportService mImportService;
	private ServiceConnection mImportMeterRecordServiceConnection;
	private BluetoothAdapter mLocalBluetoothAdapter;
	private AndroidBluetoothConnection mMeterConnection;
	private String mMeterMACAddress;
	private boolean mStartByListenMode;
	private boolean mBLEMode;

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private ImportHandler mImportHandler;
	private ImportThread mImportThread;

	private final IBinder mBinder = new ImportBinder();

	@Override
	public IBinder onBind(Intent intent) {
		// The message is handled on the background HandlerThread, not on the binding caller's
		// thread.
		Message msg = mServiceHandler.obtainMessage();
		msg.what = MESSAGE_BIND_SERVICE;
		mServiceHandler.sendMessage(msg);
		return mBinder;
	}

	public class ImportBinder extends Binder {
		public ImportMeterRecordService getService() {
			return ImportMeterRecordService.this;
		}
	}

	/**
	 * Runs on the background HandlerThread and only logs the bind request.
	 */
	private static final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_BIND_SERVICE) {
				Log.i(TAG, "bind import service");
			}
		}
	}

	/**
	 * Runs on the main thread: records the state and its text, broadcasts them, and unbinds when
	 * the import has ended.
	 */
	private static class ImportHandler extends Handler {
		/**
		 * Weakly held so that queued messages do not keep a destroyed service alive. Messages that
		 * arrive after it is collected are dropped.
		 */
		private final WeakReference<ImportMeterRecordService> mService;

		public ImportHandler(ImportMeterRecordService service) {
			mService = new WeakReference<ImportMeterRecordService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			ImportMeterRecordService service = mService.get();
			if (service != null) {
				// Order matters: updateState stores sLastMessage before sendBroadcast reads it
				// into the extra. The unbind comes last, so the broadcast goes out first.
				updateState(msg, service);
				sendBroadcast(msg, service);
				unBindService(msg, service);
			}
		}

		private void updateState(Message msg, ImportMeterRecordService service) {
			// FINISH_IMPORT keeps the text of the state before it.
			String message = sLastMessage;
			switch (msg.what) {
			case MESSAGE_STATE_READY_START_IMPORT:
				message = service.getString(R.string.import_process_ready_to_import);
				break;
			case MESSAGE_STATE_NEED_TO_PAIR_DEVICE:
			case MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
				message = service.getString(R.string.import_need_to_pair_device);
				break;
			case MESSAGE_STATE_UNKNOWN_EXCEPTION:
			case MESSAGE_STATE_EXCEED_RETRY_TIMES:
				message = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
				break;
			case MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT:
				message = service.getString(R.string.import_need_to_select_one_meter);
				break;
			case MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT:
				message = service.getString(R.string.import_connected_meter_not_correct);
				break;
			case MESSAGE_STATE_NOT_SUPPORT_METER:
				message = service.getString(R.string.import_not_support_meter);
				break;
			case MESSAGE_STATE_CONNECTING_METER:
				message = service.getString(R.string.import_process_connecting_meter);
				break;
			case MESSAGE_STATE_CONNECT_METER_SUCCESS:
				message = service.getString(R.string.import_process_connect_meter_success);
				break;
			case MESSAGE_STATE_IMPORTING:
				message = service.getString(R.string.import_process_importing);
				break;
			case MESSAGE_STATE_IMPORT_SUCCESSFUL:
				message = service.getString(R.string.import_successful);
				break;
			case MESSAGE_STATE_NO_RECORD_TO_IMPORT:
				message = service.getString(R.string.import_no_record_to_import);
				break;
			case MESSAGE_STATE_COMMUICATION_TIMEOUT:
				message = service.getString(R.string.import_communication_timeout);
				break;
			case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
				message = service.getString(R.string.import_not_support_bluetooth);
				break;
			case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
				message = service.getString(R.string.import_bt_not_enabled);
				break;
			default:
				break;
			}
			// Stored even for codes without a case above, such as FINISH_IMPORT, so sLastState
			// always holds the newest code handled.
			sLastState = msg.what;
			sLastMessage = message;
		}

		private void sendBroadcast(Message msg, ImportMeterRecordService service) {
			Intent i = new Intent();
			switch (msg.what) {
			case MESSAGE_STATE_READY_START_IMPORT:
				i.setAction(ImportFragment.INTENT_READY_START_IMPORT);
				break;
			case MESSAGE_STATE_NEED_TO_PAIR_DEVICE:
				i.setAction(ImportFragment.INTENT_NEED_TO_PAIR_DEVICE);
				break;
			case MESSAGE_STATE_UNKNOWN_EXCEPTION:
				i.setAction(ImportFragment.INTENT_UNKNOWN_EXCEPTION);
				break;
			case MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT:
				i.setAction(ImportFragment.INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
				break;
			case MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT:
				i.setAction(ImportFragment.INTENT_CONNECTED_METER_NOT_CORRECT);
				break;
			case MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
				i.setAction(ImportFragment.INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
				break;
			case MESSAGE_STATE_EXCEED_RETRY_TIMES:
				i.setAction(ImportFragment.INTENT_EXCEED_RETRY_TIMES);
				break;
			case MESSAGE_STATE_NOT_SUPPORT_METER:
				i.setAction(ImportFragment.INTENT_NOT_SUPPORT_METER);
				break;
			case MESSAGE_STATE_CONNECTING_METER:
				i.setAction(ImportFragment.INTENT_CONNECTING_METER);
				break;
			case MESSAGE_STATE_CONNECT_METER_SUCCESS:
				i.setAction(ImportFragment.INTENT_CONNECT_METER_SUCCESS);
				break;
			case MESSAGE_STATE_IMPORTING:
				i.setAction(ImportFragment.INTENT_IMPORTING);
				break;
			case MESSAGE_STATE_IMPORT_SUCCESSFUL:
				i.setAction(ImportFragment.INTENT_IMPORT_SUCCESSFUL);
				break;
			case MESSAGE_STATE_NO_RECORD_TO_IMPORT:
				i.setAction(ImportFragment.INTENT_NO_RECORD_TO_IMPORT);
				break;
			case MESSAGE_STATE_COMMUICATION_TIMEOUT:
				i.setAction(ImportFragment.INTENT_COMMUICATION_TIMEOUT);
				break;
			case MESSAGE_STATE_FINISH_IMPORT:
				i.setAction(ImportFragment.INTENT_FINISH_IMPORT);
				break;
			case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
				i.setAction(ImportFragment.INTENT_NOT_SUPPORT_BLUETOOTH);
				break;
			case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
				i.setAction(ImportFragment.INTENT_BT_NOT_ENABLED_EXCEPTION);
				break;
			default:
				break;
			}
			// Every broadcast carries the latest text. For FINISH_IMPORT that is the text of the
			// state sent just before it, the success or no-record text.
			i.putExtra(IMPORT_MESSAGE, sLastMessage);
			service.getApplicationContext().sendBroadcast(i);
		}

		/**
		 * The import ends with FINISH_IMPORT or with an error state. sBound guards against a
		 * second unbind, which unbindService rejects.
		 */
		private void unBindService(Message msg, ImportMeterRecordService service) {
			switch (msg.what) {
			// IMPORT_SUCCESSFUL and NO_RECORD_TO_IMPORT are left out because ImportThread sends
			// FINISH_IMPORT two seconds after them, and that message unbinds.
			case MESSAGE_STATE_FINISH_IMPORT:
			case MESSAGE_STATE_NEED_TO_PAIR_DEVICE:
			case MESSAGE_STATE_UNKNOWN_EXCEPTION:
			case MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT:
			case MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT:
			case MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
			case MESSAGE_STATE_EXCEED_RETRY_TIMES:
			case MESSAGE_STATE_NOT_SUPPORT_METER:
			case MESSAGE_STATE_COMMUICATION_TIMEOUT:
			case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
			case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
				if (sBound && service.mImportMeterRecordServiceConnection != null) {
					service.getApplicationContext().unbindService(service.mImportMeterRecordServiceConnection);
					sBound = false;
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Background priority. This thread only serves ServiceHandler; the import itself runs on
		// ImportThread.
		HandlerThread thread = new HandlerThread("ImportServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// ImportService is built once per service instance with the demo flag as it is now.
		// ImportThread reads the flag again on each run.
		SQLiteDatabase db = DbHelper.getDbHelper(getApplicationContext()).openDb();
		mImportService = new ImportService(db, isDemo(), getApplicationContext());

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		// May be null on a device without Bluetooth. ImportThread then ends with
		// NOT_SUPPORT_BLUETOOTH without touching the connection.
		mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();

		// Created here on the main thread, so ImportHandler's messages are handled on the main
		// looper even when ImportThread sends them.
		mImportHandler = new ImportHandler(this);
	}

	@Override
	public void onDestroy() {
		// Ends the HandlerThread started in onCreate, which ServiceHandler runs on.
		mServiceLooper.quit();
		super.onDestroy();
	}

	public void setImportMeterRecordServiceConnection(ServiceConnection conn) {
		mImportMeterRecordServiceConnection = conn;
	}

	public void setMeterConnection(AndroidBluetoothConnection connection) {
		mMeterConnection = connection;
	}

	public void setMeterMACAddress(String meterMACAddress) {
		mMeterMACAddress = meterMACAddress;
	}

	public void setStartByListenMode(boolean mode) {
		mStartByListenMode = mode;
	}

	public void setBLEMode(boolean flag) {
		mBLEMode = flag;
	}

	public void startImport() {
		// One import at a time.
		if (mImportThread == null || !mImportThread.isAlive()) {
			// A finished Thread cannot be started again, so each import gets a new one. A call
			// made while one is running is ignored.
			mImportThread = new ImportThread();
			mImportThread.start();
		}
	}

	private boolean isDemo() {
		// The stored value is turned into a string and parsed, so both a stored Boolean and a
		// stored true or false string give the right flag. A missing value gives false.
		return Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(),
				"DEMO_MODE", Boolean.valueOf(false)).toString());
	}

	private class ImportThread extends Thread {
		@Override
		public void run() {
			// Read once per run, so the import and the profile's demo flag use the same value.
			boolean demoMode = isDemo();
			// Whether this run opened a link to the meter, so that it is closed again.
			boolean linked = false;
			int endState;

			try {
				if (mLocalBluetoothAdapter == null) {
					endState = MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH;
				} else {
					checkMeter();

					mImportHandler.sendEmptyMessage(MESSAGE_STATE_READY_START_IMPORT);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTING_METER);

					// Set before connecting, so the finally block also closes a link that failed
					// halfway.
					linked = true;
					if (mBLEMode) {
						BluetoothDevice bDev = BluetoothUtil.getPairedDevice(mMeterMACAddress);
						mMeterConnection.LeConnect(getApplicationContext(), bDev);
						// The LE connection has 10000 ms to reach state 3 (connected).
						long start = System.currentTimeMillis();
						// Polled every 100 ms, so about 100 checks fit in the 10000 ms before the
						// timeout is thrown.
						while (mMeterConnection.getState() != 3) {
							if (System.currentTimeMillis() - start > 10000) {
								throw new CommunicationTimeoutException();
							}
							// An interrupt here ends in the generic catch and so in
							// UNKNOWN_EXCEPTION.
							Thread.sleep(100);
						}
						mMeterConnection.LeConnected(bDev);
					} else {
						mMeterConnection.connect(mMeterMACAddress);
					}
					// Checked for both modes. A classic connect that returns without reaching
					// state 3 is treated as a timeout.
					if (mMeterConnection.getState() != 3) {
						throw new CommunicationTimeoutException();
					}
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_METER_SUCCESS);

					// A null result means the library recognised no meter it supports.
					AbstractMeter meter = MeterManager.detectConnectedMeterSkipCmd22(mMeterConnection);
					if (meter == null) {
						throw new NotSupportMeterException();
					}

					// As in MeasurementService: project code 1035 keeps its clock and gets a
					// fixed serial.
					String projCode = meter.getDeviceModel().getProjectCode();
					if (!projCode.equals("1035")) {
						meter.setSystemClock(new Date());
					}
					String deviceSerial = "103500000000";
					if (!projCode.equals("1035")) {
						deviceSerial = meter.getSerialNumberRecord().getSerialNumber();
					}
					// Inserted only on the first import from this address, so that
					// findImportMeterProfile below has a row to return.
					if (mImportService.findMeterProfileCount(mMeterMACAddress) == 0) {
						mImportService.insertMeterProfile(mMeterMACAddress, projCode, deviceSerial);
					}
					MeterProfile mp = mImportService.findImportMeterProfile(mMeterMACAddress);

					mImportHandler.sendEmptyMessage(MESSAGE_STATE_IMPORTING);

					// Records come newest first; reading stops at the one imported last time.
					String lastImport = mp.getLastImport() == null ? "" : new String(mp.getLastImport());
					List<AbstractRecord> records = new ArrayList<AbstractRecord>();
					// The matching record is added before the loop stops, so it is passed on as
					// well. Example: if stored records 0 to 4 exist and record 2 equals
					// lastImport, records holds 0, 1 and 2. With no match the loop runs until
					// getStorageDataRecord returns null.
					for (int i = 0; ; i++) {
						AbstractRecord record = meter.getStorageDataRecord(i, PCLinkLibraryEnum.User.CurrentUser);
						if (record == null) {
							break;
						}
						records.add(record);
						if (record.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString().equals(lastImport)) {
							break;
						}
					}

					// Any status other than ImportSuccess ends as NO_RECORD_TO_IMPORT and leaves
					// the profile unchanged, so the next run stops at the same record.
					TDLinkEnum.ImportStatus status = mImportService.importMedicalRecords(records, mp, demoMode);
					if (TDLinkEnum.ImportStatus.ImportSuccess.equals(status)) {
						// Index 0 is the newest record, so it becomes the marker where the next
						// import stops reading.
						mp.setLastImport(records.get(0).trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString().getBytes());
						mp.setIsDemo(demoMode ? 1 : 0);
						mImportService.updateMeterProfile(mp);
						endState = MESSAGE_STATE_IMPORT_SUCCESSFUL;
					} else {
						endState = MESSAGE_STATE_NO_RECORD_TO_IMPORT;
					}
				}
			} catch (BluetoothNotEnabledException e) {
				endState = MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION;
			} catch (NeedSelectMeterException e) {
				endState = MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT;
			} catch (NoPairMeterException e) {
				endState = MESSAGE_STATE_NEED_TO_PAIR_DEVICE;
			} catch (ConnectedDeviceNotCorrectException e) {
				endState = MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT;
			} catch (CommunicationTimeoutException e) {
				Log.e(TAG, "CommunicationTimeoutException", e);
				endState = MESSAGE_STATE_COMMUICATION_TIMEOUT;
			} catch (NotSupportMeterException e) {
				Log.e(TAG, "NotSupportMeterException", e);
				endState = MESSAGE_STATE_NOT_SUPPORT_METER;
			} catch (ExceedRetryTimesException e) {
				Log.e(TAG, "ExceedRetryTimesException", e);
				endState = MESSAGE_STATE_EXCEED_RETRY_TIMES;
			} catch (Exception e) {
				// Catches every failure not matched above, including unexpected runtime errors.
				// The specific catches must stay above this one or they would never be reached.
				Log.e(TAG, "unknown exception", e);
				endState = MESSAGE_STATE_UNKNOWN_EXCEPTION;
			} finally {
				// The link is closed before the last state goes out, so the main screen finds the
				// connection free and listens again.
				if (linked) {
					if (mBLEMode) {
						mMeterConnection.LeDisconnect();
					} else {
						mMeterConnection.disconnect();
					}
				}
			}

			// Sent after the finally block on every path, so exactly one end state goes out per
			// run.
			mImportHandler.sendEmptyMessage(endState);
			if (endState == MESSAGE_STATE_IMPORT_SUCCESSFUL || endState == MESSAGE_STATE_NO_RECORD_TO_IMPORT) {
				// The result stays on the import screen for two seconds before FINISH_IMPORT
				// closes it. This thread waits, so the service is still there to send it.
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Log.e(TAG, "InterruptedException", e);
				}
				mImportHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_IMPORT);
			}
		}

		/**
		 * Bluetooth must be on and the chosen meter paired with the phone and, when the settings
		 * name a meter, be that one.
		 */
		private void checkMeter() {
			// The checks run in this order and the first failure decides the state: Bluetooth off,
			// no meter chosen, not paired, then a different meter named in the settings. These
			// exceptions are thrown without a throws clause, so they are unchecked, and
			// ImportThread's catches turn them into states.
			if (!mLocalBluetoothAdapter.isEnabled()) {
				throw new BluetoothNotEnabledException();
			}
			if (TextUtils.isEmpty(mMeterMACAddress)) {
				throw new NeedSelectMeterException();
			}

			boolean paired = false;
			Set<BluetoothDevice> devices = mLocalBluetoothAdapter.getBondedDevices();
			if (devices != null) {
				for (BluetoothDevice device : devices) {
					// Compared without regard to letter case, as in the settings check below.
					if (mMeterMACAddress.equalsIgnoreCase(device.getAddress())) {
						paired = true;
						break;
					}
				}
			}
			if (!paired) {
				throw new NoPairMeterException();
			}

			String chosenMACAddress = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(),
					"METER_MAC_ADDRESS", "").toString();
			// An empty setting means no meter is fixed, so any paired meter passes.
			if (!TextUtils.isEmpty(chosenMACAddress) && !chosenMACAddress.equalsIgnoreCase(mMeterMACAddress)) {
				throw new ConnectedDeviceNotCorrectException();
			}
		}
	}
}
