// Stand-in for Google Maps' CircleOptions: holds the values; the stand-in map draws nothing.
package com.google.android.gms.maps.model;

public class CircleOptions {
	private LatLng mCenter;
	private double mRadius;
	private int mStrokeColor;
	private float mStrokeWidth;

	public CircleOptions center(LatLng center) {
		mCenter = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		mRadius = radius;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		mStrokeColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		mStrokeWidth = width;
		return this;
	}
}
