/*
 * Turns a number into display text by a DecimalFormat pattern in the default locale.
 */
package com.velveria.tdlink.tm.util;

import java.text.DecimalFormat;

public class MathUtils {

	/**
	 * Formats the value with a DecimalFormat pattern, e.g. "#0.00".
	 */
	public static String convertValueToString(double value, String pattern) {
		return new DecimalFormat(pattern).format(value);
	}
}
