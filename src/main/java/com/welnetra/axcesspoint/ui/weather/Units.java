/*
 * Turns raw weather readings into display strings in the units the user picked in the app's
 * default shared preferences. The numeric overload branches on a unit tag, reads that tag's
 * preference key, converts the value and appends a suffix. The string overload handles only
 * datetime values, shown in UTC or the device zone. Both read preferences on each call through the
 * application context, so a changed setting applies to the next call.
 */
package com.welnetra.axcesspoint.ui.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welnetra.axcesspoint.XGateApplication;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Units {
	
	public static String convert(String unit, double value) {

		// newUnit starts empty, so an unmatched preference value for a known tag, or Y/N with a
		// value other than 0 or 1, returns "".
		String newUnit = "";
		double newValue;
        Context mContext = XGateApplication.getAppContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

		if (unit.equals("Pa")) {
			String pressureUnit = sharedPref.getString("unit_pressure", "millibar");
			if (pressureUnit.equals("millibar")) {
				// Pa to millibar and to hectopascal is the same division by 100. For example,
				// 101325 Pa gives 1013.25, shown as "1013 mb". %3d pads to width 3 but never
				// truncates.
				newValue = value / 100;
				newUnit = String.format("%3d", (int)Math.round(newValue)) + " mb";
			} else if (pressureUnit.equals("hectopascal")) {
				newValue = value / 100;
				newUnit = String.format("%3d", (int)Math.round(newValue)) + " hPa";
			} else if (pressureUnit.equals("inch of mercury")) {
				// 1 inHg = 3386.375 Pa
				newValue = value / 3386.375;
				newUnit = String.format("%5.2f", newValue) + " inHg";
			}
		} else if (unit.equals("M/S")) { 
			String windspeedUnit = sharedPref.getString("unit_windspeed", "knots");
			if (windspeedUnit.equals("knots")) {
				// Multiplying by 3600 gives metres per hour, and dividing by 1852 metres per
				// nautical mile gives knots. For example, 10 m/s gives 19.44, shown as " 19 kts".
				newValue = 3600 * value / 1852; 
				newUnit = String.format("%3d", (int)Math.round(newValue)) + " kts";
			} else if (windspeedUnit.equals("miles per hour")) {
				newValue = 3600 * value / 1609.344; 
				newUnit = String.format("%3d", (int)Math.round(newValue)) + " mph";
			} else if (windspeedUnit.equals("kilometers per hour")) {
				newValue = 3600 * value / 1000; 
				newUnit = String.format("%3d", (int)Math.round(newValue)) + " km/h";
			} else if (windspeedUnit.equals("meters per second")) {
				newValue = value; 
				newUnit = String.format("%3d", (int)Math.round(newValue)) + " m/s";
			} else if (windspeedUnit.equals("Beaufort")) {
				// Beaufort number from (v/0.836)^(2/3), capped at 12. For example, 10 m/s gives
				// 11.96^0.6666, about 5.23, which rounds to 5.
				newValue = (int)Math.min(12L, Math.round(Math.pow((double)value / .836, .6666)));
				newUnit = String.format("%3d", (int)Math.round(newValue)) + " Bft";
			}
		} else if (unit.equals("K")) {
			String temperatureUnit = sharedPref.getString("unit_temperature", "Fahrenheit");
			if (temperatureUnit.equals("Fahrenheit")) {
				// For example, 293.15 K gives 20 °C, then 1.8 * 20 + 32 = 68 °F.
				newValue = 1.8 * (value - 273.15) + 32;
				newUnit = String.format("%3d", (int)Math.round(newValue)) + " " + '\u00B0' + "F";
			} else if (temperatureUnit.equals("Celsius")) {
				newValue = value - 273.15;
				newUnit = String.format("%3d", (int)Math.round(newValue)) + " " + '\u00B0' + "C";
			}
		} else if (unit.equals("s")) {
			newUnit = String.format("%3d", (int)Math.round(value)) + " s";
		} else if (unit.equals("M")) {
			String heightUnit = sharedPref.getString("unit_height", "meter");
			if (heightUnit.equals("meter")) {
				newValue = value;
				newUnit = String.format("%3d", (int)Math.round(newValue)) + " m";
			} else if (heightUnit.equals("feet")) {
				newValue = value * 3.2808399;
				newUnit = String.format("%3d", (int)Math.round(newValue)) + " ft";
			}
		} else if (unit.equals("Y/N")) {
			// Exact double comparison, so only exactly 1.0 or 0.0 match.
			if (value == 1) {
				newUnit = "Yes";
			} else if (value == 0) {
				newUnit = "No";
			}
		} else if (unit.equals("Deg")) {
			newUnit = String.format("%3d", (int)Math.round(value)) + '\u00B0' + 'T';
		} else if (unit.equals("uv_scale")) {
			newUnit = String.format("%.1f", value);
		} else if (unit.equals("mm")) {
			newUnit = String.format("%3d", (int)Math.round(value)) + "mm";
		} else if (unit.equals("%")) {
			newUnit = String.format("%3d", (int)Math.round(value)) + "%";
		} else if (unit.equals("%_chance")) {
			newUnit = String.format("%3d", (int)Math.round(value)) + "%";
		} else if (unit.equals("mm/hour")) {
			newUnit = String.format("%3d", (int)Math.round(value)) + "mm/hour";
		} else if (unit.equals("Kg")) {
			newUnit = String.format("%3d", (int)Math.round(value)) + "Kg";
		} else {
			// An unknown tag falls back to the plain double text, e.g. 2.5 gives "2.5".
			newUnit = Double.toString(value);
		}

		return newUnit;
	}

	public static String convert(String unit, String str) {

		// Any tag other than datetime returns str unchanged.
		String newUnit = str;
        Context mContext = XGateApplication.getAppContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

		boolean use_gmt = sharedPref.getBoolean("use_gmt", false);

		if (unit.equals("datetime")) {
			DateTimeZone tz = DateTimeZone.getDefault();
			DateTimeZone utc = DateTimeZone.UTC;

			// Joda parses str as ISO 8601 and throws IllegalArgumentException if it cannot.
			DateTime lastUpdatedDateTime = new DateTime(str);
			if (use_gmt) {
				// hh is a 12-hour clock with an AM/PM marker from a, and zz is the short zone
				// name.
				newUnit = lastUpdatedDateTime.withZone(utc).toString("hh:mm:ssa zz");
			} else {
				newUnit = lastUpdatedDateTime.withZone(tz).toString("hh:mm:ssa zz");
			}
		}

		return newUnit;
	}	
}
