/*
 * Shows a temperature screen with a reading, its date and time, a level bar and a horizontally
 * scrolling trend chart. onCreate opens the database and builds a data service. onCreateView
 * inflates the layout and registers a one-shot layout listener. Once the chart has a width, that
 * listener gives the chart its axis positions, has it load its data, and fills the header from the
 * first record it returns. onStart scrolls the chart to its right end after a short delay.
 */
package com.velveria.tdlink.tm.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.tdlink.tm.R;
import com.velveria.tdlink.tm.constant.TDLinkEnum;
import com.velveria.tdlink.tm.service.DataService;
import com.velveria.tdlink.tm.util.DateUtils;
import com.velveria.tdlink.tm.util.DbHelper;
import com.velveria.tdlink.tm.util.MedicalRecordUtils;
import com.velveria.tdlink.tm.util.SharePreferencesUtils;
import com.velveria.tdlink.tm.view.TMChart;
import com.velveria.tdlink.tm.vo.TMTrendChartVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DataFragment extends Fragment {

	public static final String TAG = "DataFragment";
	
	private DataService mDataService;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	
	private TextView mTemperatureValue;
	private TextView mDate;
	private TextView mTime;
	private TextView mTemp50;
	private TextView mTemp40;
	private TextView mTemp30;
	private TextView mTemp20;
	private TextView mTemp10;
	private TextView mTemp0;
	private LinearLayout mDegreeBG;
	private TMChart mTemperatureChart;
	private HorizontalScrollView mTemperatureScrollView;
	private ProgressBar mTemperatureBar;
	private Button mConnectDeviceButton;
	private Button mDisconnectDeviceButton;
	
	private RelativeLayout mRoot;
	
	/**
	 * Records as returned by the chart after it loads its data; this is null until the first
	 * layout pass with a nonzero chart width, and init reads only index 0.
	 */
	private List<TMTrendChartVO> mRecords;
	
	public static DataFragment newInstance(){
		return new DataFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setInstance();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.data, container, false);
		findViews(view);
		setListeners();
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, not just the first, so the chart is scrolled back to its right end
		// each time the fragment starts.
		smoothScrollTrendChart();
	}
	
	private void findViews(View view){
		mRoot = (RelativeLayout)view.findViewById(R.id.root);
		mTemperatureValue = (TextView) view.findViewById(R.id.tv_temperature_value);
		mDate = (TextView) view.findViewById(R.id.tv_date);
		mTime = (TextView) view.findViewById(R.id.tv_time);
		mTemp50 = (TextView) view.findViewById(R.id.tv_temp_50);
		mTemp40 = (TextView) view.findViewById(R.id.tv_temp_40);
		mTemp30 = (TextView) view.findViewById(R.id.tv_temp_30);
		mTemp20 = (TextView) view.findViewById(R.id.tv_temp_20);
		mTemp10 = (TextView) view.findViewById(R.id.tv_temp_10);
		mTemp0 = (TextView) view.findViewById(R.id.tv_temp_0);
		mDegreeBG = (LinearLayout) view.findViewById(R.id.ll_temp);
		mTemperatureChart = (TMChart) view.findViewById(R.id.temperatureChart);
		mTemperatureScrollView = (HorizontalScrollView) view.findViewById(R.id.scroll_temperature);
		mTemperatureBar = (ProgressBar) view.findViewById(R.id.temperature_bar);
		// Placeholder until the layout listener calls init, which replaces it with either a
		// reading or the no-value string.
		mTemperatureValue.setText(R.string.temperature_no_value);
	}
	
	private void setInstance(){
		// The preference comes back as an Object, so it is turned into a string and parsed; a
		// missing key falls back to false.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString());
		mDbHelper = DbHelper.getDbHelper(getActivity());
		// The opened database handle is passed to the data service built on the next line.
		mDb = mDbHelper.openDb();
		mDataService = DataService.newInstance(mDb, isDemo);
	}
	
	private void setListeners(){
		// Chart sizing has to wait for layout, because view widths and tops are zero before it;
		// the listener below does that work.
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
	}
	
	private void smoothScrollTrendChart(){
		// The 500 ms delay lets layout finish, so the widths read inside are measured values.
		mTemperatureScrollView.postDelayed(new Runnable() {
			public void run() {
				// Scrolling to chart width minus viewport width shows the chart's right end; e.g.
				// a 2000 px chart in a 720 px view scrolls to x = 1280.
				int xPoint = mTemperatureChart.getWidth() - mTemperatureScrollView.getWidth();
				mTemperatureScrollView.smoothScrollTo(xPoint, 0);
			}
		}, 500);
	}
	
	private void init(){
		Locale locale = getResources().getConfiguration().locale;
		// Null and empty are both treated as having no data.
		if(mRecords != null && mRecords.size() > 0){
			TMTrendChartVO vo = mRecords.get(0);
			mDate.setText(DateUtils.getDateString(getActivity(), locale, vo.getTMRecordVO().getMeasureDate(), false, false));
			mTime.setText(DateUtils.getTimeString(getActivity(), vo.getTMRecordVO().getMeasureDate()));
			mTemperatureValue.setText(MedicalRecordUtils.getTemperatureValue(vo.getTMRecordVO().getTemperature(), TDLinkEnum.TemperatureUnit.Celsius, getResources(), true));
			// maps the Celsius value onto the progress bar's scale
			int offset = 80;
			// E.g. 36.5 °C gives (int)(18.0 * 36.5) + 80 = 657 + 80 = 737; the cast truncates
			// toward zero.
			int progress = (int)(18.0 * vo.getTMRecordVO().getTemperature()) + offset;
			mTemperatureBar.setProgress(progress);
		}else{
			// Without records, the header shows the current date and time, the no-value text and
			// an empty bar.
			Calendar cal = Calendar.getInstance();
			mDate.setText(DateUtils.getDateString(getActivity(), locale, cal.getTime(), false, false));
			mTime.setText(DateUtils.getTimeString(getActivity(), cal.getTime()));
			mTemperatureValue.setText(R.string.no_value);
			mTemperatureBar.setProgress(0);
		}
	}
	
	ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			// Layout can fire several times; the work is skipped until the chart has a nonzero
			// width, since the axis and page sizes below depend on measured views.
			if (mTemperatureChart != null
					&& mTemperatureChart.getWidth() > 0) {
				// Top edges of the scale labels, listed in ascending label order from 0 to 50,
				// give the chart the pixel y-position of each gridline.
				List<Float> yAxisList = new ArrayList<Float>();
				yAxisList.add(Float.valueOf(mTemp0.getTop()));
				yAxisList.add(Float.valueOf(mTemp10.getTop()));
				yAxisList.add(Float.valueOf(mTemp20.getTop()));
				yAxisList.add(Float.valueOf(mTemp30.getTop()));
				yAxisList.add(Float.valueOf(mTemp40.getTop()));
				yAxisList.add(Float.valueOf(mTemp50.getTop()));
				// One page is the visible scroll width less the chart's right padding.
				mTemperatureChart.setWidthInOnePage(mTemperatureScrollView.getWidth() - mTemperatureChart.getPaddingRight());
				mTemperatureChart.setAxisList(yAxisList);
				mTemperatureChart.setMeasureData();
				// The chart loads the data itself, so the fragment reads the records back from it
				// to fill the header.
				mRecords = mTemperatureChart.getMeasureData();
				init();
	            // The listener is removed after the first successful pass, so chart setup and data
	            // loading run once per view; the deprecated removal call is why the warning is
	            // suppressed.
	            ViewTreeObserver obs = mRoot.getViewTreeObserver();
	            obs.removeGlobalOnLayoutListener(mGlobalLayoutListener);
			}
		}
	};

}
