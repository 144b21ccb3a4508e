// Stand-in for Google Maps' GoogleMap: keeps the camera, circles and markers and turns taps into points; draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final UiSettings mUiSettings = new UiSettings();
	private OnMapClickListener mOnMapClickListener;
	private LatLng mTarget = new LatLng(0, 0);
	private float mZoom = 2;
	private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
	private final List<CircleOptions> mCircles = new ArrayList<CircleOptions>();
	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();

	GoogleMap() {
	}

	public void setPadding(int left, int top, int right, int bottom) {
		mPaddingLeft = left;
		mPaddingTop = top;
		mPaddingRight = right;
		mPaddingBottom = bottom;
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void clear() {
		mCircles.clear();
		mMarkers.clear();
	}

	public void addCircle(CircleOptions options) {
		mCircles.add(options);
	}

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
	}

	public void moveCamera(CameraUpdate update) {
		if (update.mTarget != null)
			mTarget = update.mTarget;
		if (!Float.isNaN(update.mZoom))
			mZoom = update.mZoom;
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** Moves at once and then reports the animation finished. */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		callback.onFinish();
	}

	/** A tap at (x, y) in a view of the given size: linear scale around the camera target at the padded centre. */
	void onTap(float x, float y, int width, int height) {
		if (mOnMapClickListener == null)
			return;
		double degreesPerPixel = 360 / (256 * Math.pow(2, mZoom));
		float cx = mPaddingLeft + (width - mPaddingLeft - mPaddingRight) / 2f;
		float cy = mPaddingTop + (height - mPaddingTop - mPaddingBottom) / 2f;
		mOnMapClickListener.onMapClick(new LatLng(mTarget.latitude - (y - cy) * degreesPerPixel,
				mTarget.longitude + (x - cx) * degreesPerPixel));
	}
}
