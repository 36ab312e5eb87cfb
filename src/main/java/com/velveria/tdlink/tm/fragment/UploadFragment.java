/*
 * Shows a full-screen, non-cancelable progress screen while UploadRecordService uploads records,
 * and turns the service's broadcasts into progress text or a final alert. onStart registers a
 * receiver, then either binds to the service, which starts the upload once connected, or, if the
 * service's static last state and message say the upload already finished, unbinds and shows that
 * message in an alert. While the fragment is visible, the receiver updates the description on each
 * broadcast and opens AlertDialogFragment for final actions. That dialog's OK button reports
 * completion to the host through OnUploadListener. The static fields sBound, sLastState and
 * sLastMessage on UploadRecordService are shared by every fragment instance.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.tdlink.tm.R;
import com.velveria.tdlink.tm.UploadActivity;
import com.velveria.tdlink.tm.UploadRecordService;
import com.velveria.tdlink.tm.interfaces.OnUploadListener;
import com.velveria.tdlink.tm.util.GuiUtils;

public class UploadFragment extends FullScreenDialogFragmentBase {

	/**
	 * Broadcast actions the receiver reacts to; each must also be added to the filter in
	 * registerUploadReceiver or it is never delivered.
	 */
	public static  final String INTENT_UPLOADING                  = "com.velveria.tdlink.tm.UPLOADING";
	public static  final String INTENT_ONE_RECORD_UPLOAD_DONE     = "com.velveria.tdlink.tm.ONE_RECORD_UPLOAD_DONE";
	public static  final String INTENT_UPLOAD_DONE                = "com.velveria.tdlink.tm.UPLOAD_DONE";
	public static  final String INTENT_UPLOAD_FAIL                = "com.velveria.tdlink.tm.UPLOAD_FAIL";
	public static  final String INTENT_NO_RECORD_TO_UPLOAD        = "com.velveria.tdlink.tm.NO_RECORD_TO_UPLOAD";
	public static  final String INTENT_NO_INTERNET                = "com.velveria.tdlink.tm.NO_INTERNET";
	public static  final String INTENT_UPLOAD_PARAMS_ERROR        = "com.velveria.tdlink.tm.UPLOAD_PARAMS_ERROR";
	public static  final String INTENT_UPLOAD_EXCEPTION           = "com.velveria.tdlink.tm.UPLOAD_EXCEPTION";
	public static  final String INTENT_KEEP_SCREEN_ON             = "com.velveria.tdlink.tm.KEEP_SCREEN_ON";
	public static  final String INTENT_FINISH_UPLOAD              = "com.velveria.tdlink.tm.FINISH_UPLOAD";
	public static  final String INTENT_CONNECT_FAIL               = "com.velveria.tdlink.tm.CONNECT_FAIL";
	
	private static final String TAG                               = "UploadFragment";

	/**
	 * Non-null only between registerUploadReceiver and unregisterUploadReceiver, so the null check
	 * there lets onStop and onServiceDisconnected both call unregister without a second
	 * unregisterReceiver.
	 */
	private  BroadcastReceiver mUploadReceiver;
	private  RelativeLayout    mRootView;
	private  ImageView         mImportCircle;
	private  TextView          mProcessDescription;
	/**
	 * Host activity, cast in onAttach; told when the upload starts, when an alert appears and,
	 * through the dialog, when it finishes.
	 */
	private  OnUploadListener  mCallBack;

	/**
	 * Set only when the binding connects; unbindService treats non-null as proof that a connection
	 * was delivered.
	 */
	private  UploadRecordService  mUploadRecordService;
	private  ServiceConnection mUploadRecordServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast requires the binder to be the service's own UploadBinder, which holds only
			// when the service runs in this process.
			UploadRecordService.UploadBinder binder = (UploadRecordService.UploadBinder)service;
			mUploadRecordService = binder.getService();
			UploadRecordService.sBound = true;
			if (UploadRecordService.sBound)
			{
				// The upload starts only here, after the binding is made, because before this
				// callback there is no service reference to call.
				mUploadRecordService.setUploadRecordServiceConnection(this);
				mUploadRecordService.startUpload();
				mCallBack.onUploadStarted();
			}
		}//onServiceConnected()

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Android calls this when the service is lost, not on a normal unbind; clearing both
			// flags lets the next onStart bind again.
			UploadRecordService.sBound = false;
			UploadActivity.sStartUpload=false;
			unregisterUploadReceiver();
   		}//onServiceDisconnected()
    };

	private  View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Returning true consumes the event, so every key other than HOME and POWER, BACK
			// included, is swallowed while the root view has focus.
			boolean dontConsumeKeyEvent = true;
			/* Do not respond any key except HOME key and POWER key */
			if ((keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_POWER))
				dontConsumeKeyEvent = false;
			return dontConsumeKeyEvent;
		}
	};

	public static UploadFragment newInstance() {
		return new UploadFragment();
	}//UploadFragment()

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// Fails at attach time if the host does not implement OnUploadListener, rather than at
        	// the first callback.
        	mCallBack = (OnUploadListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException (activity.toString() + " must implement " +
            	OnUploadListener.class.getName());
        }
    } //onAtach()

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Together with the key listener, the only way off this screen is the alert's OK button.
		setCancelable(false); // do not cancel when click outside of dialog :)
	}//onCreate()

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.upload_record, container, false);

		// setup views
		findViews(view);
		// setViews shows sLastMessage at once, so a recreated fragment shows the latest progress
		// text before any new broadcast arrives.
		setViews();
		setListeners();
		return view;
	}// onCreateView()

	@Override
	public void onStart() {
		super.onStart();
		// Registered before binding so broadcasts sent right after startUpload are not missed.
		registerUploadReceiver();
		// if it has not finished, it will just keep refreshing the progress
		if ((UploadRecordService.sLastState != UploadRecordService.MESSAGE_STATE_UPLOAD_DONE) &&
			!getString(R.string.upload_message_upload_successful).equals(UploadRecordService.sLastMessage))
		{
			// Reached unless sLastState is MESSAGE_STATE_UPLOAD_DONE or sLastMessage equals the
			// success string; bindService does nothing when sBound is already true, so coming back
			// from the background only resumes listening.
			bindService();
			mImportCircle.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_selft));

		}
		else { // it is done before, so show the alert dialog
			// The upload is over and no more broadcasts will come, so the binding is released and
			// the stored final message is shown again.
			unbindService();
			showAlertDialog(UploadRecordService.sLastMessage);
		}

	}//onStart()

	@Override
	public void onStop() {
		super.onStop();
		// Removes the alert by the same tag used in showAlertDialog; onStart shows it again from
		// sLastMessage when the upload is done.
		GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		mImportCircle.clearAnimation();
		// Stops UI updates while stopped; onStart registers a fresh receiver.
		unregisterUploadReceiver(); // do not show the message when the fragment stops
	}//onStop()

	// private function
	private void bindService() {
		// The static flag keeps a new fragment instance from binding a second time while an
		// earlier binding is still held.
		if (!UploadRecordService.sBound){
			Intent intent = new Intent(getActivity(), UploadRecordService.class);
			// Bound on the application context, so the binding is not tied to this activity
			// instance and survives its recreation.
			getActivity().getApplicationContext().bindService(
									intent,
									mUploadRecordServiceConnection,
									Context.BIND_AUTO_CREATE);
		}
	}//bindService()

	private void findViews(View view){

		//find Views
		mRootView = (RelativeLayout) view.findViewById(R.id.root_layout);
		mImportCircle = (ImageView) view.findViewById(R.id.import_circle);
		mProcessDescription = (TextView) view.findViewById(R.id.process_description);
	} //findViews

	private void registerUploadReceiver() {
		mUploadReceiver = new UploadReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_UPLOADING);
		intentFilter.addAction(INTENT_ONE_RECORD_UPLOAD_DONE);
		intentFilter.addAction(INTENT_UPLOAD_DONE);
		intentFilter.addAction(INTENT_UPLOAD_FAIL);
		intentFilter.addAction(INTENT_NO_RECORD_TO_UPLOAD);
		intentFilter.addAction(INTENT_NO_INTERNET);
		intentFilter.addAction(INTENT_UPLOAD_PARAMS_ERROR);
		intentFilter.addAction(INTENT_UPLOAD_EXCEPTION);
		intentFilter.addAction(INTENT_KEEP_SCREEN_ON);
		intentFilter.addAction(INTENT_FINISH_UPLOAD);
		intentFilter.addAction(INTENT_CONNECT_FAIL);
		// Registered on the current activity, so unregisterUploadReceiver must run while the same
		// activity is attached.
		getActivity().registerReceiver(mUploadReceiver, intentFilter);
	}// registerUploadReceiver()

	private void setListeners() {
		mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
	}//setListeners()

	private void setViews() {
		// The root must hold focus for mRootViewKeyResponseOnKeyListener to receive key events.
		mRootView.setFocusableInTouchMode(true);
		mRootView.requestFocus();
		mProcessDescription.setVisibility(View.VISIBLE);
		mProcessDescription.setText(UploadRecordService.sLastMessage);
	}//setViews()

	private void showAlertDialog(String message){
		// The host is notified before the spinner stops and the dialog appears.
		mCallBack.onShowAlertDialog();
		mImportCircle.clearAnimation();
		mProcessDescription.setVisibility(View.INVISIBLE);
		// The tag must match the one onStop dismisses.
		DialogFragment alertDialogFragment = AlertDialogFragment.newInstance(message);
		alertDialogFragment.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
	}//showAlerDialog()

	private void unbindService() {
		// Does nothing unless the flag is set and a service was actually delivered to this
		// fragment's connection.
		if (UploadRecordService.sBound) {
			if (mUploadRecordService != null) {
				getActivity().getApplicationContext().unbindService(mUploadRecordServiceConnection);
				// Cleared here because onServiceDisconnected is not called on a normal unbind.
				UploadRecordService.sBound = false;
			}
		}
	} //unbindService

	private void unregisterUploadReceiver(){
	 if (mUploadReceiver != null)
	 {
		 getActivity().unregisterReceiver(mUploadReceiver);
		 mUploadReceiver = null;
	 }
	} //unregisterUploadReceiver()

	public class UploadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each handled action carries its text under the UPLOAD_MESSAGE extra.
			String uploadMessage = intent.getExtras().getString("UPLOAD_MESSAGE");
			boolean isShowProgressDescription = false;
			boolean isShowAlertDialog = false;

		  // only valid when the fragment is visible :)
		  if (isVisible()) {
			  // UPLOADING and ONE_RECORD_UPLOAD_DONE show the text only; UPLOAD_DONE and
			  // UPLOAD_FAIL show text and alert; the error actions hide the text and alert;
			  // KEEP_SCREEN_ON and FINISH_UPLOAD hide the text; an unmatched action leaves both
			  // flags false.
			  if (action.equals(INTENT_UPLOADING)) {
				  isShowProgressDescription =  true;
				  isShowAlertDialog = false;

			  }	else if (action.equals(INTENT_ONE_RECORD_UPLOAD_DONE)) {
				  isShowProgressDescription =  true;
				  isShowAlertDialog = false;

			  }	else if (action.equals(INTENT_UPLOAD_DONE)) {
				  isShowProgressDescription =  true;
				  isShowAlertDialog = true;

			  }	else if (action.equals(INTENT_UPLOAD_FAIL)) {
				  isShowProgressDescription =  true;
				  isShowAlertDialog = true;

			  }	else if (action.equals(INTENT_NO_RECORD_TO_UPLOAD)) {
				  isShowProgressDescription =  false;
				  isShowAlertDialog = true;

			  }	else if (action.equals(INTENT_UPLOAD_PARAMS_ERROR)) {
				  isShowProgressDescription =  false;
				  isShowAlertDialog = true;

			  }	else if (action.equals(INTENT_UPLOAD_EXCEPTION)) {
				  isShowProgressDescription =  false;
				  isShowAlertDialog = true;

			  }	else if (action.equals(INTENT_NO_INTERNET)) {
				  isShowProgressDescription =  false;
				  isShowAlertDialog = true;

			  } else if (action.equals(INTENT_KEEP_SCREEN_ON)) {
				  isShowProgressDescription =  false;
				  isShowAlertDialog = false;

			  } else if	(action.equals(INTENT_FINISH_UPLOAD)) {
				  isShowProgressDescription =  false;
				  isShowAlertDialog = false;
				  // FINISH_UPLOAD is the only action that releases the service binding from here.
				  unbindService();

			  } else if	(action.equals(INTENT_CONNECT_FAIL)) {
				  isShowProgressDescription =  false;
				  isShowAlertDialog = true;
				}

			  if (isShowProgressDescription) {
				// Visibility is changed only when it differs from the wanted state.
				if (mProcessDescription.getVisibility() != View.VISIBLE)
					mProcessDescription.setVisibility(View.VISIBLE);
			  }
			  else {
				if (mProcessDescription.getVisibility() != View.INVISIBLE)
					mProcessDescription.setVisibility(View.INVISIBLE);
			  }

			  mProcessDescription.setText(uploadMessage); // show the message no matter what GUI state we decieded

			  if (isShowAlertDialog) {
				// showAlertDialog also stops the spinner and hides the text, so for UPLOAD_DONE
				// and UPLOAD_FAIL the text shown just above ends up hidden.
				showAlertDialog(uploadMessage);
			  }
		  }//if (isVisible())!
		}//onReceive()
	}//UploadReceiver!

	/**
	 * Static nested class, so the framework can recreate it without an outer UploadFragment; the
	 * message travels in the arguments bundle.
	 */
	public static class AlertDialogFragment extends DialogFragment {

		OnUploadListener mCallBack;
		private String   mMessage;

		static AlertDialogFragment newInstance(String message){
			AlertDialogFragment f = new AlertDialogFragment();
			Bundle args = new Bundle();
			// Arguments are kept when the dialog is recreated, so onCreate can always read the
			// message back.
			args.putString("MESSAGE", message);
			f.setArguments(args);
			return f;
		}//newInstance()

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		    try {
				mCallBack = (OnUploadListener) activity;
			} catch (ClassCastException e) {
			    throw new ClassCastException (activity.toString() + " must implement " +
			    	OnUploadListener.class.getName());
			}
		}//onAttach()

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mMessage = getArguments().getString("MESSAGE");
			// With the builder's setCancelable(false), BACK and outside touches cannot close the
			// dialog; only OK can.
			setCancelable(false); // do not cancel when click outside of dialog :)
		}//onCreate()

		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
		   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	       builder.setTitle(R.string.data_upload)
	               .setMessage(mMessage)
	               .setCancelable(false)
	               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	// The OK button is the only path that reports a finished upload to the
	                	// host; AlertDialog closes itself after the click.
	                	mCallBack.onUploadFinished();
	                }
	            });
		        return builder.create();
		}//onCreateDialog()
	}//AlertDialogFragment!
}
