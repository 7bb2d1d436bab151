/*
 * Takes one snapshot in the constructor: the GPS provider's last known location if it has one,
 * otherwise the network provider's. Nothing updates it afterwards.
 */
package com.welnetra.axcesspoint.ui.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The phone's last known position, from GPS or else the network provider.
 */
public class GPSTracker {
	private Location location = null;

	public GPSTracker(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				// The null check keeps a GPS fix from being replaced by the network one.
				if (location == null && lm.isProviderEnabled(provider))
					location = lm.getLastKnownLocation(provider);
			}
		} catch (SecurityException e) {
			// Without location permission there is no fix, and the getters return 0.
			location = null;
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0 : location.getLongitude();
	}
}
