/*
 * Shows a full-screen, non-cancelable progress screen while records are imported from a meter
 * through a bound ImportMeterRecordService. onStart reads the fragment's arguments (MAC address,
 * listen mode, BLE mode, stack-failure flag). It then either registers a broadcast receiver and
 * binds the service, or shows an alert straight away. Once bound, the service connection hands the
 * stored settings to the service and starts the import. Status updates then arrive as broadcasts,
 * and each action decides how ImportReceiver sets the progress bar, the description text, the
 * alert dialog and the host callback. The bound flag is the static
 * ImportMeterRecordService.sBound, shared by every instance, and the host activity must implement
 * OnImportListener.
 */
package com.velveria.tdlink.tm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.tdlink.tm.ImportActivity;
import com.velveria.tdlink.tm.ImportMeterRecordService;
import com.velveria.tdlink.tm.R;
import com.velveria.tdlink.tm.interfaces.OnImportListener;
import com.velveria.tdlink.tm.util.GuiUtils;

/**
 * Provide the view with progress bar and controlling of importing records from
 * meter.
 * <p>
 * Instances of this class are fragments created by
 * {@code ImportFragment#newInstance} by the meter's MAC address and whether
 * importing starts by listen mode or in BLE mode.
 */
public class ImportFragment extends FullScreenDialogFragmentBase {

	
	@SuppressWarnings("unused")
	private static final String TAG = "ImportFragment";


	/* action of intent */
	/**
	 * It broadcasts when importing is ready to start.
	 */
	public static final String INTENT_READY_START_IMPORT = "com.velveria.tdlink.tm.READY_START_IMPORT";
	
	/**
	 * Broadcast action for an import that fails because Bluetooth is not enabled; the receiver
	 * treats it like a retry or timeout failure, unbinding the service and showing an alert.
	 */
	public static final String INTENT_BT_NOT_ENABLED_EXCEPTION = "com.velveria.tdlink.tm.BT_NOT_ENABLED_EXCEPTION";

	/**
	 * It broadcasts when this application need to pair device and no device
	 * pair with this application.
	 */
	public static final String INTENT_NEED_TO_PAIR_DEVICE = "com.velveria.tdlink.tm.NEED_TO_PAIR_DEVICE";

	/**
	 * It broadcasts when import process occur unexpected exception.
	 */
	public static final String INTENT_UNKNOWN_EXCEPTION = "com.velveria.tdlink.tm.UNKNOWN_EXCEPTION";

	/**
	 * It broadcasts when this application need to pair device and more than one
	 * devices pair with this application.
	 */
	public static final String INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT = "com.velveria.tdlink.tm.NEED_TO_SELECT_ONE_METER_TO_IMPORT";

	/**
	 * It broadcasts when device connected by service is not correct device.
	 */
	public static final String INTENT_CONNECTED_METER_NOT_CORRECT = "com.velveria.tdlink.tm.CONNECTED_METER_NOT_CORRECT";

	/**
	 * It broadcasts when device connected by service is not paired device.
	 */
	public static final String INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = "com.velveria.tdlink.tm.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE";

	/**
	 * It broadcasts when connection retry times exceeds allowable times.
	 */
	public static final String INTENT_EXCEED_RETRY_TIMES = "com.velveria.tdlink.tm.EXCEED_RETRY_TIMES";
	/**
	 * The remaining actions report further import states; ImportReceiver maps each one to
	 * progress-bar, text and dialog visibility, and each must also be added in
	 * registerImportReceiver or it is never delivered.
	 */
	public static final String INTENT_NOT_SUPPORT_METER = "com.velveria.tdlink.tm.NOT_SUPPORT_METER";
	public static final String INTENT_CONNECTING_METER = "com.velveria.tdlink.tm.CONNECTING_METER";
	public static final String INTENT_CONNECT_METER_SUCCESS = "com.velveria.tdlink.tm.CONNECT_METER_SUCCESS";
	public static final String INTENT_IMPORTING = "com.velveria.tdlink.tm.IMPORTING";
	public static final String INTENT_IMPORT_SUCCESSFUL = "com.velveria.tdlink.tm.IMPORT_SUCCESSFUL";
	public static final String INTENT_NO_RECORD_TO_IMPORT = "com.velveria.tdlink.tm.NO_RECORD_TO_IMPORT";
	public static final String INTENT_COMMUICATION_TIMEOUT = "com.velveria.tdlink.tm.COMMUICATION_TIMEOUT";
	public static final String INTENT_NOT_SUPPORT_BLUETOOTH = "com.velveria.tdlink.tm.NOT_SUPPORT_BLUETOOTH";
	public static final String INTENT_FINISH_IMPORT = "com.velveria.tdlink.tm.FINISH_IMPORT";

