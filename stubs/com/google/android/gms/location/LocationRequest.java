// Stand-in for Google Play services' LocationRequest: only the interval is used by the stand-in provider.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	long mInterval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/** The stand-in provider takes every enabled provider, whatever the priority. */
	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}
}
