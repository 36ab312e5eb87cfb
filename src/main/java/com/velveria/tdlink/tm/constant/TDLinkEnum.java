/*
 * Groups the app's small enums, each nested so that callers name it through TDLinkEnum, as in
 * TDLinkEnum.ImportStatus.
 */
package com.velveria.tdlink.tm.constant;

public class TDLinkEnum {

	/** Result of storing the records read from a meter. */
	public enum ImportStatus { ImportSuccess, NoNewRecord }

	/** Which upload parameter is missing. */
	public enum UploadParamErrorCode { GroupIdEmpty, PatientIdEmpty }

	/**
	 * Unit choices, one enum for each kind of measurement.
	 */
	public enum TemperatureUnit { Celsius, Fahrenheit }

	public enum PressureUnit { mmHg, Kpa }

	public enum GlucoseUnit { mgdL, mmolL }

	public enum WeightUnit { kg, lb }

	/** How a page is left. */
	public enum LeavePageState { Back }
}
