/*
 * Checks that GeoMath can split a position into its parts and rebuild it, and that it formats
 * positions as text. Each round trip splits a value with the getCoord getters and rebuilds it with
 * the matching convert…ToDecimal call. The hemisphere letter passed in is picked from the value's
 * sign, and the result is compared within that format's precision. Each test also pins the exact
 * text that the formatters produce. The last test feeds in values that were first rounded or
 * narrowed to float.
 */
package com.welnetra.axcesspoint.ui.weather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Each format's parts give back the position they were made from, in every hemisphere. */
public class GeoMathTest {
	/**
	 * Latitude and longitude pairs in two opposite quadrants. The third pair sits just north of
	 * the equator and just short of 180° west.
	 */
	private static final double[][] POSITIONS = { { 12.345, 45.678 }, { -12.345, -45.678 }, { 0.001, -179.999 } };

	@Test
	public void degreesAndThousandthsRoundTrip() {
		for (double[] p : POSITIONS) {
			// Latitude takes the thousandths as a number, while longitude takes them from the
			// string getter parsed to an int, so both getters are used.
			double lat = GeoMath.convertLatitudeDegDecimalToDecimal(GeoMath.getCoordDecDeg(p[0]), GeoMath.getCoordDecDec(p[0]), p[0] < 0 ? "S" : "N");
			double lon = GeoMath.convertLongitudeDegDecimalToDecimal(GeoMath.getCoordDecDeg(p[1]),
					Integer.parseInt(GeoMath.getStrCoordDecDec(p[1])), p[1] < 0 ? "W" : "E");
			// The decimal-degree format keeps three decimals and these positions have three, so
			// they must come back exact up to floating-point noise.
			assertEquals(p[0], lat, 1e-9);
			assertEquals(p[1], lon, 1e-9);
		}
		assertEquals("12.345\u00B0 S", GeoMath.convertLatitudeDectoDec(-12.345));
		assertEquals("0.001\u00B0 E", GeoMath.convertLongitudeDectoDec(0.001));
	}

	@Test
	public void degreesMinutesAndThousandthsRoundTrip() {
		for (double[] p : POSITIONS) {
			double lat = GeoMath.convertLatitudeDegMinToDecimal(GeoMath.getCoordDecDeg(p[0]), GeoMath.getCoordDecMin(p[0]),
					GeoMath.getCoordDecMinDec(p[0]), p[0] < 0 ? "S" : "N");
			double lon = GeoMath.convertLongitudeDegMinToDecimal(GeoMath.getCoordDecDeg(p[1]), GeoMath.getCoordDecMin(p[1]),
					Integer.parseInt(GeoMath.getStrCoordDecMinDec(p[1])), p[1] < 0 ? "W" : "E");
			// The tolerance is one step of this format: a thousandth of a minute, or 1/60000 of a
			// degree.
			assertEquals(p[0], lat, 1 / 60000.0);
			assertEquals(p[1], lon, 1 / 60000.0);
		}
		// 12.345° is 12° plus 0.345 × 60 = 20.7 minutes, which splits into 20 whole minutes and
		// 700 thousandths.
		assertEquals(20, GeoMath.getCoordDecMin(-12.345));
		assertEquals(700, GeoMath.getCoordDecMinDec(-12.345));
		assertEquals("12\u00B0 20.700' S", GeoMath.convertLatitudeDectoDegMin(-12.345));
		assertEquals("45\u00B0 40.680' W", GeoMath.convertLongitudeDectoDegMin(-45.678));
	}

	@Test
	public void degreesMinutesAndSecondsRoundTrip() {
		// 12° 20' 42" is 12 + 20/60 + 42/3600 = 12.345 exactly, and the S letter makes it -12.345.
		double lat = GeoMath.convertLatitudeDegMinSecToDecimal(12, 20, 42, "S");
		double lon = GeoMath.convertLongitudeDegMinSecToDecimal(45, 40, 41, "E");
		assertEquals(-12.345, lat, 1e-9);
		assertEquals(20, GeoMath.getCoordDecMin(lat));
		assertEquals(42, GeoMath.getCoordDecSec(lat));
		// 45° 40' 41" is 45.678055…°. The test rounds the longitude to six decimals before it
		// takes the seconds.
		assertEquals(41, GeoMath.getCoordDecSec(Math.round(lon * 1000000) / 1000000.0));
		assertEquals("12\u00B0 20' 42\" S", GeoMath.convertLatitudeDectoDegMinSec(lat));
		assertEquals("45\u00B0 40' 41\" E", GeoMath.convertLongitudeDectoDegMinSec(lon));
	}

	/** The screens store positions rounded to 5 or 6 decimals, the current location as a float. */
	@Test
	public void storedPositionsGiveBackThePartsEntered() {
		// 47° 22.559' is 47.3759833…°, which is kept as 47.37598. Then 0.37598 × 60 = 22.5588 must
		// still show as 22.559.
		double ddm = Math.round(GeoMath.convertLatitudeDegMinToDecimal(47, 22, 559, "N") * 100000) / 100000.0;
		assertEquals("47\u00B0 22.559' N", GeoMath.convertLatitudeDectoDegMin(ddm));
		// Narrowing to float moves the value slightly off 47.376, but the expected text stays
		// 47.376.
		assertEquals("47.376\u00B0 N", GeoMath.convertLatitudeDectoDec((float) 47.376));
		assertEquals("179.999\u00B0 W", GeoMath.convertLongitudeDectoDec((float) -179.999));
		// 10° 44' 59" W is -10.749722…°. It is kept to six decimals, then narrowed to float on the
		// next assertion, and both must still show 59 seconds.
		double dms = Math.round(GeoMath.convertLongitudeDegMinSecToDecimal(10, 44, 59, "W") * 1000000) / 1000000.0;
		assertEquals("10\u00B0 44' 59\" W", GeoMath.convertLongitudeDectoDegMinSec(dms));
		assertEquals("10\u00B0 44' 59\" W", GeoMath.convertLongitudeDectoDegMinSec((float) dms));
	}
}
