/*
 * Runs a full-screen settings dialog whose edits go into a working map, settingMap, which is
 * compared against a snapshot, backupSettingMap, taken each time the page starts. onStart loads
 * the stored preferences through initValue, snapshots them with BackupData and pauses the meter
 * connection. onStop closes open dialogs and restarts listening if no meter is connected. Leaving
 * through the back button or the hardware back key goes through onBackPressed, which asks to save
 * only when isModify finds a difference. Saving writes both keys to shared preferences and to the
 * setting service, then refreshes the snapshot so later comparisons start equal.
 */
package com.velveria.tdlink.tm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.tdlink.tm.ImportActivity;
import com.velveria.tdlink.tm.MainActivity;
import com.velveria.tdlink.tm.R;
import com.velveria.tdlink.tm.constant.TDLinkEnum;
import com.velveria.tdlink.tm.interfaces.OnSettingListener;
import com.velveria.tdlink.tm.service.DataService;
import com.velveria.tdlink.tm.service.SettingService;
import com.velveria.tdlink.tm.util.DbHelper;
import com.velveria.tdlink.tm.util.SharePreferencesUtils;
import com.velveria.tdlink.tm.util.ShareUtils;
import com.velveria.tdlink.tm.view.ListViewDialog;
import com.velveria.tdlink.tm.view.MeterPreferenceDialog;
import com.velveria.tdlink.tm.widget.actionsheet.IntervalWheelButton;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Full-screen settings page. It edits the temperature unit (stored under PRESSURE_UNIT) and the
 * interval in a working map and saves them only on confirmation. It also offers CSV export, manual
 * import, meter pairing and a data reset.
 */
public class SettingFragment extends FullScreenDialogFragmentBase
{
	/**
	 * Builds the database helper and both services when the fragment is constructed.
	 */
	public SettingFragment() {
		setInstance();
    }
	
	/**
	 * Factory that stores the listener whose OnBack is called when the page is left with
	 * LeavePageState.Back.
	 */
	public static SettingFragment newInstance(OnSettingListener handler)
	{
		SettingFragment f = new SettingFragment();
		f.mHandler = handler;
        return f;
    }
	
	private void setInstance()
	{
		// Both services receive the same SQLiteDatabase from mDbHelper.openDb(), so they read and
		// write through one handle.
		mDbHelper = DbHelper.getDbHelper(getActivity());
		mDb = mDbHelper.openDb();
		mSettingService= SettingService.newInstance(mDb,false);
		mDataService = DataService.newInstance(mDb,false);
	}
	
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
    private DataService mDataService;
	private SettingService mSettingService;
	OnSettingListener mHandler;
	
	private Button mMeter;
	private TextView mUnit;
	private LinearLayout mUnitBG; 
	private TextView mManualImport;
	private RelativeLayout mManualImportBG; 
	private Button mTmC, mTmF;
	private Button mPrevUnit;
	private ImageButton mBack;
	private TextView mCopyright;
	private IntervalWheelButton mBtnInterval;
	private Button mCSV;
	private Button mImport;
	private Button mReset;
	
	/**
	 * Working copy of the two settings, changed by the unit buttons and the interval wheel. The
	 * keys are PRESSURE_UNIT ("0" from the Celsius button, "1" from the Fahrenheit button) and
	 * INTERVAL, held as a decimal string.
	 */
	private HashMap<String, String> settingMap;
	/**
	 * Snapshot of settingMap taken by BackupData; isModify compares against it to decide whether
	 * to show the save prompt.
	 */
	private HashMap<String, String> backupSettingMap;
	
	private AlertDialog alertDialog, confirmDialog;
	private ListViewDialog listviewDialog;
	private MeterPreferenceDialog meterDialog;

	/**
	 * True while the save prompt from showAlertDialog is showing. Each of that prompt's buttons
	 * clears it, and so does onStop when it dismisses the prompt.
	 */
	public boolean mAfterShowAlertDialogFlag;
	/**
	 * Set to true once a confirmed reset has cleared the IDs and the database.
	 */
	public boolean runReset = false;
	