	/**
	 * Created in registerImportReceiver and set to null after unregistering, so null means nothing
	 * is registered.
	 */
	private BroadcastReceiver mImportReceiver;
	
	/**
	 * Import settings are copied from the arguments in onStart and again in startImport, then
	 * handed to the service once it connects.
	 */
	private boolean mBLEMode;
	
	private boolean mStartByListenMode;
	private String  mMeterMACAddress;
	/**
	 * Obtained from the host through getMeterConnection; binding is skipped while it is null.
	 */
	private AndroidBluetoothConnection mMeterConnection;
	/**
	 * Set only in onServiceConnected; unbindService does nothing while it is null.
	 */
	private ImportMeterRecordService mImportMeterRecordService;
	
	/** The callback to the host activity. **/
	private OnImportListener mCallBack;

	/**
	 * Looked up by findViews from the import_record layout in onCreateView, which runs before
	 * onStart, so they exist before startImport or the receiver use them.
	 */
	private ProgressBar mImportProgress;
	private RelativeLayout mRootView;
	private TextView mProcessDescription;

	/**
	 * Consumes every key except Home and Power on the root view, which setViews focuses, so Back
	 * and other keys are absorbed here; returning false lets those two pass through.
	 */
	private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result;

			switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_POWER:
				result = false;
				break;
			default:
				result = true;
				break;
			}
			return result;
		}
		
	};
	
    /**
     * The service is configured and started only after binding completes, because the service
     * reference is not available before this callback runs.
     */
    private ServiceConnection mImportMeterRecordServiceConnection = new ServiceConnection(){

    	@Override
		public void onServiceConnected(ComponentName className, 
    			IBinder service) {
    		// The binder is cast to ImportMeterRecordService.ImportBinder, so the binding must
    		// target that service.
    		ImportMeterRecordService.ImportBinder binder = (ImportMeterRecordService.ImportBinder) service;
    		mImportMeterRecordService = binder.getService();
    		// The flag is static on the service class, so it is shared across fragment instances
    		// and read by bindService and unbindService.
    		ImportMeterRecordService.sBound = true;
    		
    		if(ImportMeterRecordService.sBound){
    			// All settings are pushed before startImport so the service runs with this
    			// fragment's connection, MAC address and modes; onImportStarted then tells the
    			// host.
    			mImportMeterRecordService.setImportMeterRecordServiceConnection(this);
    			mImportMeterRecordService.setMeterConnection(mMeterConnection);
    			mImportMeterRecordService.setMeterMACAddress(mMeterMACAddress);
    			mImportMeterRecordService.setStartByListenMode(mStartByListenMode);
    			mImportMeterRecordService.setBLEMode(mBLEMode);
    			mImportMeterRecordService.startImport();
                mCallBack.onImportStarted();
    		}
    	}

    	@Override
        public void onServiceDisconnected(ComponentName className) {
            // When the service disconnects, both shared flags are reset and the status receiver is
            // removed.
            ImportMeterRecordService.sBound = false;
            ImportActivity.sStartImport = false;
            unregisterImportReceiver();
        }
    };

	
	/**
	 * Creates a new instance of {@code ImportFragment}.
	 * @param macAddress the MAC address of the meter
	 * @param startByListenMode whether start import records from meter by
	 *            listen mode
	 * @param BLEMode whether the meter is connected in BLE mode
	 * @param bluetoothStackFail whether bluetooth stack fails to connect
	 */
	public static ImportFragment newInstance(String macAddress, 
			boolean startByListenMode, boolean BLEMode, boolean bluetoothStackFail) {
		// Arguments go in a Bundle so they survive the framework recreating the fragment; onStart
		// reads them back with the same keys.
		ImportFragment f = new ImportFragment();
		Bundle args = new Bundle();
		args.putString("METER_MAC_ADDRESS", macAddress);
		args.putBoolean("START_IMPORT_BY_LISTEN_MODE", startByListenMode);
		args.putBoolean("BLE_MODE", BLEMode);
		args.putBoolean("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		/*
		 * Verify that the host activity implements the callback interface
		 */
		try {
			/*
			 * Instantiate the callBack so we can send events to the host
			 */
			mCallBack = (OnImportListener) activity;
		} catch (ClassCastException e) {
			/*
			 * The host activity does not implement the callback interface
			 */
			throw new ClassCastException(activity.toString()
					+ " must implement " + OnImportListener.class.getName());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Non-cancelable, so Back or a touch outside cannot dismiss the dialog during an import.
		setCancelable(false);


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.import_record, container, false);

		findViews(view);
		setViews();
		setListeners();

		/*
		 * set indeterminate to false will get progress by itself.
		 */
		mImportProgress.setIndeterminate(false);
		// The same drawable serves both determinate and indeterminate modes, and the 20-pixel
		// minimum height keeps the bar from collapsing.
		mImportProgress.setProgressDrawable(getResources().getDrawable(
				R.anim.progress));
		mImportProgress.setIndeterminateDrawable(getResources().getDrawable(
				R.anim.progress));
		mImportProgress.setMinimumHeight(20);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Arguments are re-read on every start, so after onStop the receiver is registered again
		// and startImport runs again; binding is skipped if the service is still bound.
		mMeterMACAddress = getArguments().getString(
				"METER_MAC_ADDRESS");
		mStartByListenMode = getArguments().getBoolean(
				"START_IMPORT_BY_LISTEN_MODE");
		mBLEMode = getArguments().getBoolean(
				"BLE_MODE");
		
		final boolean bluetoothStackFail = 
				getArguments().getBoolean(
				"BLUETOOTH_STACK_FAIL");
		
		// With a failed Bluetooth stack no receiver is registered and no binding is tried; the
		// user sees only the alert, whose OK button calls onImportFinished.
		if(!bluetoothStackFail){
		registerImportReceiver();
		startImport(mMeterMACAddress, mStartByListenMode , mBLEMode);
		} else {
			showAlertDialog(getString(R.string.import_failed_confirm_bluetooth_turned_on));
		}
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// The alert is dismissed by its tag and the receiver unregistered, matching the
		// registration in onStart; the service binding is left as it is.
		GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		unregisterImportReceiver();
	}


	/**
	 * Public so the host can start an import with new settings. Binding needs a non-null
	 * connection from the host and a non-empty MAC address; otherwise nothing happens and the
	 * current message stays on screen.
	 */
	public void startImport(String address, boolean startByListenMode,
							boolean BLEMode){
		mMeterConnection = mCallBack.getMeterConnection();
		mMeterMACAddress = address;
		mStartByListenMode = startByListenMode;
		mBLEMode = BLEMode;
		
		// If the service's last state was not-supported Bluetooth, no binding is tried: any
		// existing binding is released and the service's last message is shown as an alert.
		if (ImportMeterRecordService.sLastState != ImportMeterRecordService.MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH) {
			if (mMeterConnection != null
					&& !TextUtils.isEmpty(mMeterMACAddress)) {
				bindService();
			}
		} else {
			unbindService();
			showAlertDialog(ImportMeterRecordService.sLastMessage);
		}
	}
	
	private void bindService(){
        // Binds through the application context, and BIND_AUTO_CREATE creates the service if
        // needed; onServiceConnected runs later, not during this call.
        if (!ImportMeterRecordService.sBound) {
            Intent intent = new Intent(getActivity(), ImportMeterRecordService.class);
            getActivity().getApplicationContext().bindService(intent, 
            		mImportMeterRecordServiceConnection, Context.BIND_AUTO_CREATE);
        }
	}


	private void findViews(View view) {
		mImportProgress = (ProgressBar) view
				.findViewById(R.id.pb_import);
		mRootView = (RelativeLayout) view
				.findViewById(R.id.root_layout);
		mProcessDescription = (TextView) view
				.findViewById(R.id.tv_process_description);
	}

	/**
	 * The filter must list every action ImportReceiver handles, or those broadcasts never reach
	 * it.
	 */
	private void registerImportReceiver() {
		/* Register the broadcast receiver to receive status update */
		mImportReceiver = new ImportReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_READY_START_IMPORT);
		filter.addAction(INTENT_NEED_TO_PAIR_DEVICE);
		filter.addAction(INTENT_UNKNOWN_EXCEPTION);
		filter.addAction(INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
		filter.addAction(INTENT_CONNECTED_METER_NOT_CORRECT);
		filter.addAction(INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
		filter.addAction(INTENT_EXCEED_RETRY_TIMES);
		filter.addAction(INTENT_NOT_SUPPORT_METER);
		filter.addAction(INTENT_CONNECTING_METER);
		filter.addAction(INTENT_CONNECT_METER_SUCCESS);
		filter.addAction(INTENT_IMPORTING);
		filter.addAction(INTENT_IMPORT_SUCCESSFUL);
		filter.addAction(INTENT_NO_RECORD_TO_IMPORT);
		filter.addAction(INTENT_COMMUICATION_TIMEOUT);
		filter.addAction(INTENT_NOT_SUPPORT_BLUETOOTH);
		filter.addAction(INTENT_FINISH_IMPORT);
		filter.addAction(INTENT_BT_NOT_ENABLED_EXCEPTION);

		// Registered on the host activity, and unregisterImportReceiver removes it from the same
		// activity.
		getActivity().registerReceiver(mImportReceiver, filter);
	}

	private void setListeners() {
		mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
	}

	private void setViews() {
		// Focus in touch mode lets the root view receive the key events handled by the key
		// listener.
		mRootView.setFocusableInTouchMode(true);
		mRootView.requestFocus();
		mImportProgress.setVisibility(View.VISIBLE);
		// Starts with the service's last message, so a recreated screen shows the latest status
		// before new broadcasts arrive.
		mProcessDescription.setText(ImportMeterRecordService.sLastMessage);
	}
	
	private void showAlertDialog(String message) {
		// The host is told first, then the bar and text are hidden so only the alert shows; the
		// alert is a child fragment tagged FRAGMENT_ALERT_DIALOG, the tag onStop dismisses.
		this.mCallBack.onShowAlertDialog();
		mImportProgress.setVisibility(View.INVISIBLE);
		mProcessDescription.setVisibility(View.INVISIBLE);
		
		DialogFragment alertDialogFragment = 
				AlertDialogFragment.newInstance(message);
		alertDialogFragment.show(getChildFragmentManager(), 
				"FRAGMENT_ALERT_DIALOG");
	}
	
	private void unbindService(){
        // Unbinds only if this instance holds a service reference and the shared flag is set; the
        // flag is cleared here because onServiceDisconnected is not called for an explicit unbind.
        if (ImportMeterRecordService.sBound
        		&& mImportMeterRecordService != null) {
        	getActivity().getApplicationContext()
        	.unbindService(mImportMeterRecordServiceConnection);
        	ImportMeterRecordService.sBound = false;
        } 
    }

	private void unregisterImportReceiver() {
		/*
		 * Unregister the broadcast receiver, which is used to receive status
		 * updates of the import process.
		 */
		if (mImportReceiver != null) {
			// Nulling the field turns a second call into a no-op, since unregistering a receiver
			// that is not registered throws IllegalArgumentException.
			getActivity().unregisterReceiver(mImportReceiver);
			mImportReceiver = null;
		}
	}

	
	/**
	 * Non-cancelable alert shown as a child of ImportFragment; its single OK button reports the
	 * end of the import to the host through onImportFinished.
	 */
	public static class AlertDialogFragment extends DialogFragment {

		/** The callback to the host activity. **/
		OnImportListener mCallBack;
		
		private String mMessage;

		static AlertDialogFragment newInstance(String message) {
			AlertDialogFragment f = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putString("MESSAGE", message);
			f.setArguments(args);
			return f;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			/*
			 * Verify that the host activity implements the callback interface
			 */
			try {
				/*
				 * Instantiate the callBack so we can send events to the host
				 */
				mCallBack = (OnImportListener) activity;
			} catch (ClassCastException e) {
				/*
				 * The host activity does not implement the callback interface
				 */
				throw new ClassCastException(activity.toString()
						+ " must implement " + OnImportListener.class.getName());
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Read in onCreate from the argument set by newInstance, so the message is ready when
			// onCreateDialog builds the dialog.
			mMessage = getArguments().getString("MESSAGE");
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.title_import)
					.setMessage(mMessage)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mCallBack.onImportFinished();
								}
							});
			return builder.create();
		}
	}
	
	/**
	 * Maps each status action to three display choices and an optional finish; updates apply only
	 * while the fragment is visible, otherwise the broadcast is ignored.
	 */
	public class ImportReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean isIndeterminate = false;
			boolean isVisibleForeground = false;
			boolean isVisibleAlertDialog = false;
			boolean isCallFinish = false;
			// getExtras returns null for an intent without extras, so every status broadcast is
			// expected to carry IMPORT_MESSAGE.
			String message = intent.getExtras().getString("IMPORT_MESSAGE");
			
			if(ImportFragment.this.isVisible()){
				// Failures that end the attempt unbind the service before the alert, so a later
				// import can bind again.
				if (action.equals(INTENT_EXCEED_RETRY_TIMES)
						|| action.equals(INTENT_COMMUICATION_TIMEOUT)
						|| action.equals(INTENT_UNKNOWN_EXCEPTION)
						|| action.equals(INTENT_BT_NOT_ENABLED_EXCEPTION)
						) {
					isIndeterminate = false;
					isVisibleForeground = true;
					isVisibleAlertDialog = true;
					unbindService();
				} else if (action.equals(INTENT_NEED_TO_PAIR_DEVICE)
						|| action.equals(INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT)
						|| action.equals(INTENT_CONNECTED_METER_NOT_CORRECT)
						|| action.equals(INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE)) {
					isIndeterminate = false;
					isVisibleForeground = true;
					isVisibleAlertDialog = true;
				} else if (action.equals(INTENT_NOT_SUPPORT_METER)) {
					isIndeterminate = false;
					isVisibleForeground = true;
					isVisibleAlertDialog = true;
				} else if (action.equals(INTENT_NO_RECORD_TO_IMPORT)) {
					isIndeterminate = false;
					isVisibleForeground = true;
					isVisibleAlertDialog = false;
				} else if (action.equals(INTENT_IMPORT_SUCCESSFUL)) {
					isIndeterminate = false;
					isVisibleForeground = true;
					unbindService();
					isVisibleAlertDialog = false;
				} else if (action.equals(INTENT_NOT_SUPPORT_BLUETOOTH)) {
					isIndeterminate = false;
					isVisibleForeground = true;
					isVisibleAlertDialog = true;
				} else if (action.equals(INTENT_READY_START_IMPORT)) {
					isIndeterminate = true;
					isVisibleForeground = true;
					isVisibleAlertDialog = false;
				} else if (action.equals(INTENT_CONNECTING_METER)) {
					isIndeterminate = true;
					isVisibleForeground = true;
					isVisibleAlertDialog = false;
				} else if (action.equals(INTENT_CONNECT_METER_SUCCESS)) {
					isIndeterminate = true;
					isVisibleForeground = true;
					isVisibleAlertDialog = false;
				} else if (action.equals(INTENT_IMPORTING)) {
					isIndeterminate = true;
					isVisibleForeground = true;
					isVisibleAlertDialog = false;
				} else if(action.equals(INTENT_FINISH_IMPORT)) {
					isIndeterminate = false;
					isVisibleForeground = false;
					isVisibleAlertDialog = false;
					unbindService();
					isCallFinish = true;
				}
				
				// Visibility changes only when it differs from the wanted value: IMPORTING sets
				// isIndeterminate, so a hidden bar becomes VISIBLE, while IMPORT_SUCCESSFUL makes
				// it INVISIBLE.
				if (isIndeterminate) {
                    if(mImportProgress.getVisibility() != View.VISIBLE){
                    	mImportProgress.setVisibility(View.VISIBLE);
                    }
				} else {
                    if(mImportProgress.getVisibility() != View.INVISIBLE){
                    	mImportProgress.setVisibility(View.INVISIBLE);
                    }
				}
				// The text is set for every action, even FINISH_IMPORT, which hides it right
				// after.
				mProcessDescription.setText(message);
				
				if (isVisibleForeground) {
                    if(mProcessDescription.getVisibility() != View.VISIBLE){
                    	mProcessDescription.setVisibility(View.VISIBLE);
                    }
				} else {
                    if(mProcessDescription.getVisibility() != View.INVISIBLE){
                    	mProcessDescription.setVisibility(View.INVISIBLE);
					}
				}
				
				// Finishing takes precedence over an alert; an unmatched action leaves every flag
				// false, so it hides the bar and text and does nothing else.
				if(isCallFinish){
					mCallBack.onImportFinished();
				} else if(isVisibleAlertDialog){
					showAlertDialog(message);
				}
			}
		}

	}


}
