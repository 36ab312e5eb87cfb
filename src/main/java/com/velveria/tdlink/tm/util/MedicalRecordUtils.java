package com.velveria.tdlink.tm.util;

import android.content.Context;
import android.content.res.Resources;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.tdlink.tm.constant.TDLinkEnum.GlucoseUnit;
import com.velveria.tdlink.tm.constant.TDLinkEnum.PressureUnit;
import com.velveria.tdlink.tm.constant.TDLinkEnum.TemperatureUnit;
import com.velveria.tdlink.tm.constant.TDLinkEnum.WeightUnit;

/** 量測紀錄 共用方法
 * */
public class MedicalRecordUtils {

	/** 
	 * 公制換算制(mg/dl)   ==>  國際標準制(mmol/L)
	 * @param double mgdl
	 * @return double 國際標準制(mmol/L)
	 * */
	public static double convertMgdlToMmol(double mgdl) {
		// Truncates, not rounds, to one decimal: 100 mg/dL / 18 = 5.555… gives 5.5.
		double mmol = 0;		
		mmol = mgdl / 18;
		mmol = Math.floor(mmol * 10) / 10;

		return mmol;
	}
	
	/** 
	 * 公制換算制(mmHg)   ==>  國際標準制(kPa)
	 * @param double mmhg
	 * @return double 國際標準制(kPa)
	 * */
	public static double convertMmhgToKpa(double mmhg) {
		double kPa = 0;		
		kPa = mmhg / 7.5;
		// Rounds half up to one decimal: 125 / 7.5 = 16.666… gives 16.7.
		kPa = (double) Math.round(kPa * 10) / 10;
		
		return kPa;
	}
	
	/** 
	 * 國際標準制(kPa)   ==>  公制換算制(mmHg)
	 * @param double kPa
	 * @return double 公制換算制(mmHg)
	 * */
	public static double convertKpaToMmhg(double kPa) {
		double mmhg = 0;		
		mmhg = kPa * 7.5;
		// Result is a whole mmHg: 16.7 * 7.5 = 125.25 gives 125.
		mmhg = Math.round(mmhg);
		
		return mmhg;
	}
	
	/**
	 * 攝式 to 華氏
	 * @param double temperature 攝氏 溫度
	 * @return int 華氏溫度
	 * */
	public static int convertCelciusToFahrenheit(double temperature){
		
		int result = 0;
		
		// The int cast covers the whole sum, and the / 100 is then integer division, so the
		// fraction is dropped: 36.6 gives 9788 / 100 = 97.
		result = (int)(temperature * 100 * 9/5 + 32 * 100) / 100;
		
		return result;
	}
	
	/** 
	 * 公制換算制(kg)   ==>  國際標準制(lb)
	 * @param double kg
	 * @return double 國際標準制(lb)
	 * */
	public static double convertKgToLb(double kg) {
		double lb = 0;		
		lb = kg * 2.20462262;
		// Rounded to one decimal: 70 kg gives 154.32… and then 154.3.
		lb = (double) Math.round(lb * 10) / 10;
		
		return lb;
	}
	
	/** 
	 * 國際標準制(lb)   ==>  公制換算制(kg)
	 * @param double lb
	 * @return double 公制換算制(kg)
	 * */
	public static double convertLbToKg(double lb) {
		double kg = 0;		
		kg = lb / 2.20462262;
		// Rounded to one decimal: 155 lb gives 70.30… and then 70.3.
		kg = (double) Math.round(kg * 10) / 10;
		
		return kg;
	}
	
	/** 計算 BMI值
	 * @param Context context
	 * @param float weight
	 * @return double bmi
	 * */
	public static double calculateBmi(Context context, float weight) {
		
		double bmi = 0;
		
		// Height is in centimetres and defaults to 170 when no value is stored.
		int height = (Integer)SharePreferencesUtils.getValueFromSharedPreferences(context, "HEIGHT", 170);
		// A height of zero or less returns 0 instead of dividing by zero.
		if (height > 0) {
			bmi = weight / Math.pow((double)height/100, 2);
			// 65 kg at 170 cm gives 65 / 2.89 = 22.49…, rounded to 22.5.
			bmi = (double) Math.round(bmi * 10) / 10;
		}
		
		return bmi;
	}	
		
