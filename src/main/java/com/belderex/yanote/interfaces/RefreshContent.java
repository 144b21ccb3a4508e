/*
 * Callback contract for components that reload their content for a given location.
 */
package com.belderex.yanote.interfaces;

import android.location.Location;

public interface RefreshContent {
	public void onRefreshContent(Location location);
}
