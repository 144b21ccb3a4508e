/*
 * Drives the map picker under Robolectric with a fixed Geocoder shadow and a last known fix at
 * (50, 14). The tests tap the map, drag the radius seek bar, type into the address field or tick
 * the favourite box. They then accept and read the result intent, or read the favourite table.
 * start builds the activity and keeps it in the field that tapMap, text and the other helpers
 * read, so each test calls it first; waitFor polls the looper until geocoding results arrive.
 */
package com.belderex.yanote;

import static com.belderex.yanote.UiDriver.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belderex.yanote.database.DatabaseAdapter;
import com.belderex.yanote.utils.MixUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PickOnMapActivityTest.FixedGeocoder.class)
public class PickOnMapActivityTest {

	/**
	 * The text the tests expect for any tapped point: the first known place's two lines joined by
	 * a comma and a space.
	 */
	private static final String ADDRESS = "Main St 1, Prague";

	/** Test input: the activity makes its own Geocoders; each knows two places and finds ADDRESS at any point. */
	@Implements(Geocoder.class)
	public static class FixedGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			// The coordinates are ignored; a search for Prague matches only the first place, so
			// any tap yields ADDRESS.
			return getFromLocationName("Prague", max);
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// max is ignored; each place is kept when its two lines, joined by a comma and a
			// space, contain the name without regard to case. Example: Main matches both places
			// and gives two suggestions, while Brno matches only the second.
			List<Address> found = new ArrayList<>();
			for (String[] p : new String[][] {{"Main St 1", "Prague", "50.1", "14.2"}, {"Main Sq 2", "Brno", "49.2", "16.6"}}) {
				if ((p[0] + ", " + p[1]).toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US))) {
					Address a = new Address(Locale.US);
					a.setAddressLine(0, p[0]);
					a.setAddressLine(1, p[1]);
					a.setLatitude(Double.parseDouble(p[2]));
					a.setLongitude(Double.parseDouble(p[3]));
					found.add(a);
				}
			}
			return found;
		}
	}

	private PickOnMapActivity activity;

	/** The last known fix (50, 14) centres the map. */
	@Before
	public void lastKnownLocation() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The fix is simulated on an enabled GPS provider.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(50);
		l.setLongitude(14);
		shadowOf(lm).simulateLocation(l);
	}

	/** A tap sets the point and geocodes its address, the seek bar sets the radius, accept returns all three. */
	@Test
	public void tapAndRadiusAreAccepted() throws Exception {
		start(null);
		// The tap lands in the middle of the map, which the fix at (50, 14) centred, so the point
		// is checked to within 0.01 degrees.
		tapMap();
		SeekBar bar = (SeekBar) activity.findViewById(R.id.sbRadius);
		drag(bar);
		// The radius is derived from the bar's progress with the same MixUtils call whose
		// formatted result the label must show.
		double radius = MixUtils.getExpFromPoints(bar.getProgress());
		assertTrue(bar.getProgress() > 0);
		// The distance label shows the radius cut to an int.
		assertEquals(MixUtils.formatDist((int) radius), text(R.id.view2));

		shadowOf(activity).clickMenuItem(R.id.action_accept);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent data = shadowOf(activity).getResultIntent();
		assertEquals(ADDRESS, data.getStringExtra(PickOnMapActivity.EXTRA_ADDRESS));
		LatLng point = data.getParcelableExtra(PickOnMapActivity.EXTRA_LOCATION);
		assertEquals(50, point.latitude, 0.01);
		assertEquals(14, point.longitude, 0.01);
		// The returned radius must equal the derived one exactly.
		assertEquals(radius, data.getDoubleExtra(PickOnMapActivity.EXTRA_RADIUS, 0), 0);
		assertTrue(activity.isFinishing());
	}

	/** Accept needs a point; typing drops the tapped one; the second geocoder match picked from the list sets it. */
	@Test
	public void typedAddressReplacesPoint() throws Exception {
		start(null);
		tapMap();
		AutoCompleteTextView edit = (AutoCompleteTextView) activity.findViewById(R.id.editAddress);
		// Typing drops the tapped point, so accept shows the missing-point error and does not
		// finish.
		edit.setText("Main");
		shadowOf(activity).clickMenuItem(R.id.action_accept);
		assertEquals(activity.getString(R.string.error_point_not_exist), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// Main is in both place names, so the suggestions reach two.
		waitFor(() -> edit.getAdapter().getCount() == 2);
		// Robolectric reports the window as not visible, so the list is opened by hand
		edit.showDropDown();
		idle();
		ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		// Position 1 is Main Sq 2, Brno, so its coordinates 49.2 and 16.6 become the point.
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		assertEquals("Main Sq 2, Brno", edit.getText().toString());
		shadowOf(activity).clickMenuItem(R.id.action_accept);
		Intent data = shadowOf(activity).getResultIntent();
		assertEquals("Main Sq 2, Brno", data.getStringExtra(PickOnMapActivity.EXTRA_ADDRESS));
		LatLng point = data.getParcelableExtra(PickOnMapActivity.EXTRA_LOCATION);
		assertEquals(49.2, point.latitude, 1e-9);
		assertEquals(16.6, point.longitude, 1e-9);
	}

	/** The favourite checkbox asks for a name and stores a favourite; cancel unchecks; a new radius re-enables it. */
	@Test
	public void favouriteIsStoredUnderName() throws Exception {
		start(null);
		tapMap();
		CheckBox favourite = (CheckBox) activity.findViewById(R.id.cbFavorite);
		// Ticking asks for a name; cancelling leaves the box unchecked.
		favourite.performClick();
		AlertDialog dialog = nameDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(favourite.isChecked());

		favourite.performClick();
		dialog = nameDialog();
		((EditText) shadowOf(dialog).getView()).setText("Home");
		// Saving under Home stores one favourite with ADDRESS and the tapped point, and disables
		// the box.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(favourite.isEnabled());
		DatabaseAdapter db = new DatabaseAdapter();
		Cursor c = db.tableFavoriteAddresses_FetchAllRecords(null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Home", c.getString(c.getColumnIndex("title")));
		assertEquals(ADDRESS, c.getString(c.getColumnIndex("address")));
		assertEquals(50, c.getDouble(c.getColumnIndex("latitude")), 0.01);
		// The bar was never moved, so the stored radius is the value for progress 0.
		assertEquals(MixUtils.getExpFromPoints(0), c.getDouble(c.getColumnIndex("radius")), 1e-9);
		c.close();
		db.close();

		// A new radius enables the box again, and it stays unchecked.
		drag((SeekBar) activity.findViewById(R.id.sbRadius));
		assertTrue(favourite.isEnabled());
		assertFalse(favourite.isChecked());
	}

	/** Opened from the location editor with its point, it keeps address, point and radius, also across recreation. */
	@Test
	public void givenPointSurvivesRecreation() {
		LatLng given = new LatLng(49.5, 15.5);
		// The extras the picker gets here: address, point and a radius of 333.
		ActivityController<PickOnMapActivity> controller = start(new Intent(RuntimeEnvironment.getApplication(),
				PickOnMapActivity.class).putExtra(PickOnMapActivity.EXTRA_ADDRESS, "Old Town")
				.putExtra(PickOnMapActivity.EXTRA_LOCATION, given)
				.putExtra(PickOnMapActivity.EXTRA_RADIUS, 333.0));
		assertEquals("Old Town", text(R.id.editAddress));
		// recreate runs the activity through destroy and create, so the given values must survive
		// that.
		activity = controller.recreate().get();
		idle();

		shadowOf(activity).clickMenuItem(R.id.action_accept);
		Intent data = shadowOf(activity).getResultIntent();
		assertEquals("Old Town", data.getStringExtra(PickOnMapActivity.EXTRA_ADDRESS));
		LatLng point = data.getParcelableExtra(PickOnMapActivity.EXTRA_LOCATION);
		assertEquals(49.5, point.latitude, 0);
		// The point must match exactly, while the radius below gets 4 % slack: 333 × 0.04 = 13.32.
		assertEquals(15.5, point.longitude, 0);
		// the restored seek bar may round it to its own step (7 %)
		assertEquals(333.0, data.getDoubleExtra(PickOnMapActivity.EXTRA_RADIUS, 0), 333 * 0.04);
	}

	/**
	 * A null intent starts the picker with no given point; idle lets posted setup run.
	 */
	private ActivityController<PickOnMapActivity> start(Intent intent) {
		ActivityController<PickOnMapActivity> controller =
				Robolectric.buildActivity(PickOnMapActivity.class, intent).setup();
		activity = controller.get();
		idle();
		return controller;
	}

	/** A tap in the middle of the map, then the reverse-geocoded address. */
	private void tapMap() throws Exception {
		View map = activity.getFragmentManager().findFragmentById(R.id.map).getView();
		// Only an ACTION_UP at the middle of the map view is sent.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				map.getWidth() / 2f, map.getHeight() / 2f, 0));
		// Waits for reverse geocoding to fill the address field with ADDRESS.
		waitFor(() -> ADDRESS.equals(text(R.id.editAddress)));
	}

	private static void drag(SeekBar bar) {
		float y = bar.getHeight() / 2f;
		// Down at the middle, then up 5 px to the right, so the progress moves off 0.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f + 5, y, 0));
		idle();
	}

	private AlertDialog nameDialog() {
		idle();
		// idle lets the name dialog show before the latest AlertDialog is fetched.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Five seconds in nanoseconds; the final check repeats the condition, so success on the
		// last poll still passes.
		long end = System.nanoTime() + 5_000_000_000L;
		while (!done.getAsBoolean() && System.nanoTime() < end) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
