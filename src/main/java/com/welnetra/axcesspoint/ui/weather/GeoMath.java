package com.welnetra.axcesspoint.ui.weather;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.Locale;

/**
 * Conversions between signed decimal degrees and the parts the location screens edit: whole
 * degrees with thousandths of a degree, degrees with minutes and thousandths of a minute, and
 * degrees, minutes and seconds. Parts are taken from the absolute value plus half of the finest
 * step shown (a thousandth of a minute), truncated, so a value made from parts gives the same parts
 * back, also once stored rounded or as a float; the hemisphere (N, S, E, W) carries the sign.
 */
public class GeoMath {
	/**
	 * Half a thousandth of a minute, in degrees: 1 / 60000 / 2 = 1 / 120000.
	 */
	private static final double HALF_STEP = 1 / 120000.0;

	private static long parts(double coord, double perDegree) {
		// The sign is dropped here. For 12.345 with perDegree 60000 this gives floor(740700.5) =
		// 740700, and -12.345 gives the same.
		return (long) Math.floor((Math.abs(coord) + HALF_STEP) * perDegree);
	}

	public static int getCoordDecDeg(double coord) {
		return (int) parts(coord, 1);
	}

	/** Thousandths of a degree, 0 to 999. */
	public static int getCoordDecDec(double coord) {
		// The half step can carry into the whole degree: 0.9999995 gives 1 degree and 000, not 0
		// and 1000.
		return (int) (parts(coord, 1000) % 1000);
	}

	public static String getStrCoordDecDec(double coord) {
		return String.format(Locale.US, "%03d", getCoordDecDec(coord));
	}

	public static int getCoordDecMin(double coord) {
		// For 12.345: floor(740.7005) = 740, and 740 % 60 = 20 minutes.
		return (int) (parts(coord, 60) % 60);
	}

	/** Thousandths of a minute, 0 to 999. */
	public static int getCoordDecMinDec(double coord) {
		// % 1000 keeps only the thousandths of the minute. For 12.345: 740700 % 1000 = 700.
		return (int) (parts(coord, 60000) % 1000);
	}

	public static String getStrCoordDecMinDec(double coord) {
		return String.format(Locale.US, "%03d", getCoordDecMinDec(coord));
	}

	public static int getCoordDecSec(double coord) {
		// Seconds are truncated after the half step. For 12.345: floor(44442.03) = 44442, and
		// 44442 % 60 = 42.
		return (int) (parts(coord, 3600) % 60);
	}

	private static double sign(String hemisphere, String negative) {
		// Only the given negative letter flips the sign, ignoring case and surrounding spaces.
		// Null or any other text counts as positive.
		return hemisphere != null && hemisphere.trim().equalsIgnoreCase(negative) ? -1 : 1;
	}

	public static double convertLatitudeDegDecimalToDecimal(int deg, int dec, String NS) {
		// For example, 12, 345 and "S" give -12.345.
		return sign(NS, "S") * (deg + dec / 1000.0);
	}

	public static double convertLongitudeDegDecimalToDecimal(int deg, int dec, String EW) {
		return sign(EW, "W") * (deg + dec / 1000.0);
	}

	public static double convertLatitudeDegMinToDecimal(int deg, int min, int minDec, String NS) {
		// For example, 12, 20, 700 and "N" give 12 + 20.7 / 60 = 12.345.
		return sign(NS, "S") * (deg + (min + minDec / 1000.0) / 60.0);
	}

	public static double convertLongitudeDegMinToDecimal(int deg, int min, int minDec, String EW) {
		return sign(EW, "W") * (deg + (min + minDec / 1000.0) / 60.0);
	}

	public static double convertLatitudeDegMinSecToDecimal(int deg, int min, int sec, String NS) {
		return sign(NS, "S") * (deg + min / 60.0 + sec / 3600.0);
	}

	public static double convertLongitudeDegMinSecToDecimal(int deg, int min, int sec, String EW) {
		return sign(EW, "W") * (deg + min / 60.0 + sec / 3600.0);
	}

	private static String hemisphere(double coord, String positive, String negative) {
		// Zero counts as the positive hemisphere, and so does -0.0, since -0.0 < 0 is false.
		return coord < 0 ? negative : positive;
	}

	/** For example 12.345\u00B0 N. */
	public static String convertLatitudeDectoDec(double lat) {
		return getCoordDecDeg(lat) + "." + getStrCoordDecDec(lat) + "\u00B0 " + hemisphere(lat, "N", "S");
	}

	public static String convertLongitudeDectoDec(double lon) {
		return getCoordDecDeg(lon) + "." + getStrCoordDecDec(lon) + "\u00B0 " + hemisphere(lon, "E", "W");
	}

	/** For example 12\u00B0 20.700' N. */
	public static String convertLatitudeDectoDegMin(double lat) {
		return getCoordDecDeg(lat) + "\u00B0 " + getCoordDecMin(lat) + "." + getStrCoordDecMinDec(lat) + "' " + hemisphere(lat, "N", "S");
	}

	public static String convertLongitudeDectoDegMin(double lon) {
		return getCoordDecDeg(lon) + "\u00B0 " + getCoordDecMin(lon) + "." + getStrCoordDecMinDec(lon) + "' " + hemisphere(lon, "E", "W");
	}

	/** For example 12\u00B0 20' 42" N. */
	public static String convertLatitudeDectoDegMinSec(double lat) {
		return getCoordDecDeg(lat) + "\u00B0 " + getCoordDecMin(lat) + "' " + getCoordDecSec(lat) + "\" " + hemisphere(lat, "N", "S");
	}

	public static String convertLongitudeDectoDegMinSec(double lon) {
		return getCoordDecDeg(lon) + "\u00B0 " + getCoordDecMin(lon) + "' " + getCoordDecSec(lon) + "\" " + hemisphere(lon, "E", "W");
	}

	/** Accepts an edit only when the whole field stays a number from min to max. */
	public static class InputFilterMinMax implements InputFilter {
		private final int min;
		private final int max;

		public InputFilterMinMax(String min, String max) {
			// Both bounds must be integer text, or NumberFormatException is thrown here.
			this.min = Integer.parseInt(min);
			this.max = Integer.parseInt(max);
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// This builds the text the field would hold after the edit. Returning null keeps the
			// edit and "" rejects it.
			String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
					+ dest.subSequence(dend, dest.length());
			// An emptied field is accepted so the user can clear it. Partial values are tested
			// too, so with a min of 10 no first digit can be typed.
			if (result.length() == 0)
				return null;
			try {
				int value = Integer.parseInt(result);
				if (value >= min && value <= max)
					return null;
			} catch (NumberFormatException e) {
				// not a number
			}
			return "";
		}
	}
}
