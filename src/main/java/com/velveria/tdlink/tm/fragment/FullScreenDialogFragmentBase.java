/*
 * Dialog fragment base that, when created, applies a titleless style with
 * R.style.Theme_FullScreenDialog for every subclass.
 */
package com.velveria.tdlink.tm.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velveria.tdlink.tm.R;

public class FullScreenDialogFragmentBase extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_FullScreenDialog);

	}
}
