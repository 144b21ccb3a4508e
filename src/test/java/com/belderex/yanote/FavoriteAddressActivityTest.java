/*
 * Robolectric tests of the favourite address list. Two rows are stored before the activity starts,
 * and every check goes through waitForTitles because the list is filled by a background loader.
 * The tests drive the search view, a row click that returns a result, and the action mode's rename
 * and remove items, called directly on the fragment.
 */
package com.belderex.yanote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.belderex.yanote.database.DatabaseAdapter;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoriteAddressActivityTest {

	private FavoriteAddressActivity activity;
	private FavoriteAddressListFragment fragment;
	private ListView list;

	/** Two favourites; the list shows the newest first. */
	@Before
	public void start() throws Exception {
		DatabaseAdapter db = new DatabaseAdapter();
		// Work is added second, so it is the top row when the newest comes first.
		db.tableFavoriteAddresses_AddNewRecord("Home", "Main St 1", 50.1, 14.2, 300);
		db.tableFavoriteAddresses_AddNewRecord("Work", "Office Rd 9", 49.5, 15.5, 1200);
		db.close();
		activity = Robolectric.buildActivity(FavoriteAddressActivity.class).setup().get();
		fragment = (FavoriteAddressListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		list = fragment.getListView();
		waitForTitles("Work", "Home");
	}

	/** The search filters the list; a click returns the address, location and radius. */
	@Test
	public void searchAndPickReturnsAddress() throws Exception {
		SearchView search = (SearchView) shadowOf(activity).getOptionsMenu()
				.findItem(R.id.action_search).getActionView();
		// "main" matches only Home, through its address "Main St 1", despite the different case.
		search.setQuery("main", false);
		waitForTitles("Home");

		// Position 0 of the filtered list is Home.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent data = shadowOf(activity).getResultIntent();
		assertEquals("Main St 1", data.getStringExtra(FavoriteAddressActivity.EXTRA_ADDRESS));
		LatLng point = data.getParcelableExtra(FavoriteAddressActivity.EXTRA_LOCATION);
		assertEquals(50.1, point.latitude, 0);
		assertEquals(14.2, point.longitude, 0);
		// The radius comes back as the stored 300, in a double extra.
		assertEquals(300, data.getDoubleExtra(FavoriteAddressActivity.EXTRA_RADIUS, 0), 0);
		assertTrue(activity.isFinishing());
	}

	/** In action mode only the last checked row counts; rename asks for a name, remove deletes that row. */
	@Test
	public void renameAndRemoveLastChecked() throws Exception {
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		// After rows 0 and 1 are checked the count is 1, so the check now rests on Home, the older
		// row.
		assertEquals(1, list.getCheckedItemCount());
		// Action items are called directly, with a null mode and a fake menu item.
		fragment.onActionItemClicked(null, new RoboMenuItem(R.id.action_edit));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's own view is the name field, filled with the checked row's title.
		EditText name = (EditText) shadowOf(dialog).getView();
		assertEquals("Home", name.getText().toString());
		name.setText("Gym");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForTitles("Work", "Gym");

		// Home, now named Gym, is still the checked row, so remove deletes it.
		fragment.onActionItemClicked(null, new RoboMenuItem(R.id.action_remove));
		waitForTitles("Work");
	}

	/** Waits for the background loader until the list shows these titles. */
	private void waitForTitles(String... titles) throws Exception {
		// Waits at most five seconds. After that the final assertEquals reports what the list was
		// showing.
		long end = System.nanoTime() + 5_000_000_000L;
		String want = String.join(",", titles), shown;
		do {
			// Sleeping lets the loader thread run, and idling the main looper delivers its result
			// to the list.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			StringBuilder sb = new StringBuilder();
			// Reads only the rows that are laid out as child views of the list.
			for (int i = 0; i < list.getChildCount(); i++)
				sb.append(i > 0 ? "," : "").append(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText());
			shown = sb.toString();
		} while (!want.equals(shown) && System.nanoTime() < end);
		assertEquals(want, shown);
	}
}
