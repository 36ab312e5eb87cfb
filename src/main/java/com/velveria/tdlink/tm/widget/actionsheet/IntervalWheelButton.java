/*
 * Button that, when clicked, opens an alert dialog with a number picker over fixed measuring
 * intervals in seconds. The click first lets the listener preset the current value, then builds
 * the dialog. OK stores the picked index and reports that interval through onResult, while Cancel
 * changes nothing. At most one dialog is kept, and DismissDialog closes it.
 */
package com.velveria.tdlink.tm.widget.actionsheet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.velveria.tdlink.tm.R;

/**
 * A button that opens a wheel of measuring intervals (seconds) and hands the chosen one to its
 * listener.
 */
public class IntervalWheelButton extends Button {

	public interface ResultListener {
		void onUpdateCurrentValue(IntervalWheelButton ctrl);
		void onResult(IntervalWheelButton ctrl, int result);
	}

	/**
	 * The picker works on indexes 0 to 8 into this array and only displays these values as its
	 * labels.
	 */
	private static final int[] INTERVALS = {5, 10, 15, 20, 30, 60, 120, 300, 600};

	private ResultListener mListener;
	private AlertDialog mDialog;
	// Index into INTERVALS shown when the wheel opens; 60 seconds by default
	private int mCurrentIndex = 5;

	public IntervalWheelButton(Context context) {
		super(context);
		init();
	}

	public IntervalWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IntervalWheelButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener presets the wheel from the current value first
				if (mListener != null) {
					// showWheel reads mCurrentIndex only after this returns, so a setCurrentValues
					// call made here decides the preselected row.
					mListener.onUpdateCurrentValue(IntervalWheelButton.this);
				}
				showWheel();
			}
		});
	}

	public void setOnResultListener(ResultListener listener) {
		mListener = listener;
	}

	/**
	 * Preselects the listed interval nearest to the given seconds.
	 */
	public void setCurrentValues(int seconds) {
		// Distances are compared strictly, so on a tie the shorter interval wins. For example, 45
		// is 15 away from both 30 and 60 and selects 30; 12 selects 10; anything over 600 selects
		// 600.
		int nearest = 0;
		for (int i = 1; i < INTERVALS.length; i++) {
			if (Math.abs(INTERVALS[i] - seconds) < Math.abs(INTERVALS[nearest] - seconds)) {
				nearest = i;
			}
		}
		mCurrentIndex = nearest;
	}

	public void DismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// The reference is dropped whether or not the dialog was still showing.
		mDialog = null;
	}

	private void showWheel() {
		String[] labels = new String[INTERVALS.length];
		for (int i = 0; i < INTERVALS.length; i++) {
			labels[i] = String.valueOf(INTERVALS[i]);
		}

		final NumberPicker picker = new NumberPicker(getContext());
		picker.setMinValue(0);
		picker.setMaxValue(INTERVALS.length - 1);
		picker.setDisplayedValues(labels);
		picker.setValue(mCurrentIndex);
		// No wrapping, so scrolling past 600 does not jump back to 5.
		picker.setWrapSelectorWheel(false);
		// Pick by scrolling only, no keyboard
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		FrameLayout frame = new FrameLayout(getContext());
		frame.addView(picker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		// Any dialog left from an earlier click is closed before a new one replaces the reference.
		DismissDialog();
		mDialog = new AlertDialog.Builder(getContext())
				.setView(frame)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Kept so the next opening starts on the same interval, unless the
						// listener presets another.
						mCurrentIndex = picker.getValue();
						if (mListener != null) {
							mListener.onResult(IntervalWheelButton.this, INTERVALS[mCurrentIndex]);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
		mDialog.show();
	}
}
