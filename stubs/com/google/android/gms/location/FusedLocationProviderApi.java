// Stand-in for Google Play services' FusedLocationProviderApi: hands on to every enabled LocationManager provider.
package com.google.android.gms.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

	private final Map<LocationListener, android.location.LocationListener> mListeners =
			new HashMap<LocationListener, android.location.LocationListener>();

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
			final LocationListener listener) {
		removeLocationUpdates(client, listener);
		android.location.LocationListener l = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		mListeners.put(listener, l);
		// Unlike Play services' single fused stream, updates come from each platform provider
		// enabled at this call, except passive. They arrive every mInterval ms, and priority and
		// fastest interval are ignored.
		LocationManager lm = getLocationManager(client);
		// The passive provider only repeats the other providers' fixes.
		for (String provider : lm.getProviders(true))
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
				lm.requestLocationUpdates(provider, request.mInterval, 0, l, Looper.getMainLooper());
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener l = mListeners.remove(listener);
		if (l != null)
			getLocationManager(client).removeUpdates(l);
	}

	private LocationManager getLocationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
