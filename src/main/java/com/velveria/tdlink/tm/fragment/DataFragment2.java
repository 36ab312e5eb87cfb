/*
 * Shows thermometer readings: a current-value panel with a vertical bar, plus a horizontally
 * scrolling trend chart whose x-axis strip scrolls in step with it. Once the first layout pass
 * gives the chart a width, the fragment measures the y-label positions, hands them to the chart,
 * and fills the panel from the chart's records. Readings arrive as broadcasts through
 * MeasurementReceiver, which forwards them via the static mFragment to postOnReceive. That method
 * feeds new values into the chart and panel, or turns meter error codes into an alert. The
 * settings dialog and the import dialog are opened from the two buttons, and closing settings
 * refreshes units and labels.
 */
package com.velveria.tdlink.tm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.tdlink.tm.ImportMeterRecordService;
import com.velveria.tdlink.tm.MainActivity;
import com.velveria.tdlink.tm.R;
import com.velveria.tdlink.tm.constant.TDLinkConst;
import com.velveria.tdlink.tm.constant.TDLinkEnum;
import com.velveria.tdlink.tm.interfaces.OnImportListener;
import com.velveria.tdlink.tm.interfaces.OnMeasurementListener;
import com.velveria.tdlink.tm.interfaces.OnSettingListener;
import com.velveria.tdlink.tm.interfaces.ScrollViewListener;
import com.velveria.tdlink.tm.service.DataService;
import com.velveria.tdlink.tm.util.DateUtils;
import com.velveria.tdlink.tm.util.DbHelper;
import com.velveria.tdlink.tm.util.GuiUtils;
import com.velveria.tdlink.tm.util.MedicalRecordUtils;
import com.velveria.tdlink.tm.util.SharePreferencesUtils;
import com.velveria.tdlink.tm.view.HScrollView;
import com.velveria.tdlink.tm.view.ListViewDialog;
import com.velveria.tdlink.tm.view.TMChart;
import com.velveria.tdlink.tm.view.TMChartXAxis;
import com.velveria.tdlink.tm.vo.TMTrendChartVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment and the ScrollViewListener for both HScrollViews; onScrollChanged is the callback that
 * keeps them aligned.
 */
