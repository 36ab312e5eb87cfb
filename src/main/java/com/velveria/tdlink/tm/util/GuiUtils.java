/*
 * Removes a shown DialogFragment by its tag without raising an error after the state has been
 * saved.
 */
package com.velveria.tdlink.tm.util;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class GuiUtils {

	/**
	 * Dismisses the dialog fragment shown with this tag, if any. Callers call it from onStop,
	 * after the state is saved, so the state loss is allowed.
	 */
	public static void dismissDialogFragment(FragmentManager fm, String tag) {
		Fragment fragment = fm.findFragmentByTag(tag);
		// instanceof also rejects null, so a missing tag or a plain fragment leaves everything
		// unchanged.
		if (fragment instanceof DialogFragment) {
			((DialogFragment) fragment).dismissAllowingStateLoss();
		}
	}
}
