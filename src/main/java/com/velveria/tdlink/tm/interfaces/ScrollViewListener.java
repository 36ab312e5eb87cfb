/*
 * Reports a view's new and old scroll position, both x and y.
 */
package com.velveria.tdlink.tm.interfaces;

import android.view.View;

public interface ScrollViewListener {

	void onScrollChanged(View view, int x, int y, int oldx, int oldy);
}
