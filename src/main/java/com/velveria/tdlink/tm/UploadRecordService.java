/*
 * Uploads the stored readings on a thread of its own when a bound client calls startUpload, and
 * reports each step to the main thread. UploadThread checks the network and the group and patient
 * settings, posts every unsent reading to the server and marks it uploaded, sending each outcome
 * as a message to UploadHandler. UploadHandler keeps the state and text in the static sLastState
 * and sLastMessage, broadcasts them, and on FINISH_UPLOAD unbinds the connection given through
 * setUploadRecordServiceConnection. A separate HandlerThread only logs bind requests.
 */
package com.velveria.tdlink.tm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.velveria.tdlink.tm.constant.TDLinkEnum;
import com.velveria.tdlink.tm.exception.NoInternetException;
import com.velveria.tdlink.tm.exception.UploadException;
import com.velveria.tdlink.tm.exception.UploadParamsException;
import com.velveria.tdlink.tm.fragment.UploadFragment;
import com.velveria.tdlink.tm.service.DataService;
import com.velveria.tdlink.tm.util.DbHelper;
import com.velveria.tdlink.tm.util.SharePreferencesUtils;
import com.velveria.tdlink.tm.vo.TMRecordVO;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Sends the readings not yet uploaded to the server named in the settings, one request each, and
 * marks each one uploaded once the server has taken it. Each step is broadcast as one of
 * UploadFragment's actions with its text in "UPLOAD_MESSAGE".
 */
public class UploadRecordService extends Service {
	private static final String TAG = "UploadRecordService";

	/**
	 * These are UploadHandler's message codes, while code 0 goes to ServiceHandler instead;
	 * sendBroadcast maps each state code to one broadcast action.
	 */
	public static final int MESSAGE_STATE_UPLOADING = 1;
	public static final int MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE = 2;
	public static final int MESSAGE_STATE_UPLOAD_FAIL = 3;
	public static final int MESSAGE_STATE_NO_RECORD_TO_UPLOAD = 4;
	public static final int MESSAGE_STATE_NO_INTERNET = 5;
	public static final int MESSAGE_STATE_UPLOAD_PARAMS_ERROR = 6;
	public static final int MESSAGE_STATE_UPLOAD_EXCEPTION = 7;
	public static final int MESSAGE_STATE_CONNECT_FAIL = 9;
	public static final int MESSAGE_STATE_UPLOAD_DONE = 10;
	public static final int MESSAGE_STATE_FINISH_UPLOAD = 11;
	public static final int MESSAGE_BIND_SERVICE = 0;

	public static final String UPLOAD_MESSAGE = "UPLOAD_MESSAGE";

	/**
	 * In ms, used for both the connect timeout and the read timeout of each request, so one
	 * reading can wait up to 10 s to connect and up to 10 s for each read.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * The last state and text seen by UploadHandler. They are static so they outlive this service
	 * instance; UploadFragment reads them to show a result it missed.
	 */
	public static boolean sBound;
	/**
	 * 0 means there is no state yet; UploadActivity sets it back to 0 before a new run.
	 */
	public static int sLastState;
	public static String sLastMessage = "";

	private DataService mDataService;
	private ServiceConnection mUploadRecordServiceConnection;

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private UploadHandler mUploadHandler;
	private UploadThread mUploadThread;

	/**
	 * Handed back on every bind; getService gives the client this instance, so the client can call
	 * startUpload directly.
	 */
	private final IBinder mBinder = new UploadBinder();

	@Override
	public IBinder onBind(Intent intent) {
		// onBind runs on the main thread; this message only makes ServiceHandler log on its own
		// thread.
		Message msg = mServiceHandler.obtainMessage();
		msg.what = MESSAGE_BIND_SERVICE;
		mServiceHandler.sendMessage(msg);
		return mBinder;
	}