public class DataFragment2 extends Fragment implements
		ScrollViewListener {
	public static final String TAG = "DataFragment";

	/**
	 * Both callback fields point at the host activity and are set in onAttach, which runs before
	 * onCreate uses mActivity in setInstance.
	 */
	private OnMeasurementListener mCallBack;
	private MainActivity mActivity;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private DataService mDataService;
	private RelativeLayout mRoot;
	private TextView mValue;
	private TextView mDate;
	private TextView mTime;
	private TextView mUnit;
	private TextView mTm0;
	private TextView mTm10;
	private TextView mTm20;
	private TextView mTm30;
	private TextView mTm40;
	private TextView mTm50;
	private ImageView mUnitArrow;
	private ImageView mBar;
	private ImageButton mPairMeter;
	private Button mImport;
	private TextView mImportTitle;
	private HScrollView mTmScrollView;
	private HScrollView mTmXAxisScrollView;
	private TMChart mTmChart;
	private TMChartXAxis mTmChartXAxis;
	private LinearLayout mLLTm;
	/**
	 * Pixel y positions of the six gridlines, label 0 first, built in onGlobalLayout; it stays
	 * null until then, and updateTM reads it.
	 */
	private List<Float> yAxisList;
	private boolean mIsCelcius;
	/**
	 * Read by the import button, which opens the import dialog only when this is false or no meter
	 * address is stored.
	 */
	private boolean mStartByListenMode;
	private boolean mBLEMode;
	/**
	 * Kept so OnBack can read its runReset flag and dismiss it; onCreate reattaches a restored
	 * instance by its tag.
	 */
	private SettingFragment settingDialog;
	private AndroidBluetoothConnection mMeterConnection;
	private String mMeterMACAddress;
	/**
	 * Records fetched from the chart after layout; init shows entry 0 of this list, and it is
	 * passed back to the x axis on every update.
	 */
	private List<TMTrendChartVO> mRecords;
	/**
	 * Held so onStop can dismiss the import dialog.
	 */
	private ListViewDialog listviewDialog;
	/**
	 * Most recently created instance; AlertDialogFragment and MeasurementReceiver reach fragment
	 * state only through this static reference.
	 */
	private static DataFragment2 mFragment;

	/* Meter receiver */
	public static final String INTENT_BT_NOT_ENABLED_EXCEPTION = "com.velveria.tdlink.tm.BT_NOT_ENABLED_EXCEPTION";
	public static final String INTENT_EXCEED_RETRY_TIMES = "com.velveria.tdlink.tm.EXCEED_RETRY_TIMES";
	public static final String INTENT_COMMUICATION_TIMEOUT = "com.velveria.tdlink.tm.COMMUICATION_TIMEOUT";
	public static final String INTENT_UNKNOWN_EXCEPTION = "com.velveria.tdlink.tm.UNKNOWN_EXCEPTION";
	public static final String INTENT_NOT_SUPPORT_METER = "com.velveria.tdlink.tm.NOT_SUPPORT_METER";

	/**
	 * postOnReceive acts only on MEASURING and TURN_OFF_METER; the other actions fall into its
	 * empty branch.
	 */
	public static final String INTENT_MEASURING = "com.velveria.tdlink.tm.MEASURING";
	public static final String INTENT_MEASURING_SECOND = "com.velveria.tdlink.tm.MEASURING_SECOND";
	public static final String INTENT_TURN_OFF_METER = "com.velveria.tdlink.tm.TURN_OFF_METER";

	public static final String INTENT_READY_START_MEASUREMENT = "com.velveria.tdlink.tm.READY_START_MEASUREMENT";
	public static final String INTENT_FINISH_MEASUREMENT = "com.velveria.tdlink.tm.FINISH_MEASUREMENT";
	public static final String INTENT_MEASUREMENT_SUCCESSFUL = "com.velveria.tdlink.tm.MEASUREMENT_SUCCESSFUL";

	public static DataFragment2 newInstance() {
		return new DataFragment2();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallBack = (OnMeasurementListener) activity;
			mActivity = (MainActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement " + OnImportListener.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mActivity is already set by onAttach here, so the preference and database lookups in
		// setInstance can use it.
		setInstance();
		mFragment = this;
		// A settings page rebuilt with this fragment (rotation, restored process) gets its handler back.
		settingDialog = (SettingFragment) getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
		if (settingDialog != null) {
			settingDialog.mHandler = mOnSettingListener;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.data2, container, false);
		findViews(view);
		setListeners();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Without Bluetooth LE support the pair button is disabled, so the settings dialog cannot
		// be opened.
		if (!mActivity.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			mPairMeter.setEnabled(false);
		}

		// The stored unit "0", also the default, selects Celsius; any other stored value selects
		// Fahrenheit. It is reread here so changes made elsewhere show on return.
		mIsCelcius = String.valueOf(
				SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
						"PRESSURE_UNIT", "0"))
				.equals("0");
		initLabels();

		// Scrolls the chart to its right end after a delay.
		smoothScrollTrendChart();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (listviewDialog != null) {
			listviewDialog.dismiss();
		}
		// Uses the same tag that showAlertDialog shows under, so a pending error alert does not
		// outlive the visible fragment.
		GuiUtils.dismissDialogFragment(getChildFragmentManager(),
				"FRAGMENT_ALERT_DIALOG");
	}

	private void showAlertDialog(String message) {
		// The activity is told first, then a non-cancelable error dialog is shown under a tag that
		// onStop can find.
		mCallBack.onShowAlertDialog();

		DialogFragment alertDialogFragment = AlertDialogFragment
				.newInstance(message);
		alertDialogFragment.show(getChildFragmentManager(),
				"FRAGMENT_ALERT_DIALOG");
	}

	private void findViews(View view) {
		mRoot = (RelativeLayout) view.findViewById(R.id.root);

		mValue = (TextView) view.findViewById(R.id.tv_value);
		mDate = (TextView) view.findViewById(R.id.tv_date);
		mTime = (TextView) view.findViewById(R.id.tv_time);
		mUnit = (TextView) view.findViewById(R.id.tv_unit);
		mTm50 = (TextView) view.findViewById(R.id.tv_temp_50);
		mTm40 = (TextView) view.findViewById(R.id.tv_temp_40);
		mTm30 = (TextView) view.findViewById(R.id.tv_temp_30);
		mTm20 = (TextView) view.findViewById(R.id.tv_temp_20);
		mTm10 = (TextView) view.findViewById(R.id.tv_temp_10);
		mTm0 = (TextView) view.findViewById(R.id.tv_temp_0);
		mUnitArrow = (ImageView) view.findViewById(R.id.img_unit_arrow);
		mBar = (ImageView) view.findViewById(R.id.img_bar);
		mPairMeter = (ImageButton) view.findViewById(R.id.ib_pair_meter);
		mImport = (Button) view.findViewById(R.id.ib_import);
		mImportTitle = (TextView) view.findViewById(R.id.tv_import);

		mTmChart = (TMChart) view.findViewById(R.id.temperatureChart);
		mTmChartXAxis = (TMChartXAxis) view.findViewById(R.id.tmchart_xaxis);
		mTmScrollView = (HScrollView) view.findViewById(R.id.hsv_tm);
		mTmXAxisScrollView = (HScrollView) view.findViewById(R.id.hsv_tm_xaxis);
		mLLTm = (LinearLayout) view.findViewById(R.id.ll_tm);
	}

	private void initLabels() {
		// Entry 0 of tm_list is the Celsius unit text and entry 1 the Fahrenheit one. The first
		// five label strings go to the gridline labels bottom-up, and the top label shows the unit
		// instead of a number.
		String[] tmArray = getResources().getStringArray(R.array.tm_list);
		mUnit.setText(mIsCelcius ? tmArray[0] : tmArray[1]);
		String[] labels = mIsCelcius ? TDLinkConst.Celsius
				: TDLinkConst.Fahrenheit;
		mTm0.setText(labels[0]);
		mTm10.setText(labels[1]);
		mTm20.setText(labels[2]);
		mTm30.setText(labels[3]);
		mTm40.setText(labels[4]);
		mTm50.setText(mUnit.getText());
	}

	private void setInstance() {
		// The demo flag goes through toString and Boolean.valueOf, so a stored Boolean and a
		// stored "true" string both give true.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(mActivity,
						"DEMO_MODE", false)
				.toString());
		mDbHelper = DbHelper.getDbHelper(mActivity);
		mDb = mDbHelper.openDb();
		mDataService = DataService.newInstance(mDb, isDemo);
	}

	private void setListeners() {
		// Chart geometry depends on measured label positions, so setup waits for a layout pass
		// rather than running here.
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(
				mGlobalLayoutListener);
		mTmScrollView.setScrollViewListener(this);
		mTmXAxisScrollView.setScrollViewListener(this);
		mUnit.setOnClickListener(mTMOnClickListener);
		mUnitArrow.setOnClickListener(mTMOnClickListener);
		mPairMeter.setOnClickListener(mPairMeterOnClickListener);
		mImport.setOnClickListener(mImportOnClickListener);
	}

	ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			// A layout pass can fire before the chart is measured; work waits until the chart has
			// a width.
			if (mTmChart != null && mTmChart.getWidth() > 0) {
				yAxisList = new ArrayList<Float>();
				// Label bottoms are relative to the label column, so labelOffset moves them into
				// the scroll view's coordinates. Each later gridline sits one label spacing above
				// the previous one. For example, bottoms of 400 and 320 with an offset of 20 give
				// 420, 340, 260, 180, 100, 20.
				int labelOffset = mLLTm.getTop() - mTmScrollView.getTop();
				yAxisList.add((float) mTm0.getBottom() + labelOffset);
				yAxisList.add(yAxisList.get(0)
						- (mTm0.getBottom() - mTm10.getBottom()));
				yAxisList.add(yAxisList.get(1)
						- (mTm0.getBottom() - mTm10.getBottom()));
				yAxisList.add(yAxisList.get(2)
						- (mTm0.getBottom() - mTm10.getBottom()));
				yAxisList.add(yAxisList.get(3)
						- (mTm0.getBottom() - mTm10.getBottom()));
				yAxisList.add(yAxisList.get(4)
						- (mTm0.getBottom() - mTm10.getBottom()));

				// One page is the visible scroll width minus the chart's right padding, and the
				// chart and x axis get the same value so their columns line up.
				mTmChart.setWidthInOnePage(mTmScrollView.getWidth()
						- mTmChart.getPaddingRight());
				mTmChart.setAxisList(yAxisList);
				mTmChart.setMeasureData();
				mRecords = mTmChart.getMeasureData();
				mTmChartXAxis.setWidthInOnePage(mTmScrollView.getWidth()
						- mTmChart.getPaddingRight());
				mTmChartXAxis.setMeasureRecords(mRecords,
						mTmChart.getMeasureRecords(), mTmChart.getDates(),
						mTmChart.getMeasurePoints(),
						mTmChart.getIsImportedRecords());

				// init needs mRecords and yAxisList, so it runs only after both are filled above.
				init();
				
				ViewTreeObserver obs = mRoot.getViewTreeObserver();
				// The listener is removed after the first pass with a width, so this setup runs
				// once per view.
				obs.removeGlobalOnLayoutListener(mGlobalLayoutListener);

				MainActivity activity = (MainActivity) getActivity();
				// On Android 6.0 and later, the activity's flag value 0 means permissions have not
				// been checked yet. It becomes 2 when they are granted, or 1 when they are not and
				// a request is started, so the check happens only once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.needRequestPermission == 0) {
					activity.needRequestPermission = activity.checkPermissions() ? 2 : 1;
					if (activity.needRequestPermission == 1) {
						activity.requestPermissions();
					}
				}
			}
		}
	};

	private float convertTypeValueToPixel(float value, int typedValue) {
		Resources r = getResources();
		float px = TypedValue.applyDimension(typedValue, value,
				r.getDisplayMetrics());
		return px;
	}

	OnClickListener mTMOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};

	OnClickListener mPairMeterOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new dialog is built each time, with the settings listener passed in, and is shown
			// under the tag that onCreate searches for.
			settingDialog = SettingFragment.newInstance(mOnSettingListener);
			settingDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING");
		}
	};

	private OnSettingListener mOnSettingListener = new OnSettingListener() {
		@Override
		public void OnBack() {
			if (settingDialog != null) {
				// The reset flag is cleared before acting so the chart reset runs only once per
				// reset. The chart gets -1 with no date, and the x axis is rebuilt from the
				// chart's lists.
				if (settingDialog.runReset) {
					settingDialog.runReset = false;

					mTmChart.updateMeasureRecord(-1, null);
					mTmChartXAxis.setMeasureRecords(mRecords,
							mTmChart.getMeasureRecords(), mTmChart.getDates(),
							mTmChart.getMeasurePoints(),
							mTmChart.getIsImportedRecords());
					smoothScrollTrendChart();
				}

				settingDialog.dismiss();
				// Settings may have changed the unit, so it is reread, the labels are redrawn, and
				// the shown value goes back to the placeholder.
				mIsCelcius = String.valueOf(
						SharePreferencesUtils.getValueFromSharedPreferences(
								mActivity,
								"PRESSURE_UNIT",
								"0")).equals("0");

				initLabels();
				smoothScrollTrendChart();

				if (mValue != null) {
					mValue.setText(R.string.no_value);
				}
			}
		}
	};

	OnClickListener mImportOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The import dialog opens when no meter address is stored or the fragment was not
			// started in listen mode. Listen mode is paused and the import service's last state is
			// reset to 0 before the list dialog appears.
			if (TextUtils.isEmpty(mMeterMACAddress) || !mStartByListenMode) {
				mActivity.pauseListenMode();

				ImportMeterRecordService.sLastState = 0;

				listviewDialog = new ListViewDialog(mActivity);
				listviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				listviewDialog.show();
			}
		}
	};

	private void smoothScrollTrendChart() {
		// The 500 ms delay gives the chart time to lay out its width. The target x is chart width
		// minus viewport width, for example 2000 - 800 = 1200, which shows the right end.
		// canScrollChanged is false during the jump so onScrollChanged does not echo it back as a
		// smooth scroll.
		mTmScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				canScrollChanged = false;
				int xPoint = mTmChart.getWidth() - mTmScrollView.getWidth();
				mTmScrollView.scrollTo(xPoint, 0);
				mTmXAxisScrollView.scrollTo(xPoint, 0);
				canScrollChanged = true;
			}
		}, 500);
	}

	private void init() {
		Locale locale = getResources().getConfiguration().locale;

		// With no records, the panel shows the current date and time and the placeholder value,
		// hides the unit and arrow, and gives the bar zero height.
		if (mRecords == null || mRecords.size() <= 0) {
			Calendar cal = Calendar.getInstance();
			mDate.setText(DateUtils.getDateString(mActivity, locale,
					cal.getTime(), false, false));
			mTime.setText(DateUtils.getTimeString(mActivity, cal.getTime()));

			mValue.setText(R.string.no_value);
			mUnit.setVisibility(View.INVISIBLE);
			mUnitArrow.setVisibility(View.INVISIBLE);
			mBar.getLayoutParams().height = 0;
		} else {
			TMTrendChartVO vo = mRecords.get(0);
			updateTM(vo.getTMRecordVO().getTemperature(), vo.getTMRecordVO()
					.getMeasureDate());
		}
	}

	private void updateTM(double tm, Date measureDate) {
		// The value is formatted in the chosen display unit, while the bar below uses the raw
		// number.
		mValue.setText(MedicalRecordUtils.getTemperatureValue(tm,
				mIsCelcius ? TDLinkEnum.TemperatureUnit.Celsius
						: TDLinkEnum.TemperatureUnit.Fahrenheit, getResources(),
				true));

		Locale locale = getResources().getConfiguration().locale;
		mDate.setText(DateUtils.getDateString(mActivity, locale, measureDate,
				false, false));
		mTime.setText(DateUtils.getTimeString(mActivity, measureDate));

		mUnit.setVisibility(View.VISIBLE);

		// The bar is scaled against the Celsius labels whatever unit is shown, so tm is read as
		// degrees Celsius. gridStep is the pixel gap between gridlines and labelStep the degree gap
		// between the first two labels. For example, gridlines 80 px apart and labels 2 degrees
		// apart give 40 px per degree.
		float offset = mBar.getBottom() - (mLLTm.getTop() + mTm0.getBottom());
		float gridStep = (yAxisList.get(0) - yAxisList.get(1));
		float labelStep = (Float.valueOf(TDLinkConst.Celsius[1]) - Float
				.valueOf(TDLinkConst.Celsius[0]));
		float step = gridStep / labelStep;
		float y = ((float) tm - Float
				.valueOf(TDLinkConst.Celsius[0])) * step + offset;
		// A reading below the first Celsius label gives a negative height, which is clamped to 0.
		// For example, 1 degree below it at 40 px per degree gives -40 plus offset.
		y = y < 0 ? 0 : y;
		mBar.getLayoutParams().height = (int) y;
	}

	/**
	 * Set only by smoothScrollTrendChart; it is false before the first scheduled scroll runs, so
	 * user scrolls are not mirrored until then.
	 */
	private boolean canScrollChanged;

	@Override
	public void onScrollChanged(View view, int x, int y, int oldx, int oldy) {
		// Whichever scroll view moved, the other is smooth-scrolled to the same position, matched
		// by view id.
		if (canScrollChanged) {
			if (view.getId() == mTmXAxisScrollView.getId()) {
				mTmScrollView.smoothScrollTo(x, y);
			} else if (view.getId() == mTmScrollView.getId()) {
				mTmXAxisScrollView.smoothScrollTo(x, y);
			}
		}
	}

	/**
	 * The message travels in the arguments bundle, so a recreated dialog still has it. It is
	 * non-cancelable, so only OK closes it, and OK reports the measurement as finished to the
	 * activity.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		OnMeasurementListener mCallBack;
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
			try {
				mCallBack = (OnMeasurementListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement "
						+ OnImportListener.class.getName());
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			mMessage = getArguments().getString("MESSAGE");
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The builder's context comes from the static fragment's activity, not from this
			// dialog's own host.
			AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.mActivity);
			builder.setTitle(R.string.error)
					.setMessage(mMessage)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mCallBack.onMeasurementFinished();
								}
							}).setCancelable(false);

			return builder.create();
		}
	}

	public class MeasurementReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			try {
				// Handling goes to whichever instance last ran onCreate. Any exception it throws
				// is caught here and goes no further than onReceive.
				mFragment.postOnReceive(intent);
			} catch (Exception e) {
			}
		}
	}

	private void postOnReceive(final Intent intent) {
		String action = intent.getAction();
		boolean showAlertDialog = false;
		// Every handled broadcast must carry a MEASUREMENT_MESSAGE extra; nothing happens unless
		// MainActivity.sOnResume is set.
		String message = intent.getExtras().getString("MEASUREMENT_MESSAGE");	
			if (MainActivity.sOnResume) {
				if (action.equals(INTENT_EXCEED_RETRY_TIMES)
						|| action.equals(INTENT_COMMUICATION_TIMEOUT)
						|| action.equals(INTENT_UNKNOWN_EXCEPTION)
						|| action.equals(INTENT_BT_NOT_ENABLED_EXCEPTION)
						|| action.equals(INTENT_NOT_SUPPORT_METER)
						|| action.equals(INTENT_MEASUREMENT_SUCCESSFUL)
						|| action.equals(INTENT_READY_START_MEASUREMENT)) {
					// these actions are not handled here
				} else if (action.equals(INTENT_MEASURING)) {
					// The first colon-separated field is the reading, for example "37.2:x" gives
					// 37.2, and a first field of "0" is skipped. The reading is added to the chart
					// with the current time, and the x axis is rebuilt.
					String[] fields = message.split(":");
					if (!fields[0].equals("0")) {
						float value = Float.valueOf(fields[0]);

						Date date = Calendar.getInstance().getTime();
						mTmChart.updateMeasureRecord(value, date);
						mTmChartXAxis.setMeasureRecords(mRecords,
								mTmChart.getMeasureRecords(),
								mTmChart.getDates(), mTmChart.getMeasurePoints(), mTmChart.getIsImportedRecords());
						if (MainActivity.sOnResume) {
							updateTM(value, date);
							smoothScrollTrendChart();
						}
					}

				} else if (action.equals(INTENT_TURN_OFF_METER)) {
					// A code of -1 ends the measurement: import is re-enabled in BLE mode, the
					// shown value goes back to the placeholder, and the activity is told. Any
					// other code picks a matching error string, with unlisted codes falling back
					// to the unknown-error text, and raises the alert below.
					int errNo = Integer.valueOf(message);
					if (errNo == -1) {
						if (mBLEMode) {
							mImport.setEnabled(true);
						}
						if (!mValue
								.getText()
								.toString()
								.equals(mActivity.getResources()
										.getString(R.string.no_value))) {
							mValue.setText(R.string.no_value);
						}
						mCallBack.onMeasurementFinished();
					} else {
						showAlertDialog = true;
						switch (errNo) {
						case 1:
							message = getString(R.string.over_error);
							break;
						case 4:
							message = getString(R.string.measure_error);
							break;
						case 10:
							message = getString(R.string.rom_not_resp_error);
							break;
						case 11:
							message = getString(R.string.low_battery_error);
							break;
						case 14:
							message = getString(R.string.data_not_correct_error);
							break;
						default:
							message = getString(R.string.unknow_error);
						}
					}
				}

				// Only the TURN_OFF_METER error path sets this flag, so it is the one branch that
				// shows the alert.
				if (showAlertDialog) {
					showAlertDialog(message);
				}
			}
	}

}
