/*
 * Runs a bound service that reads temperature records from a Bluetooth meter on a background
 * thread and imports them into the local database. A client binds, gets the service through
 * MeasurementBinder, and supplies the meter connection, MAC address, BLE mode and its own
 * ServiceConnection before calling startMeasurement. MeasurementThread connects, identifies the
 * meter, ensures a meter profile exists, then reads and imports one record per interval until
 * turnOffMeasurement sets a flag or the link drops. Each state change goes as a message to
 * MeasurementHandler on the main thread. That handler records it in static fields, rebroadcasts it
 * as an intent and unbinds the client on terminal states.
 */
package com.velveria.tdlink.tm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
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
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;
import com.velveria.tdlink.tm.constant.TDLinkEnum;
import com.velveria.tdlink.tm.exception.BluetoothNotEnabledException;
import com.velveria.tdlink.tm.exception.NeedSelectMeterException;
import com.velveria.tdlink.tm.model.MeterProfile;
import com.velveria.tdlink.tm.service.ImportService;
import com.velveria.tdlink.tm.util.DbHelper;
import com.velveria.tdlink.tm.util.SharePreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MeasurementService extends Service {
	private static final String TAG = "MeasurementService";

	/**
	 * State codes that the measurement thread sends to MeasurementHandler; each maps to one
	 * broadcast action in sendBroadcast and to one content rule in the handler's showNotification.
	 */
	public static final int MESSAGE_STATE_READY_START_MEASUREMENT = 20;
	public static final int MESSAGE_STATE_UNKNOWN_EXCEPTION = 21;
	public static final int MESSAGE_STATE_EXCEED_RETRY_TIMES = 22;
	public static final int MESSAGE_STATE_MEASURING = 23;
	public static final int MESSAGE_STATE_MEASURING_SECOND = 24;
    public static final int MESSAGE_STATE_MEASUREMENT_SUCCESSFUL = 25;
    public static final int MESSAGE_STATE_COMMUICATION_TIMEOUT = 26;
    public static final int MESSAGE_STATE_FINISH_MEASUREMENT= 27;
    public static final int MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION = 28;
    public static final int MESSAGE_STATE_NOT_SUPPORT_METER = 29;
    public static final int MESSAGE_STATE_TURN_OFF_METER = 30;
    /**
     * Only message ServiceHandler acts on, posted from onBind; it just logs.
     */
    public static final int MESSAGE_BIND_SERVICE = 0;

    /**
     * Intent extra keys: these two go on the notification tap intent, and the MEASUREMENT_* keys
     * name Bundle entries in handler messages and broadcasts.
     */
    public static final String START_BY_MEASUREMENT_SERVICE = "START_BY_MEASUREMENT_SERVICE";
    public static final String STATE = "STATE";

    public static final String MEASUREMENT_RECORDS = "MEASUREMENT_RECORDS";
    public static final String MEASUREMENT_SECOND = "MEASUREMENT_SECOND";
    public static final String MEASUREMENT_MESSAGE = "MEASUREMENT_MESSAGE";
    public static final String MEASUREMENT_ERROR = "MEASUREMENT_ERROR";

    /**
     * Last state and content the handler processed, kept static so a screen created after the
     * event can still read the current status.
     */
    public static int sLastState = 0;
    public static String sLastMessage = "";
    /**
     * Set outside this class when a client binds; unBindService checks it and clears it so the
     * connection is unbound at most once per bind.
     */
    public static boolean sBound;
    /**
     * True from the start of MeasurementThread.run until its finally block; startMeasurement and
     * stopMeasurementThread both check it.
     */
    public static boolean sMeasurementThreadStarted;
    /**
     * Reset to -1 at each run and sent as text under MEASUREMENT_ERROR with the final message, so
     * a run that never changes it reports "-1".
     */
    public static int errNo = -1;

    /**
     * Content of the last handled message; the handler's showNotification writes it before
     * sendBroadcast reads it.
     */
    private String mNotificationContent;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;

	private ImportService mImportService;
	private NotificationCompat.Builder mBuilder;

	/**
	 * The client's own connection, kept so the handler can unbind it when a measurement ends.
	 */
	private ServiceConnection mMeasurementServiceConnection;

	private BluetoothAdapter mLocalBluetoothAdapter;
	private boolean mStartByListenMode;
	/**
	 * Chooses the LE connect path in run and LE disconnect/relisten in the finally block.
	 */
	private boolean mBLEMode;

	// Connection to the meter
	private AndroidBluetoothConnection mMeterConnection;

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
    /**
     * Static, so the guard in startMeasurement sees a thread started by any instance.
     */
    private static MeasurementThread mMeasurementThread;
    private MeasurementHandler mMeasurementHandler;
    private AbstractMeter mMeter;

    private String mMeterMACAddress;
    /**
     * Seconds between reads; stays 0 until updateSetting runs, in which case the wait loop ends
     * after about one 1-second sleep.
     */
    public int mInterval;
    public int mUnit;

    private final IBinder mBinder = new MeasurementBinder();

    /**
     * Posts MESSAGE_BIND_SERVICE to the background looper, then returns the binder without waiting
     * for it to be handled.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = MESSAGE_BIND_SERVICE;
        mServiceHandler.sendMessage(msg);
        return mBinder;
    }

    /**
     * Gives a client in the same process direct access to this service so it can call the setters
     * and startMeasurement.
     */
    public class MeasurementBinder extends Binder {
		public MeasurementService getService() {
            return MeasurementService.this;
        }
    }

	/**
	 * Runs on the HandlerThread from onCreate and holds the service weakly, so queued messages do
	 * not keep a destroyed service alive.
	 */
	private static final class ServiceHandler extends Handler {
		private final WeakReference<MeasurementService> mService;

		public ServiceHandler(Looper looper, MeasurementService service) {
			super(looper);
			mService = new WeakReference<MeasurementService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			MeasurementService service = mService.get();
			if (service != null) {
				switch (msg.what) {
				case MESSAGE_BIND_SERVICE:
					Log.i(TAG, "bind import service");
					break;
				}
            }
        }
    }

	/**
	 * Created on the main thread in onCreate with no Looper argument, so its messages run on the
	 * main looper; holds the service weakly.
	 */
	private static class MeasurementHandler extends Handler {
        private final WeakReference<MeasurementService> mService;

        public MeasurementHandler(MeasurementService service) {
            mService = new WeakReference<MeasurementService>(service);
        }

	    @Override
	    public void handleMessage(Message msg) {
	    	if (msg != null && mService != null) {
	    		MeasurementService service = mService.get();
				if (service != null) {
					// Order matters: showNotification stores the new content first, so the
					// broadcast carries this message's text, and unbinding comes last, after
					// listeners have been told.
					showNotification(msg, service);
					sendBroadcast(msg, service);
					unBindService(msg, service);
		    	}
	    	}
	    }

		/**
		 * Maps the state to an action string; for an unknown state the intent has no action but is
		 * still sent with the content.
		 */
		private void sendBroadcast(Message msg, MeasurementService service) {
			String measurementMessage = service.mNotificationContent;
			Intent i = new Intent();

			switch (msg.what) {
			case MESSAGE_STATE_READY_START_MEASUREMENT:
				i.setAction("com.velveria.tdlink.tm.READY_START_MEASUREMENT");
				break;
            case MESSAGE_STATE_UNKNOWN_EXCEPTION:
				i.setAction("com.velveria.tdlink.tm.UNKNOWN_EXCEPTION");
				break;
            case MESSAGE_STATE_EXCEED_RETRY_TIMES:
				i.setAction("com.velveria.tdlink.tm.EXCEED_RETRY_TIMES");
				break;
			case MESSAGE_STATE_MEASURING:
				i.setAction("com.velveria.tdlink.tm.MEASURING");
				break;
			case MESSAGE_STATE_MEASURING_SECOND:
				i.setAction("com.velveria.tdlink.tm.MEASURING_SECOND");
				break;
            case MESSAGE_STATE_MEASUREMENT_SUCCESSFUL:
                i.setAction("com.velveria.tdlink.tm.MEASUREMENT_SUCCESSFUL");
                break;
            case MESSAGE_STATE_COMMUICATION_TIMEOUT:
                i.setAction("com.velveria.tdlink.tm.COMMUICATION_TIMEOUT");
                break;
            case MESSAGE_STATE_FINISH_MEASUREMENT:
            	i.setAction("com.velveria.tdlink.tm.FINISH_MEASUREMENT");
            	break;
            case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
            	i.setAction("com.velveria.tdlink.tm.BT_NOT_ENABLED_EXCEPTION");
            	break;
            case MESSAGE_STATE_NOT_SUPPORT_METER:
            	i.setAction("com.velveria.tdlink.tm.NOT_SUPPORT_METER");
            	break;
            case MESSAGE_STATE_TURN_OFF_METER:
            	i.setAction("com.velveria.tdlink.tm.TURN_OFF_METER");
            	break;
			default:
				break;
			}
			i.putExtra(MEASUREMENT_MESSAGE, measurementMessage);
			service.getApplicationContext().sendBroadcast(i);
		}

        /**
         * Posts no notification. It works out the text for this state and stores it in
         * mNotificationContent, sLastState and sLastMessage. For example, a MEASURING message with
         * "36.50:22.00" in its bundle makes that string the content.
         */
        private void showNotification(Message msg, MeasurementService service) {
			String title = service.getString(R.string.title_import);
			String measurementContent = "";
			switch (msg.what) {
			case MESSAGE_STATE_READY_START_MEASUREMENT:
				measurementContent = service.getString(R.string.import_process_ready_to_import);
				break;
            case MESSAGE_STATE_FINISH_MEASUREMENT:
                measurementContent = service.mNotificationContent;
                break;
            case MESSAGE_STATE_MEASUREMENT_SUCCESSFUL:
                measurementContent = service.getString(R.string.import_successful);
                break;
            case MESSAGE_STATE_UNKNOWN_EXCEPTION:
            case MESSAGE_STATE_EXCEED_RETRY_TIMES:
            case MESSAGE_STATE_COMMUICATION_TIMEOUT:
            case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
            case MESSAGE_STATE_NOT_SUPPORT_METER:
                measurementContent = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
                break;
			case MESSAGE_STATE_MEASURING:
				measurementContent = msg.getData().getString(MEASUREMENT_RECORDS);
				break;
			case MESSAGE_STATE_MEASURING_SECOND:
				measurementContent = msg.getData().getString(MEASUREMENT_SECOND);
				break;
			case MESSAGE_STATE_TURN_OFF_METER:
				measurementContent = msg.getData().getString(MEASUREMENT_ERROR);
				break;
			default:
				break;
			}
			// States not listed leave the content as "", which overwrites any earlier text.
			service.mNotificationContent = measurementContent;
			sLastState = msg.what;
			sLastMessage = measurementContent;
		}

        /**
         * Both the timeout message and then the finish or turn-off message can arrive for one run.
         * The first one that reaches here unbinds and clears sBound, so the second does nothing.
         */
        private void unBindService(Message msg, MeasurementService service) {
        	// unbind the measurement service when the measurement ends
			if ((msg.what == MESSAGE_STATE_FINISH_MEASUREMENT ||
            		msg.what == MESSAGE_STATE_TURN_OFF_METER ||
            		msg.what == MESSAGE_STATE_COMMUICATION_TIMEOUT) && sBound) {
            	// With no connection set, sBound stays true, and the next terminal message checks
            	// again.
            	if (service.mMeasurementServiceConnection != null) {
            		service.getApplicationContext().unbindService(service.mMeasurementServiceConnection);
            		sBound = false;
            	}
			}
		}
    }

	/**
	 * Creates the background looper and its handler, opens the database and ImportService, and
	 * builds the main-thread MeasurementHandler. The service must be created before onBind can
	 * post to mServiceHandler.
	 */
	@Override
	public void onCreate() {
		// Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block. We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
		HandlerThread thread = new HandlerThread("MeasurementServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

		setInstance();

		// Get the HandlerThread's Looper and use it for our Handler
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper, this);

		// Get local Bluetooth adapter
		mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();

		mMeasurementHandler = new MeasurementHandler(this);
	}

	/**
	 * Quitting the looper drops queued bind messages. stopMeasurementThread clears the thread
	 * reference only when no run is active.
	 */
	@Override
	public void onDestroy() {
		mServiceLooper.quit();
		stopMeasurementThread();
		writeLog("import service done");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		writeLog("unbind measurement service");
		return super.onUnbind(intent);
	}

	/**
	 * Needs to be set before a measurement ends so the handler can unbind this connection.
	 */
	public void setMeasurementServiceConnection(ServiceConnection conn) {
		mMeasurementServiceConnection = conn;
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
	
	/**
	 * Resets to 60 seconds and unit 0, then overrides each from stored preferences. Values go
	 * through Integer.valueOf, so a stored "30" gives a 30-second interval, and a non-numeric
	 * string throws NumberFormatException.
	 */
	public void updateSetting() {
		mInterval = 60;
		mUnit = 0;
		
		if (SharePreferencesUtils.checkSharedPreferencesKey(getApplicationContext(), "PRESSURE_UNIT")) {
			Object unitValue = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "PRESSURE_UNIT", "0");
			mUnit = Integer.valueOf(unitValue.toString());
		}
		if (SharePreferencesUtils.checkSharedPreferencesKey(getApplicationContext(), "INTERVAL")) {
			Object intervalValue = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "INTERVAL", "60");
			mInterval = Integer.valueOf(intervalValue.toString());
		}
	}

	/**
	 * Inner class, so it reads and writes the enclosing service's connection, meter, adapter and
	 * handler fields directly.
	 */
	private class MeasurementThread extends Thread {
        private String mProjCode;
        /**
         * Stop request shared with turnOffMeasurement; volatile so the polling loop sees a change.
         * 0 keeps polling, and 2 ends with disconnect, relisten and FINISH_MEASUREMENT. Any other
         * nonzero value ends with TURN_OFF_METER and no disconnect.
         */
        private volatile int turnOffFlag = 0;
        public MeasurementThread() {}

        @Override
        public void run() {
            // Gives this thread its own Looper, so Handlers can be created on it while the run is
            // in progress.
            Looper.prepare();
            sMeasurementThreadStarted = true;
            errNo = -1;
            mProjCode = "";

        	int unit = 0;
        	if (SharePreferencesUtils.checkSharedPreferencesKey(MeasurementService.this.getApplicationContext(), "PRESSURE_UNIT")) {
        		Object unitValue = SharePreferencesUtils.getValueFromSharedPreferences(MeasurementService.this.getApplicationContext(), "PRESSURE_UNIT", "0");
        		unit = Integer.valueOf(unitValue.toString());
        	}

            // Read again on each run, so a change to DEMO_MODE applies to the next measurement
            // even though ImportService got its flag at creation.
            boolean demoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
                    MeasurementService.this.getApplicationContext(), "DEMO_MODE", Boolean.valueOf(false))
                    .toString());

            // The whole measurement, including the finally block, is inside this check, so
            // setMeterConnection has to be called before startMeasurement.
            if (mMeterConnection != null) {
        		try {
					// A missing adapter passes this check; only an adapter that exists and is
					// disabled fails here.
					if (mLocalBluetoothAdapter != null && !mLocalBluetoothAdapter.isEnabled()) {
						throw new BluetoothNotEnabledException();
					} else if(mBLEMode) {
						if (TextUtils.isEmpty(mMeterMACAddress)) {
							throw new NeedSelectMeterException();						
						} else {
							// LE path: needs a MAC from setMeterMACAddress, starts the LE connect,
							// then polls getState until it reports 3.
							BluetoothDevice bDev = BluetoothUtil.getPairedDevice(mMeterMACAddress);
							mMeterConnection.LeConnect(MeasurementService.this.getApplicationContext(), bDev);
							long start = System.currentTimeMillis();
							// state 3: connected
							while(mMeterConnection.getState() != 3) {
								long end = System.currentTimeMillis();
								// Gives up if state 3 is not reached within 10000 ms of the
								// connect call.
								if (end - start > 10000) {
									throw new CommunicationTimeoutException();
								}
							}
							mMeterConnection.LeConnected(bDev);
						}
					}

					// A null result means the meter could not be identified, and that is reported
					// as NOT_SUPPORT_METER.
					mMeter = MeterManager.detectConnectedMeterSkipCmd22(mMeterConnection);
					if (mMeter == null) {
						throw new NotSupportMeterException();
					}

                    // For project code "1035" the meter clock is not set and the fixed serial
                    // below is used; every other code has its clock set to now and its serial read
                    // from the meter.
                    mProjCode = mMeter.getDeviceModel().getProjectCode();
                    if (!mProjCode.equals("1035")) {
                        mMeter.setSystemClock(new Date());
                    }

                    String deviceModel = mProjCode;
                    String deviceSerial = "103500000000";
                    if (!mProjCode.equals("1035")) {
                        deviceSerial = mMeter.getSerialNumberRecord().getSerialNumber();
                    }

                    // Inserts a profile only when none exists for this MAC, so repeated runs on
                    // the same meter reuse one profile.
                    int meterProfileCount = mImportService.findMeterProfileCount(mMeterMACAddress);
                    if (meterProfileCount == 0) {
                        mImportService.insertMeterProfile(mMeterMACAddress, deviceModel, deviceSerial);
                    }

					MeterProfile mp = mImportService.findImportMeterProfile(mMeterMACAddress);

                    List<AbstractRecord> records = null;

                    // Each pass reads the current user's latest stored record, imports it if it is
                    // a temperature record, then waits one interval. Every way out of this loop
                    // ends in an exception handled below.
                    while (turnOffFlag == 0) {
                        AbstractRecord meterRecord = mMeter.getStorageDataRecord(0,
                                PCLinkLibraryEnum.User.CurrentUser);
                        String rawData = meterRecord.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString();

                        // One list is reused and cleared each pass, so each import call receives
                        // exactly the record just read.
                        if (records == null) {
                            records = new ArrayList<AbstractRecord>();
                        } else {
                            records.clear();
                        }

                        if (meterRecord instanceof TemperatureRecord) {
                            records.add(meterRecord);
                            if (mp == null) {
                                mp = mImportService.findImportMeterProfile(mMeterMACAddress);
                            }
                            // The profile lookup is retried here because it may have been null
                            // before the loop.
                            TDLinkEnum.ImportStatus status = mImportService.importMedicalRecords(records, mp, demoMode);
                            if (status.equals(TDLinkEnum.ImportStatus.ImportSuccess)) {
                                // Only a successful import updates the profile, storing the raw
                                // frame text as bytes and 1 or 0 for demo mode.
                                mp.setLastImport(rawData.getBytes());
                                mp.setIsDemo(demoMode ? 1 : 0);
                                mImportService.updateMeterProfile(mp);
                            }

                            Message msg = mMeasurementHandler.obtainMessage(MESSAGE_STATE_MEASURING);
                            Bundle bundle = new Bundle();
                            // Sends object and ambient temperatures to two decimals, e.g. 36.5 and
                            // 22.0 become "36.50:22.00".
                            bundle.putString(MEASUREMENT_RECORDS,
                                    String.format("%.2f:%.2f",
                                            ((TemperatureRecord) meterRecord).getObjectTemperatureValue(),
                                            ((TemperatureRecord) meterRecord).getAmbientTemperatureValue()));
                            msg.setData(bundle);

                            mMeasurementHandler.sendMessage(msg);
                        }

                        // Waits in 1-second sleeps, so a stop request or a dropped link is noticed
                        // within about a second.
                        long startTime = System.currentTimeMillis();

                        // wait for the next interval while the meter stays connected
                        while (true) {
                            // Leaving state 3 during the wait is reported through
                            // ExceedRetryTimesException, which forces turnOffFlag to 2.
                            if (mMeterConnection.getState() != 3) {
                                throw new ExceedRetryTimesException();
                            }
                            long endTime = System.currentTimeMillis();
                            // Example: with mInterval 60 the loop breaks once more than 60000 ms
                            // have passed since the read, and the next read follows.
                            if ((endTime - startTime) > (mInterval * 1000)) {
                                break;
                            }
                            // The link check and the interval check come first, so a stop request
                            // is handled only when the link is still up and the interval has not
                            // yet run out.
                            if (turnOffFlag != 0) {
                                throw new CommunicationTimeoutException();
                            }
                            Thread.sleep(1000);
                        }
                    }

                    // Reached when the flag became nonzero while the interval check broke out
                    // first, so this stop goes through the same handler as one caught in the wait.
                    throw new CommunicationTimeoutException();
        		} catch (NotSupportMeterException e) {
        		    Log.e(TAG, "NotSupportMeterException", e);
                    mMeasurementHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
                } catch (CommunicationTimeoutException e) {
                    Log.e(TAG, "CommunicationTimeoutException", e);
        			if (turnOffFlag == 0) {
        				turnOffFlag = 2;
        			}
                    mMeasurementHandler.sendEmptyMessage(MESSAGE_STATE_COMMUICATION_TIMEOUT);
        		} catch (ExceedRetryTimesException e) {
        		    Log.e(TAG, "ExceedRetryTimesException", e);
        			turnOffFlag = 2;
                    mMeasurementHandler.sendEmptyMessage(MESSAGE_STATE_COMMUICATION_TIMEOUT);
        		} catch (Exception e) {
        		    Log.e(TAG, "unknown exception", e);
                    mMeasurementHandler.sendEmptyMessage(MESSAGE_STATE_UNKNOWN_EXCEPTION);
        		} finally {
        			sMeasurementThreadStarted = false;
                    boolean isFinish = true;
        			mMeter = null;
        			if (!isFinish && turnOffFlag == 0) {
        				mMeasurementHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_MEASUREMENT);
        			} else {
        				// Disconnects only when the flag is 2 and Bluetooth is still on. When the
        				// main screen reports itself resumed, it also starts listening again.
        				if (mMeterConnection != null && mLocalBluetoothAdapter != null && mLocalBluetoothAdapter.isEnabled()) {
        					int state = mMeterConnection.getState();
        					if (turnOffFlag == 2) {
        						// For project code "1035" the LE link is disconnected but not
        						// relistened.
        						if(mBLEMode) {
                                    mMeterConnection.LeDisconnect();
                                    if (!mProjCode.equals("1035") && MainActivity.sOnResume) {
                                        mMeterConnection.LeListen();
                                    }
        						} else {
        							// Classic path: also resets the LE link when the device has
        							// the Bluetooth LE feature.
        							mMeterConnection.disconnect();
        							if (MainActivity.sOnResume) {
        								mMeterConnection.listen();
        							}
        							if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        								mMeterConnection.LeDisconnect();
        								if (MainActivity.sOnResume) {
                                            mMeterConnection.LeListen();
                                        }
        							}
        						}
        					}
        				}
        				
        				// Flag 2 gives FINISH_MEASUREMENT, any other value gives TURN_OFF_METER.
        				// Both carry errNo as text, e.g. "-1".
        				Message msg = mMeasurementHandler.obtainMessage(MESSAGE_STATE_TURN_OFF_METER);
        				if (turnOffFlag == 2) {
        					msg = mMeasurementHandler.obtainMessage(MESSAGE_STATE_FINISH_MEASUREMENT);
        				}
        				Bundle bundle = new Bundle();
        				bundle.putString(MEASUREMENT_ERROR, String.format("%d", errNo));
        				msg.setData(bundle);
        				mMeasurementHandler.sendMessage(msg);
        			}
                    // Cleared last so the flag checks above see the value that ended the run.
                    turnOffFlag = 0;
        		}
        	}
            // The loop is quit first, so it runs what is already queued and returns, and the thread
            // ends with the measurement.
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
	}

	/**
	 * Starts at most one thread. Once a thread exists, further calls do nothing until
	 * stopMeasurementThread clears the static reference, and that only happens in onDestroy.
	 */
	public void startMeasurement() {
		if (mMeasurementThread == null && !sMeasurementThreadStarted) {
			mMeasurementThread = new MeasurementThread();
			mMeasurementThread.start();
			writeLog("start measurement thread");
		}
	}

	/**
	 * Pass 2 to end with disconnect and FINISH_MEASUREMENT, or another nonzero value to end with
	 * TURN_OFF_METER. It has no effect if no thread was ever started.
	 */
	public void turnOffMeasurement(int flag) {
		if (mMeasurementThread != null) {
			mMeasurementThread.turnOffFlag = flag;
		}		
	}
	
	/**
	 * ImportService gets the DEMO_MODE value that is set when the service is created.
	 */
	private void setInstance() {
		mDbHelper = DbHelper.getDbHelper(getApplicationContext());
		mDb = mDbHelper.openDb();

		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(),
				"DEMO_MODE", Boolean.valueOf(false)).toString());
		mImportService = new ImportService(mDb, isDemo, this.getApplicationContext());
	}

	/**
	 * Posts a notification under the fixed id 1387, so each call replaces the previous one.
	 * Tapping it opens MainActivity with a flag marking this service as the source and the
	 * message's state code.
	 */
	private void showNotification(String title, String contentText, Message msg) {
		int notificationId = 1387;
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.ic_notification_launcher);
		mBuilder.setAutoCancel(true);

		/*
		 * Creates an explicit intent for an Activity in your app
		 */
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.putExtra(START_BY_MEASUREMENT_SERVICE, true);
		// Lets MainActivity tell which state the notification showed.
		resultIntent.putExtra(STATE, msg.what);
		resultIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		/*
		 * The stack builder object will contain an artificial back stack for
		 * the started Activity. This ensures that navigating backward from the
		 * Activity leads out of your app to the Home screen.
		 */
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		/*
		 * Adds the back stack for the Intent (but not the Intent itself)
		 */
		stackBuilder.addParentStack(MainActivity.class);

		/*
		 * Adds the Intent that starts the Activity to the top of the stack
		 */
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and replaces its extras
		// with the latest state.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(contentText);
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		/*
		 * notificationId is a unique integer your app uses to identify the
		 * notification. For example, to cancel the notification, you can pass
		 * its ID number to NotificationManager.cancel(). Then build the
		 * notification, build() combines all of the options that you've set and
		 * returns a new Notification object. Issue the notification with
		 * notify(). Pass the Notification object to the system by calling
		 * NotificationManager.notify() to send your notification. Make sure you
		 * call NotificationCompat.Builder.build() method on the builder before
		 * notifying. This method combines all of the options that have been set
		 * and returns a new Notification object.
		 */
		notificationManager.notify(notificationId, mBuilder.build());
	}

	/**
	 * Leaves the reference in place while a run is active, so a running thread is never dropped
	 * from the startMeasurement guard.
	 */
	private void stopMeasurementThread() {
		if (mMeasurementThread != null && !sMeasurementThreadStarted) {
			mMeasurementThread = null;
			writeLog("stop import thread");
		}
	}

	private void writeLog(String logString) {
	}
}