	/** Get 血糖 type 共用設定方法(QC, PC, AC, General)
	 * 
	 * @param int Slot
	 * @return BloodGlucoseType
	 * */
	public static BloodGlucoseType getBloodGlucoseType(int slot) {
		
		// Any slot outside 0 to 3 returns null.
		BloodGlucoseType glucoseType = null;
		switch (slot) {			
			case 0:
				glucoseType = BloodGlucoseType.General;
				break;
			case 1:
				glucoseType = BloodGlucoseType.AC;
				break;
			case 2:
				glucoseType = BloodGlucoseType.PC;
				break;
			case 3:
				glucoseType = BloodGlucoseType.QC;				
				break;
		}
		
		return glucoseType;
	}
	
	/** 取出血糖單位的setting值
	 * @param Context context
	 * @return GlucoseUnit
	 * */
	public static GlucoseUnit getGlucoseUnitSetting(Context context){
		
		String glucoseUnit_setting =  String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "GLUCOSE_UNIT", "0"));
		// get GLUCOSE_UNIT setting from shared preferences 
		GlucoseUnit glucoseUnit = null;
		
		// A missing key falls back to "0", and any stored value other than "0" selects mmol/L.
		if (glucoseUnit_setting.equals("0")) {
			glucoseUnit = GlucoseUnit.mgdL;
		}else {
			glucoseUnit = GlucoseUnit.mmolL;
		}
		
		return glucoseUnit;
	}
	
	/**
	 * 血糖單位換算
	 * @param glucoseUnit
	 * @param Resources res
	 * @param double value
	 * @return String result
	 */
	public static String getGlucoseValue(double value, GlucoseUnit glucoseUnit, Resources res) {
		
		String resultValue = "";
		// value must be in mg/dL; the mmol/L branch converts it. A null unit throws
		// NullPointerException at the switch.
		switch (glucoseUnit) {
		    case mgdL:
				//default is mg/dL (int), value需為原始量測值(mg/dL)
		    	resultValue = MathUtils.convertValueToString(value, "###");
				break;
			case mmolL:
				//mmol/L(float)
				resultValue = MathUtils.convertValueToString(convertMgdlToMmol(value), "#0.0");
				break;
		}
		
		return resultValue;
	}
	
	/** 取出壓力單位的setting值
	 * @param Context context
	 * @return PressureUnit
	 * */
	public static PressureUnit getPressureUnitSetting(Context context){
		
		String pressUnit_setting =  String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "PRESSURE_UNIT", "0"));
		// get PRESSURE_UNIT setting from shared preferences 
		
		PressureUnit pressureUnit = null;
		
		// A missing key falls back to "0", and any stored value other than "0" selects kPa.
		if (pressUnit_setting.equals("0")) {
			pressureUnit = PressureUnit.mmHg;
		}else {
			pressureUnit = PressureUnit.Kpa;
		}
		
		return pressureUnit;
	}
	
	/** 取出體溫計單位的setting值
	 * @param Context context
	 * @return TemperatureUnit
	 * */
	public static TemperatureUnit getTMUnitSetting(Context context){
		
		String tmUnit_setting =  String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "PRESSURE_UNIT", "0"));
		// read from the PRESSURE_UNIT key in shared preferences 
		
		TemperatureUnit tmUnit = null;	
		// A missing key falls back to "0", and any stored value other than "0" selects Fahrenheit.
		if (tmUnit_setting.equals("0")) {
			tmUnit = TemperatureUnit.Celsius;
		}else {
			tmUnit = TemperatureUnit.Fahrenheit;
		}
		
		return tmUnit;
	}
	
	/**
	 * 壓力單位換算
	 * @param pressureUnit
	 * @param Resources res
	 * @param double value
	 * @return String result
	 */
	public static String getPressureValue(double value, PressureUnit pressureUnit, Resources res) {
	
		String resultValue = "";
		// value must be in mmHg; the kPa branch converts it. A null unit throws
		// NullPointerException.
		switch (pressureUnit) {
			case mmHg:
				//default is mmHg
				resultValue = MathUtils.convertValueToString(value, "###");			
				break;
			case Kpa:
				//Kpa
				resultValue = MathUtils.convertValueToString(convertMmhgToKpa(value), "#0.0");
				break;
		}
		
		return resultValue;
	}
    
    /**
	 * 體溫單位換算
	 * @param temperatureUnit
	 * @param Resources res
	 * @param double value
	 * @param boolean isECThermoBody 華氏是否顯示小數第1位
	 * @return String result
	 */
	public static String getTemperatureValue(double value, TemperatureUnit temperatureUnit, Resources res, boolean isECThermoBody) {
	
		String resultValue = "";
		
		// The limits are checked on the Celsius input before any conversion, so value must be in
		// Celsius. Only 20.00 to 45.00 is shown as a number.
		if (value <= 19.99) {
			resultValue = "Lo";
		}else if (value >= 45.01) {
			resultValue = "Hi";
		}else {
			switch (temperatureUnit) {
				case Celsius:
					//default is Celsius
					resultValue = MathUtils.convertValueToString(value, "#0.00");			
					break;
				case Fahrenheit:
					//Fahrenheit
					if (isECThermoBody) {
						// convertCelciusToFahrenheit returns a whole number, so this pattern
						// always shows ".0".
						resultValue = MathUtils.convertValueToString(convertCelciusToFahrenheit(value), "#0.0");
					}else {
						resultValue = MathUtils.convertValueToString(convertCelciusToFahrenheit(value), "###");
					}
					break;
			}
		}
		
		return resultValue;
	}
	
	/** 取出體重單位的setting值
	 * @param Context context
	 * @return WeightUnit
	 * */
	public static WeightUnit getWeightUnitSetting(Context context){
		
		String weightUnit_setting =  String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "WEIGHT_UNIT", "0"));
		// get WEIGHT_UNIT setting from shared preferences 
		WeightUnit weightUnit = null;
		
		// A missing key falls back to "0", and any stored value other than "0" selects lb.
		if (weightUnit_setting.equals("0")) {
			weightUnit = WeightUnit.kg;
		}else {
			weightUnit = WeightUnit.lb;
		}
		
		return weightUnit;
	}
	
	/**
	 * 體重單位換算
	 * @param value double record value(kg)
	 * @param weightUnit
	 * @param Resources res
	 * @param String format
	 * @return String result
	 */
	public static String getWeightValue(double value, WeightUnit weightUnit, Resources res, String format) {
	
		String resultValue = "";
		// value must be in kg. The lb branch is already rounded to one decimal before the caller's
		// format is applied.
		switch (weightUnit) {
			case kg:
				//default is kg
				resultValue = MathUtils.convertValueToString(value, format);
				break;
			case lb:
				//lb
				resultValue = MathUtils.convertValueToString(convertKgToLb(value), format);
				break;
		}
		
		return resultValue;
	}
	
	/**
	 * 體重單位換算
	 * @param value double record value(kg)
	 * @param weightUnit
	 * @param Resources res
	 * @return String result
	 */
	public static String getWeightValue(double value, WeightUnit weightUnit, Resources res) {
	
		String resultValue = "";
		
		// value must be in kg. Both branches show one decimal.
		switch (weightUnit) {
		    case kg:
				//default is kg  (綁定體重秤kg為小數第1位)
		    	resultValue = MathUtils.convertValueToString(value, "##0.0");
				break;
			case lb:
				//lb
				resultValue = MathUtils.convertValueToString(convertKgToLb(value), "#0.0");
				break;
		}
		
		return resultValue;
	}
	
	/** Get BMI value
	 * @param weight
	 * @return String bmiValue 
	 * */
	public static String getBmiValue(Context context, float weight) {
		
		double bmi = calculateBmi(context, weight);
		String bmiValue = MathUtils.convertValueToString(bmi, "#0.0");
		
		return bmiValue;
	}
}
