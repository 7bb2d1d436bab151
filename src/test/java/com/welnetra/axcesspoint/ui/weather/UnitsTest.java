/*
 * Checks how Units.convert turns a raw value and its unit tag into display text, with the target
 * unit read from shared preferences. The helper writes one preference and converts in the same
 * call. That choice then stays in force for later lines of the same test. Assertions made without
 * the helper run under whatever was set before, or under the defaults at the start.
 */
package com.welnetra.axcesspoint.ui.weather;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Units.convert follows the unit preferences. */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private String convert(String key, String choice, String unit, double value) {
		// commit writes synchronously, so the value is in place before convert reads it.
		preferences.edit().putString(key, choice).commit();
		return Units.convert(unit, value);
	}

	@Test
	public void eachFamilyFollowsItsPreference() {
		// 101325 Pa is 1013.25 hPa, which shows as 1013 mb while no pressure unit is chosen. In
		// inches of mercury it is 29.92.
		assertEquals("1013 mb", Units.convert("Pa", 101325));
		assertEquals("1013 hPa", convert("unit_pressure", "hectopascal", "Pa", 101325));
		assertEquals("29.92 inHg", convert("unit_pressure", "inch of mercury", "Pa", 101325));
		// 10 m/s is 19.4 knots, 22.4 mph and 36 km/h. The number is padded to three characters
		// before the unit.
		assertEquals(" 19 kts", Units.convert("M/S", 10));
		assertEquals(" 22 mph", convert("unit_windspeed", "miles per hour", "M/S", 10));
		assertEquals(" 36 km/h", convert("unit_windspeed", "kilometers per hour", "M/S", 10));
		assertEquals(" 10 m/s", convert("unit_windspeed", "meters per second", "M/S", 10));
		// 10 m/s falls in Beaufort force 5. 60 m/s is far above hurricane force and gives 12, the
		// top of the scale.
		assertEquals("  5 Bft", convert("unit_windspeed", "Beaufort", "M/S", 10));
		assertEquals(" 12 Bft", convert("unit_windspeed", "Beaufort", "M/S", 60));
		// 300 K is 80.33 °F, or 26.85 °C.
		assertEquals(" 80 \u00B0F", Units.convert("K", 300));
		assertEquals(" 27 \u00B0C", convert("unit_temperature", "Celsius", "K", 300));
		assertEquals("100 m", Units.convert("M", 100));
		assertEquals("328 ft", convert("unit_height", "feet", "M", 100));
		// A height unit name that is not recognised gives an empty string.
		assertEquals("", convert("unit_height", "furlong", "M", 100));
		assertEquals("Yes", Units.convert("Y/N", 1));
		assertEquals("No", Units.convert("Y/N", 0));
		// The direction is padded and marked T, and a percentage is rounded (42.4 gives 42). An
		// unknown unit tag gives the number as it is.
		assertEquals(" 90\u00B0T", Units.convert("Deg", 90));
		assertEquals(" 42%", Units.convert("%_chance", 42.4));
		assertEquals("1.5", Units.convert("unknown", 1.5));
	}

	@Test
	public void datetimeIsShownInUtcOrLocalTime() {
		preferences.edit().putBoolean("use_gmt", true).commit();
		// With use_gmt set, 15:04:05 UTC shows on a 12-hour clock as 03:04:05PM, whatever the
		// machine's time zone.
		assertEquals("03:04:05PM UTC", Units.convert("datetime", "2026-01-02T15:04:05Z"));
		assertEquals("plain", Units.convert("text", "plain"));
	}
}
