/*
 * Drives the location task editor under Robolectric and checks what reaches the tasks table. The
 * first test fills the title and takes the address from a map result, then checks the button text,
 * the share text and the saved row. The second checks the input errors, fills the address from a
 * favourite, and checks the unsaved-changes prompt on back for a stored task. Both read the stored
 * row back through row.
 */
package com.belderex.yanote;

import static com.belderex.yanote.UiDriver.assertShared;
import static com.belderex.yanote.UiDriver.back;
import static com.belderex.yanote.UiDriver.click;
import static com.belderex.yanote.UiDriver.idle;
import static com.belderex.yanote.UiDriver.open;
import static com.belderex.yanote.UiDriver.row;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationTaskActivityTest {

	/** Title and the address picked on the map; share; save stores the task with its place. */
	@Test
	public void newTaskGetsMapAddressAndIsSaved() throws Exception {
		// Opened with 0 for a fresh task; the second test later reopens the saved task by its id.
		LocationTaskActivity a = open(LocationTaskActivity.class, 0);
		((EditText) a.findViewById(R.id.editObject)).setText("Bread");
		click(a, R.id.btnAddress);
		// Pressing the address button must have started the map picker; its result is then fed
		// back as if a point had been picked there.
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(PickOnMapActivity.class.getName(), map.getComponent().getClassName());
		shadowOf(a).receiveResult(map, Activity.RESULT_OK, new Intent()
				.putExtra(PickOnMapActivity.EXTRA_ADDRESS, "Main Square 1")
				.putExtra(PickOnMapActivity.EXTRA_LOCATION, new LatLng(49.25, 16.5))
				.putExtra(PickOnMapActivity.EXTRA_RADIUS, 250.0));
		// Only the start of the button text is compared, so any text the button adds after the
		// address does not fail the test.
		assertTrue(((Button) a.findViewById(R.id.btnAddress)).getText().toString().startsWith("Main Square 1"));
		assertShared(a, "Main Square 1");
		shadowOf(a).clickMenuItem(R.id.action_save);
		assertTrue(a.isFinishing());

		Cursor c = row(1);
		// Worked value: task_type 2, title Bread, the picked address, then the doubles 49.25, 16.5
		// and 250.0 as Java prints them, joined by single spaces.
		assertEquals("2 Bread Main Square 1 49.25 16.5 250.0", c.getInt(c.getColumnIndex("task_type")) + " "
				+ c.getString(c.getColumnIndex("title")) + " " + c.getString(c.getColumnIndex("address")) + " "
				+ c.getDouble(c.getColumnIndex("latitude")) + " " + c.getDouble(c.getColumnIndex("longitude")) + " "
				+ c.getDouble(c.getColumnIndex("radius")));
		c.close();
	}

	/** TaskActivity rules: empty title or address errors and saves nothing (a favourite's address then saves); back asks only with changes, yes saves, no discards. */
	@Test
	public void validationAndUnsavedChanges() {
		LocationTaskActivity a = open(LocationTaskActivity.class, 0);
		// In an empty editor the title is checked first, so the toast names the title field.
		shadowOf(a).clickMenuItem(R.id.action_save);
		assertEquals(a.getString(R.string.error_input, a.getString(R.string.hint_task_editor_title)),
				ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.editObject)).setText("Bread");
		shadowOf(a).clickMenuItem(R.id.action_save);
		assertEquals(a.getString(R.string.error_input, a.getString(R.string.hint_task_editor_address)),
				ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// A count of 0 shows that neither failed save stored a row.
		Cursor none = row(1);
		assertEquals(0, none.getCount());
		none.close();

		click(a, R.id.ibFavoriteAddress);
		Intent favourites = shadowOf(a).getNextStartedActivity();
		assertEquals(FavoriteAddressActivity.class.getName(), favourites.getComponent().getClassName());
		shadowOf(a).receiveResult(favourites, Activity.RESULT_OK, new Intent()
				.putExtra(FavoriteAddressActivity.EXTRA_ADDRESS, "Home")
				.putExtra(FavoriteAddressActivity.EXTRA_LOCATION, new LatLng(50.5, 14.25))
				.putExtra(FavoriteAddressActivity.EXTRA_RADIUS, 100.0));
		shadowOf(a).clickMenuItem(R.id.action_save);
		assertTrue(a.isFinishing());
		// Id 1, since this is the first task the test stores.
		long id = 1;
		Cursor c = row(id);
		assertEquals("Home", c.getString(c.getColumnIndex("address")));
		c.close();

		a = open(LocationTaskActivity.class, id);
		// Reopened without edits, back finishes at once and shows no confirm dialog.
		a.onBackPressed();
		idle();
		assertTrue(a.isFinishing());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("confirm_save_dialog"));
		// After the title is edited to Milk, back asks: the negative button keeps the stored
		// Bread, and the positive one saves Milk.
		assertEquals("Bread", back(open(LocationTaskActivity.class, id), R.id.editObject, "Milk", DialogInterface.BUTTON_NEGATIVE, "title"));
		assertEquals("Milk", back(open(LocationTaskActivity.class, id), R.id.editObject, "Milk", DialogInterface.BUTTON_POSITIVE, "title"));
	}

}