	public class UploadBinder extends Binder {
		public UploadRecordService getService() {
			return UploadRecordService.this;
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
				Log.i(TAG, "bind upload service");
			}
		}
	}

	/**
	 * Runs on the main thread: records the state and its text, broadcasts them, and unbinds when
	 * the upload has ended.
	 */
	private static class UploadHandler extends Handler {
		/**
		 * Weak, so queued messages do not keep a destroyed service alive; a message that arrives
		 * after the service has been collected is dropped.
		 */
		private final WeakReference<UploadRecordService> mService;

		public UploadHandler(UploadRecordService service) {
			mService = new WeakReference<UploadRecordService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			UploadRecordService service = mService.get();
			if (service != null) {
				// updateState comes first so that the broadcast below carries the new text in
				// UPLOAD_MESSAGE.
				updateState(msg, service);
				sendBroadcast(msg, service);
				unBindService(msg, service);
			}
		}

		/**
		 * FINISH_UPLOAD keeps the state and text before it, so a finished upload stays at
		 * UPLOAD_DONE.
		 */
		private void updateState(Message msg, UploadRecordService service) {
			String message;
			switch (msg.what) {
			case MESSAGE_STATE_UPLOADING:
				message = service.getString(R.string.upload_message_uploading);
				break;
			case MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE:
				// arg1 and arg2 are the count done and the total sent by UploadThread, for example
				// 2 and 5 for the second of five readings.
				message = service.getString(R.string.upload_message_one_record_done, msg.arg1, msg.arg2);
				break;
			case MESSAGE_STATE_UPLOAD_FAIL:
			// UPLOAD_EXCEPTION shows the same text as a refusal; only the broadcast action tells
			// the two apart.
			case MESSAGE_STATE_UPLOAD_EXCEPTION:
				message = service.getString(R.string.upload_message_upload_fail);
				break;
			case MESSAGE_STATE_NO_RECORD_TO_UPLOAD:
				message = service.getString(R.string.upload_message_no_record);
				break;
			case MESSAGE_STATE_NO_INTERNET:
				message = service.getString(R.string.upload_message_no_internet);
				break;
			case MESSAGE_STATE_UPLOAD_PARAMS_ERROR:
				message = service.getString(R.string.upload_message_params_error);
				break;
			case MESSAGE_STATE_CONNECT_FAIL:
				message = service.getString(R.string.upload_message_connect_fail);
				break;
			case MESSAGE_STATE_UPLOAD_DONE:
				message = service.getString(R.string.upload_message_upload_successful);
				break;
			default:
				return;
			}
			sLastState = msg.what;
			sLastMessage = message;
		}

		private void sendBroadcast(Message msg, UploadRecordService service) {
			Intent i = new Intent();
			switch (msg.what) {
			case MESSAGE_STATE_UPLOADING:
				i.setAction(UploadFragment.INTENT_UPLOADING);
				break;
			case MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE:
				i.setAction(UploadFragment.INTENT_ONE_RECORD_UPLOAD_DONE);
				break;
			case MESSAGE_STATE_UPLOAD_FAIL:
				i.setAction(UploadFragment.INTENT_UPLOAD_FAIL);
				break;
			case MESSAGE_STATE_NO_RECORD_TO_UPLOAD:
				i.setAction(UploadFragment.INTENT_NO_RECORD_TO_UPLOAD);
				break;
			case MESSAGE_STATE_NO_INTERNET:
				i.setAction(UploadFragment.INTENT_NO_INTERNET);
				break;
			case MESSAGE_STATE_UPLOAD_PARAMS_ERROR:
				i.setAction(UploadFragment.INTENT_UPLOAD_PARAMS_ERROR);
				break;
			case MESSAGE_STATE_UPLOAD_EXCEPTION:
				i.setAction(UploadFragment.INTENT_UPLOAD_EXCEPTION);
				break;
			case MESSAGE_STATE_CONNECT_FAIL:
				i.setAction(UploadFragment.INTENT_CONNECT_FAIL);
				break;
			case MESSAGE_STATE_UPLOAD_DONE:
				i.setAction(UploadFragment.INTENT_UPLOAD_DONE);
				break;
			case MESSAGE_STATE_FINISH_UPLOAD:
				i.setAction(UploadFragment.INTENT_FINISH_UPLOAD);
				break;
			default:
				break;
			}
			// For FINISH_UPLOAD this is the text of the last real state, because updateState left
			// it unchanged.
			i.putExtra(UPLOAD_MESSAGE, sLastMessage);
			service.getApplicationContext().sendBroadcast(i);
		}

		/**
		 * Every run ends with FINISH_UPLOAD. sBound guards against a second unbind, which
		 * unbindService rejects.
		 */
		private void unBindService(Message msg, UploadRecordService service) {
			if (msg.what == MESSAGE_STATE_FINISH_UPLOAD && sBound
					&& service.mUploadRecordServiceConnection != null) {
				service.getApplicationContext().unbindService(service.mUploadRecordServiceConnection);
				sBound = false;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This thread only serves ServiceHandler; the upload itself runs on UploadThread.
		HandlerThread thread = new HandlerThread("UploadServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// The database is opened on the main thread when the service is created, and DataService
		// keeps this one handle.
		SQLiteDatabase db = DbHelper.getDbHelper(getApplicationContext()).openDb();
		// DEMO_MODE is read only here, so mDataService lists either demo readings or real ones for
		// the whole life of this instance.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(),
				"DEMO_MODE", Boolean.valueOf(false)).toString());
		mDataService = DataService.newInstance(db, isDemo);

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		// Built on the thread running onCreate, which is the main thread, so the state updates,
		// broadcasts and unbind all happen there, in the order UploadThread sent them.
		mUploadHandler = new UploadHandler(this);
	}

	@Override
	public void onDestroy() {
		// Ends the HandlerThread started in onCreate.
		mServiceLooper.quit();
		super.onDestroy();
	}

	/**
	 * The client passes its own connection so UploadHandler can unbind it on FINISH_UPLOAD; when
	 * none is set, the unbind is skipped.
	 */
	public void setUploadRecordServiceConnection(ServiceConnection conn) {
		mUploadRecordServiceConnection = conn;
	}

	/**
	 * Returns at once. A call while a run is alive does nothing, and a thread that has finished is
	 * replaced by a new one.
	 */
	public void startUpload() {
		// One upload at a time.
		if (mUploadThread == null || !mUploadThread.isAlive()) {
			mUploadThread = new UploadThread();
			mUploadThread.start();
		}
	}

	/**
	 * A missing key reads as an empty string.
	 */
	private String getPreference(String key) {
		return SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), key, "").toString();
	}

	private class UploadThread extends Thread {
		@Override
		public void run() {
			try {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				// getActiveNetworkInfo is null when no network is active; either case ends the run
				// with NO_INTERNET before any setting is read.
				if (networkInfo == null || !networkInfo.isConnected()) {
					throw new NoInternetException();
				}

				String groupId = getPreference("GROUP_ID");
				String patientId = getPreference("PATIENT_ID");
				// The group is checked first, so when both are empty the logged code is
				// GroupIdEmpty.
				if (TextUtils.isEmpty(groupId)) {
					throw new UploadParamsException(TDLinkEnum.UploadParamErrorCode.GroupIdEmpty);
				}
				if (TextUtils.isEmpty(patientId)) {
					throw new UploadParamsException(TDLinkEnum.UploadParamErrorCode.PatientIdEmpty);
				}

				// Oldest first, so a run that fails partway leaves the newest readings for the
				// next run.
				List<TMRecordVO> records = mDataService.findNotUploadedTemperatureRecords();
				if (records == null || records.isEmpty()) {
					// Having no records is not an error: the run ends with NO_RECORD_TO_UPLOAD and
					// then FINISH_UPLOAD, and no URL is built.
					mUploadHandler.sendEmptyMessage(MESSAGE_STATE_NO_RECORD_TO_UPLOAD);
				} else {
					mUploadHandler.sendEmptyMessage(MESSAGE_STATE_UPLOADING);
					// Built once for the whole run by appending /upload to the setting. An empty
					// setting gives "/upload", which URL rejects as malformed; that is an
					// IOException, so the run ends with CONNECT_FAIL.
					String url = getPreference("UPLOAD_SERVER_URL") + "/upload";
					int total = records.size();
					// The first exception leaves the loop: readings before it stay marked, while
					// that reading and later ones stay unsent.
					for (int i = 0; i < total; i++) {
						TMRecordVO record = records.get(i);
						uploadRecord(url, groupId, patientId, record);
						// Marked only after the server has taken it, so a failed run sends it again.
						mDataService.updateRecordUploaded(record.getId());
						// For three readings this sends (1, 3), then (2, 3), then (3, 3).
						mUploadHandler.sendMessage(mUploadHandler.obtainMessage(
								MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE, i + 1, total));
					}
					// Reached only when the server took every reading.
					mUploadHandler.sendEmptyMessage(MESSAGE_STATE_UPLOAD_DONE);
				}
			} catch (NoInternetException e) {
				mUploadHandler.sendEmptyMessage(MESSAGE_STATE_NO_INTERNET);
			} catch (UploadParamsException e) {
				Log.e(TAG, "upload params error: " + e.getErrorCode());
				mUploadHandler.sendEmptyMessage(MESSAGE_STATE_UPLOAD_PARAMS_ERROR);
			} catch (UploadException e) {
				Log.e(TAG, "upload refused: " + e.getHttpResponseStatusCode() + " " + e.getResponseResultCode());
				mUploadHandler.sendEmptyMessage(MESSAGE_STATE_UPLOAD_FAIL);
			} catch (IOException e) {
				// refused, unreachable, or no usable server address
				Log.e(TAG, "connect fail", e);
				mUploadHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_FAIL);
			} catch (Exception e) {
				Log.e(TAG, "upload exception", e);
				mUploadHandler.sendEmptyMessage(MESSAGE_STATE_UPLOAD_EXCEPTION);
			}
			// Placed outside the try, so every outcome, including NO_RECORD_TO_UPLOAD, is followed
			// by the message that unbinds.
			mUploadHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_UPLOAD);
		}

		/**
		 * Posts one reading as JSON. The server answers HTTP 200 with resultCode "0000" when it
		 * stored the reading; anything else is a refusal.
		 */
		private void uploadRecord(String url, String groupId, String patientId, TMRecordVO record)
				throws IOException, JSONException {
			JSONObject body = new JSONObject();
			body.put("groupId", groupId);
			body.put("patientId", patientId);
			body.put("temperature", record.getTemperature());
			// Sent as ms since the epoch, the same value that is stored in measure_date.
			body.put("measureDate", record.getMeasureDate().getTime());

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				// The whole body is written and closed before getResponseCode, which waits for the
				// server's answer.
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();

				int status = conn.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					// No body is read on a non-200 reply, so the result code passed on is empty.
					throw new UploadException("HTTP status " + status, status, "");
				}
				// optString yields an empty string when the key is absent, so such a reply fails
				// the check below.
				String resultCode = new JSONObject(readText(conn.getInputStream())).optString("resultCode");
				if (!"0000".equals(resultCode)) {
					throw new UploadException("result code " + resultCode, status, resultCode);
				}
			} finally {
				// This also runs when a refusal is thrown, so each reading's connection is
				// released.
				conn.disconnect();
			}
		}

		/**
		 * Collects all the bytes before decoding, so a UTF-8 character split between two 1024-byte
		 * reads still decodes correctly.
		 */
		private String readText(InputStream in) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			in.close();
			return bytes.toString("UTF-8");
		}
	}
}
