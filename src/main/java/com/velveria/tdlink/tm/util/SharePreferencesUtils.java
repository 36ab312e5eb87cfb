/*
 * Wraps one private SharedPreferences file for the settings and picks the typed getter or putter
 * from the runtime class of the value. A read must pass a default of the same type the value was
 * written with.
 */
package com.velveria.tdlink.tm.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings in one preferences file.
 */
public class SharePreferencesUtils {

	private static final String PREFS_NAME = "TDLINK_TM";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean checkSharedPreferencesKey(Context context, String key) {
		return getPreferences(context).contains(key);
	}

	/**
	 * Returns the stored value in the type of the default (Boolean, Integer or String), or the
	 * default when nothing is stored.
	 */
	public static Object getValueFromSharedPreferences(Context context, String key, Object defaultValue) {
		SharedPreferences prefs = getPreferences(context);
		// For example, UploadRecordService passes Boolean false for DEMO_MODE and gets a Boolean
		// back.
		if (defaultValue instanceof Boolean) {
			return prefs.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue instanceof Integer) {
			return prefs.getInt(key, (Integer) defaultValue);
		}
		// Any other default, such as a Long, is read as a String; a null default gives null when
		// the key is missing.
		return prefs.getString(key, defaultValue == null ? null : defaultValue.toString());
	}

	/**
	 * Stores a Boolean or Integer as such; anything else as a String.
	 */
	public static void setValueToSharedPreferences(Context context, String key, Object value) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else {
			editor.putString(key, value == null ? null : value.toString());
		}
		// commit writes synchronously and blocks until the file is saved.
		editor.commit();
	}
}
