// Stand-in for Google Maps' MapFragment: a plain grey view whose taps become map clicks.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();

	public GoogleMap getMap() {
		// Never null here, even before the view exists, whereas Google Maps' getMap can return
		// null then.
		return mMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new FrameLayout(getActivity());
		view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					mMap.onTap(event.getX(), event.getY(), v.getWidth(), v.getHeight());
				return true;
			}
		});
		return view;
	}
}
