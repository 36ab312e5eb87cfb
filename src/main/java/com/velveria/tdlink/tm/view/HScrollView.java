/*
 * Horizontal scroll container that forwards every change of scroll position to one optional
 * listener, so another view can mirror its offset.
 */
package com.velveria.tdlink.tm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.velveria.tdlink.tm.interfaces.ScrollViewListener;

/**
 * A HorizontalScrollView that reports its scrolling, so that the chart and its x axis can follow
 * each other.
 */
public class HScrollView extends HorizontalScrollView {

	/**
	 * Holds at most one listener: setting a new one replaces the old, and null stops the
	 * forwarding.
	 */
	private ScrollViewListener mScrollViewListener;

	public HScrollView(Context context) {
		super(context);
	}

	public HScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		mScrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The listener runs after the base class has updated the scroll state. It receives this
		// view, so a listener shared by two scroll views can tell which one moved.
		super.onScrollChanged(x, y, oldx, oldy);
		if (mScrollViewListener != null) {
			mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
