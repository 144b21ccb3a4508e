// Stand-in for Google Maps' MarkerOptions: holds the values; the stand-in map draws nothing.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	private BitmapDescriptor mIcon;
	private LatLng mPosition;

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}
}
