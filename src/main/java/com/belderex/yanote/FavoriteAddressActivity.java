/*
 * Hosts the favorite address list and returns the chosen address to the caller. When an entry is
 * selected, the full address, LatLng and radius go back as result extras under the EXTRA_ keys,
 * and the activity finishes. The up arrow finishes without setting a result.
 */
package com.belderex.yanote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.google.android.gms.maps.model.LatLng;

public class FavoriteAddressActivity extends FragmentActivity implements
		FavoriteAddressListFragment.OnAddressLineSelectedListener {
	public static final String EXTRA_ADDRESS = "extra_address";
	public static final String EXTRA_LOCATION = "extra_location";
	public static final String EXTRA_RADIUS = "extra_radius";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_address);

		// After recreation the fragment manager restores the list itself, so adding it again would
		// duplicate it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new FavoriteAddressListFragment())
					.commit();
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home: // home up arrow
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onAddressSelected(String addrFull, LatLng loc, double radius) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_ADDRESS, addrFull);
		intent.putExtra(EXTRA_LOCATION, loc);
		intent.putExtra(EXTRA_RADIUS, radius);
		// The caller reads the three EXTRA_ keys from this result.
		setResult(RESULT_OK, intent);
		finish();
	}

}
