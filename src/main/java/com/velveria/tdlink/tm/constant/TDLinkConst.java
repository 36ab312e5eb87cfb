/*
 * Scale labels in both units, matched by index: 10 °C at index 0 equals 50 °F.
 */
package com.velveria.tdlink.tm.constant;

/**
 * Labels of the temperature scale, from the bottom row up. The sixth row shows the unit.
 */
public class TDLinkConst {

	public static final String[] Celsius = {"10", "20", "30", "40", "50"};

	public static final String[] Fahrenheit = {"50", "68", "86", "104", "122"};
}