	private MainActivity activity;

    
	/**
	 * Both the back button and the hardware back key come here, always with LeavePageState.Back
	 * and no parameter.
	 */
	private View.OnClickListener mBackOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			onBackPressed(TDLinkEnum.LeavePageState.Back, null);
		}
	};
	
	private IntervalWheelButton.ResultListener mIntervalOnResultListener = new IntervalWheelButton.ResultListener()
	{
		@Override
		public void onUpdateCurrentValue(IntervalWheelButton ctrl)
		{
			// Only the interval wheel is handled; for any other control data stays 0 and the wheel
			// is left unchanged.
			int data = 0;

			switch (ctrl.getId()) {
			case R.id.btn_interval:
				// Seeds the wheel with the number currently shown, so the text "60" gives 60.
				// Integer.valueOf throws NumberFormatException if the text is not a number.
				data = Integer.valueOf(mBtnInterval.getText().toString());
				break;
			}
			// A non-positive value is not pushed to the wheel, so the wheel keeps its own current
			// value.
			if (data > 0)
				ctrl.setCurrentValues(data);
		}

		@Override
		public void onResult(IntervalWheelButton ctrl, int result)
		{
			// Results of zero or less are ignored, so the wheel never stores a non-positive
			// interval.
			if(ctrl == null || result <= 0)
				return;
			String key = "";
			String data = String.valueOf(result);
			switch (ctrl.getId()) {
			case R.id.btn_interval:
				mBtnInterval.setText(data);
				key = "INTERVAL";
				break;
			}
			// Only the working map changes here; nothing is persisted until the save prompt's yes
			// button runs saveValue.
			settingMap.put(key, String.valueOf(result));
		}
	};
	
	private View.OnClickListener mUnitOnClickListener = new View.OnClickListener()
	{	
		@Override
		public void onClick(View v)
		{
			// Clicking the unit that is already selected does nothing, so the map and backgrounds
			// stay as they are. Otherwise the previous button is drawn unselected before the new
			// one is marked.
			if(mPrevUnit != null)
			{
				if(mPrevUnit.getId() == v.getId())
					return;
				mPrevUnit.setBackgroundResource(R.drawable.setting_button_glucose_unit);
			}	
			switch(v.getId())
			{
			case R.id.btn_tm_c:
				// initValue relies on this mapping ("0" for Celsius, "1" for Fahrenheit) to pick
				// the button to mark.
				settingMap.put("PRESSURE_UNIT", "0");
				break;
			case R.id.btn_tm_f:
				settingMap.put("PRESSURE_UNIT", "1");
				break;
			}
			// Remembered so the next click can unmark it and so repeated clicks on it are ignored.
			mPrevUnit = (Button)v;
			mPrevUnit.setBackgroundResource(R.drawable.setting_button_glucose_unit_selected);
		}
	};
	
	private View.OnClickListener mHiddenViewsOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.btn_meter:
				ShowMeterDialog();
				break;
			case R.id.tv_unit_title:
				// Title taps toggle the section below them between GONE and VISIBLE; a section
				// that is INVISIBLE becomes GONE on the first tap.
				mUnitBG.setVisibility(mUnitBG.getVisibility() == View.GONE?View.VISIBLE:View.GONE);
				break;                 
			case R.id.tv_import_title:
				mManualImportBG.setVisibility(mManualImportBG.getVisibility() == View.GONE?View.VISIBLE:View.GONE);
				break;
			case R.id.btn_import:
				ShowManualImportDialog();
				break;
			case R.id.btn_csv:
                // Export is handed the parent fragment's child fragment manager, so this page
                // needs a parent fragment when the export button is tapped.
                ShareUtils.ExportToCSV(getActivity(), getParentFragment().getChildFragmentManager());
				break;
			case R.id.btn_reset:
				// Reset asks first; the clearing itself happens in the confirm dialog's yes
				// button.
				showConfirmDialog(v, getString(R.string.setting_reset_setting), true);
				break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.setting_fragment, container, false);
		findViews(view);
		setListeners();
        // Not cancelable, so back presses and outside touches do not close the dialog on their
        // own; the key listener below sends back presses through the save check instead.
        setCancelable(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                boolean result = false;
                // Acts on any action other than ACTION_DOWN, so one press of the back key triggers
                // one leave attempt; returning true consumes the event.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() != KeyEvent.ACTION_DOWN))
                {
                    mBackOnClickListener.onClick(mBack);
                    result = true;
                }
                return result;
            }
        });
        return view;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		mCopyright.setText(getCopyRightInformation());
		// initValue must run before BackupData so the snapshot matches the freshly loaded values
		// and isModify starts out false.
		initValue();
		BackupData();
		activity = (MainActivity) getActivity();
        // Without Bluetooth LE the meter entry is hidden. With it, any existing meter connection
        // gets both disconnect and LeDisconnect while the settings are open, and onStop restarts
        // listening.
        if(!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
        	mMeter.setVisibility(View.GONE);
        }else{
    		if (activity.mMonitorMeterConnectionService != null && activity.mMonitorMeterConnectionService.getMeterConnection() != null) {
    			activity.mMonitorMeterConnectionService.getMeterConnection().disconnect();
    			activity.mMonitorMeterConnectionService.getMeterConnection().LeDisconnect();
    		}
        }
	}
	
	@Override
    public void onStop()
    {
        super.onStop();
        // Open dialogs are closed when the page stops so that none outlives its views.
        if(confirmDialog != null && confirmDialog.isShowing())
        {
        	confirmDialog.dismiss();
        	confirmDialog = null;
        }
        if(mBtnInterval != null && mBtnInterval.isShown())
        	mBtnInterval.DismissDialog();
        // Unmarked and cleared so the next onStart's initValue marks only the stored unit and is not
        // swallowed by the same-button early return in the unit listener.
        if(mPrevUnit != null)
        	mPrevUnit.setBackgroundResource(R.drawable.setting_button_glucose_unit);
        mPrevUnit = null;
        if(listviewDialog != null)
     	   listviewDialog.dismiss();
	   	// The save prompt is dismissed only when ImportActivity.sOnResume is set; otherwise the
	   	// prompt and mAfterShowAlertDialogFlag are left as they are.
	   	if(ImportActivity.sOnResume && alertDialog != null)
		{
			alertDialog.dismiss();
			alertDialog = null;
			mAfterShowAlertDialogFlag = false;
		}
		if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			if (activity.mMonitorMeterConnectionService != null && activity.mMonitorMeterConnectionService.getMeterConnection() != null) {
				// Listening restarts only if the meter is not connected, and the paired list is
				// then refreshed.
				if(!activity.mMonitorMeterConnectionService.getMeterConnection().isConnected()){
					activity.mMonitorMeterConnectionService.getMeterConnection().listen();
					activity.mMonitorMeterConnectionService.getMeterConnection().LeListen();
					activity.mMonitorMeterConnectionService.updatePairedList();
				}
			}
		}
        // activity is cleared here and set again in onStart, so it is non-null only between those
        // two calls.
        activity = null;
    }
	
	private void findViews(View view)
	{
		mReset = (Button) view.findViewById(R.id.btn_reset);
		mBack = (ImageButton) view.findViewById(R.id.btn_back);
		mCopyright = (TextView) view.findViewById(R.id.tv_copyright);
		mMeter = (Button) view.findViewById(R.id.btn_meter);
		mUnit = (TextView) view.findViewById(R.id.tv_unit_title);
		mUnitBG = (LinearLayout) view.findViewById(R.id.ll_unit);
		mManualImport = (TextView) view.findViewById(R.id.tv_import_title);
		mManualImportBG = (RelativeLayout) view.findViewById(R.id.rl_import);
		mTmC = (Button) view.findViewById(R.id.btn_tm_c);
		mTmF = (Button) view.findViewById(R.id.btn_tm_f);
		mCSV = (Button) view.findViewById(R.id.btn_csv);
		mImport = (Button) view.findViewById(R.id.btn_import);
		mBtnInterval = (IntervalWheelButton) view.findViewById(R.id.btn_interval);
	}
	
	private void setListeners()
	{
		mBack.setOnClickListener(mBackOnClickListener);		
		mTmC.setOnClickListener(mUnitOnClickListener);
		mTmF.setOnClickListener(mUnitOnClickListener);
		mCopyright.setOnClickListener(mHiddenViewsOnClickListener);
		mUnit.setOnClickListener(mHiddenViewsOnClickListener);
		mCSV.setOnClickListener(mHiddenViewsOnClickListener);
		mImport.setOnClickListener(mHiddenViewsOnClickListener);
		mBtnInterval.setOnResultListener(mIntervalOnResultListener);
		mMeter.setOnClickListener(mHiddenViewsOnClickListener);
		mManualImport.setOnClickListener(mHiddenViewsOnClickListener);
		mReset.setOnClickListener(mHiddenViewsOnClickListener);
	}
	
	/**
	 * Loads both settings from shared preferences, defaulting to "0" for the unit and "60" for the
	 * interval, and pushes them into the views.
	 */
	private void initValue()
	{
		settingMap = new HashMap<String, String>();		
		settingMap.put("PRESSURE_UNIT", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "PRESSURE_UNIT", "0")));
		settingMap.put("INTERVAL", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "INTERVAL", "60")));
		// Reuses the unit listener to mark the stored unit's button: "1" marks mTmF, and any other
		// value marks mTmC. The listener writes the same value back into settingMap, so the map is
		// unchanged.
		mUnitOnClickListener.onClick(settingMap.get("PRESSURE_UNIT").equals("1")?mTmF:mTmC);
		mBtnInterval.setText(settingMap.get("INTERVAL"));
	}
	
	/**
	 * Copies only the two known keys, so the snapshot does not follow later edits to settingMap; a
	 * null working map gives a null snapshot.
	 */
	private void BackupData()
	{
		if(settingMap != null)
		{
			backupSettingMap = new HashMap<String, String>();
			backupSettingMap.put("PRESSURE_UNIT", settingMap.get("PRESSURE_UNIT"));
			backupSettingMap.put("INTERVAL", settingMap.get("INTERVAL"));
		}
		else
			backupSettingMap = null;
	}
	
	/**
	 * Reports unsaved changes by comparing each key as a string; for example, a saved unit of "0"
	 * and a selected unit of "1" return true. It expects backupSettingMap to be non-null whenever
	 * settingMap is, which onStart ensures by calling BackupData right after initValue. A null
	 * working map with a non-null snapshot also counts as modified.
	 */
	public boolean isModify()
	{
		if(settingMap != null)
		{
			if(!backupSettingMap.get("PRESSURE_UNIT").equals(settingMap.get("PRESSURE_UNIT")))
				return true;
			if(!backupSettingMap.get("INTERVAL").equals(settingMap.get("INTERVAL")))
				return true;
		}
		else if(backupSettingMap != null)
			return true;
		return false;
	}
	
	private String getCopyRightInformation()
    {
		Calendar c = Calendar.getInstance();
		String year = String.valueOf(c.get(Calendar.YEAR));
    	String copyRight = String.format(getActivity().getString(R.string.copyright), year, getCurrentVersionName(), getCurrentVersionCode());
        CharSequence information = Html.fromHtml(copyRight);
        return information.toString();
    }
	
	public String getCurrentVersionName()
	{
	    PackageManager pm = getActivity().getPackageManager();
	    String packageName = getActivity().getPackageName();
	    // Stays empty if the package lookup fails.
	    String versionName = "";
	    try 
	    {
	        PackageInfo info = pm.getPackageInfo(packageName, 0);
	        versionName = info.versionName;
	    } 
	    catch (PackageManager.NameNotFoundException e)
	    {  } // ignore
	    return versionName;
	}
	
	public int getCurrentVersionCode() 
	{
	    PackageManager pm = getActivity().getPackageManager();
	    String packageName = getActivity().getPackageName();
	    // -1 is returned if the package cannot be found.
	    int versionCode = -1;
	    try 
	    {
	        PackageInfo info = pm.getPackageInfo(packageName, 0);
	        versionCode = info.versionCode;
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {  } // ignore
	    return versionCode;
	}

	/**
	 * Shows the save prompt only when something changed; otherwise leaves at once, as if "no" had
	 * been chosen.
	 */
	public void onBackPressed(final TDLinkEnum.LeavePageState state, final Object param)
	{
		if(isModify())
			showAlertDialog(state, getString(R.string.saveandleave), param);
		else
			afterShowAlertDialog(state, R.string.no, param);
	}
	
	/**
	 * A new list dialog is created on each tap and kept in listviewDialog so onStop can dismiss
	 * it.
	 */
	private void ShowManualImportDialog(){
		listviewDialog = new ListViewDialog(getActivity());
		listviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		listviewDialog.show();
	}
	
	private void ShowMeterDialog(){
		// Shown through the child fragment manager under a fixed tag.
		meterDialog = MeterPreferenceDialog.newInstance();
		meterDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
	}
	
	/**
	 * Writes both keys to shared preferences, then passes them to the setting service in a new map
	 * that holds only those two keys.
	 */
	private void saveValue()
	{
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "PRESSURE_UNIT", settingMap.get("PRESSURE_UNIT"));
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "INTERVAL", settingMap.get("INTERVAL"));
		
		HashMap<String, String> tmpMap = new HashMap<String, String>();
		tmpMap.put("PRESSURE_UNIT", settingMap.get("PRESSURE_UNIT"));
		tmpMap.put("INTERVAL", settingMap.get("INTERVAL"));
		mSettingService.updateSettingConfig(tmpMap);
	}
	
	private void showAlertDialog(final TDLinkEnum.LeavePageState state, String info, final Object param)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.setting_title)
        .setMessage(info)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int id) 
            {
            	// Yes saves, refreshes the snapshot so isModify becomes false, then leaves.
            	saveValue();
            	BackupData();
            	afterShowAlertDialog(state, R.string.yes, param);
            	mAfterShowAlertDialogFlag = false;
            }
        });
        // Cancel keeps the page open with the unsaved edits in place.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	mAfterShowAlertDialogFlag = false;
            }
        });
        // No leaves without saving; re-snapshotting first makes the current edits count as
        // unchanged.
        builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {
        		BackupData();
            	afterShowAlertDialog(state, R.string.no, param);
            	mAfterShowAlertDialogFlag = false;
            }
        });
        // Set before the dialog is shown, so the flag is already true while the prompt is visible.
        mAfterShowAlertDialogFlag = true;
        
		alertDialog = builder.show();
    }
	
	/**
	 * bNo adds a neutral "no" button with no listener, which only closes the dialog.
	 */
	private void showConfirmDialog(final View view, String info, boolean bNo)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirm)
        .setMessage(info)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
            	// The yes button acts only for the reset button's dialog. It blanks GROUP_ID and
            	// PATIENT_ID in preferences, then calls resetDataBase on the setting service.
            	if(view.getId() == mReset.getId()){
            		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "GROUP_ID", "");
            		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "PATIENT_ID", ""); 
        			mSettingService.resetDataBase();
        			runReset = true;
            	}
            }
        });
        if(bNo)
        {
	        builder.setNeutralButton(R.string.no, null);
        }
		confirmDialog = builder.create();
        confirmDialog.show();
	}
	
	private void afterShowAlertDialog(final TDLinkEnum.LeavePageState state, final int res, final Object param)
	{
		// Only LeavePageState.Back leads anywhere, by calling the listener's OnBack.
		switch(state)
		{
		case Back:
			mHandler.OnBack();
			break;
		}
	}
}
