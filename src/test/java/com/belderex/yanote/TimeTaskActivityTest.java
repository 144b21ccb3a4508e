/*
 * Robolectric tests of the time task editor, driven through UiDriver's helpers as a user would.
 * One test fills a new task, shares it and saves it, then checks the stored task and alarm times,
 * the shared JSON and the scheduled alarm. Another checks the empty-title error and the save
 * question asked on back. The third adds a picture from a gallery pick, views it full size and
 * removes it, with screen recreations along the way. seed stores an active "Gym" task a day ahead
 * for the tests that edit a stored record.
 */
package com.belderex.yanote;

import static com.belderex.yanote.UiDriver.answer;
import static com.belderex.yanote.UiDriver.assertShared;
import static com.belderex.yanote.UiDriver.back;
import static com.belderex.yanote.UiDriver.assertTimeAlarmAt;
import static com.belderex.yanote.UiDriver.click;
import static com.belderex.yanote.UiDriver.dateTime;
import static com.belderex.yanote.UiDriver.idle;
import static com.belderex.yanote.UiDriver.open;
import static com.belderex.yanote.UiDriver.pickDateTime;
import static com.belderex.yanote.UiDriver.row;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.belderex.yanote.database.DatabaseAdapter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimeTaskActivityTest {

	/** Title, date and time dialogs, reminder; share writes the task; save stores it and sets its alarm. */
	@Test
	public void newTaskIsSharedSavedAndAlarmed() throws Exception {
		TimeTaskActivity a = open(TimeTaskActivity.class, 0);
		((EditText) a.findViewById(R.id.editObject)).setText("Dentist");
		// Month 4 is May, counted from 0; dateTime below counts the same way, hence "2040-4-17
		// 9:30".
		pickDateTime(a, R.id.btnDate, R.id.btnTime, 2040, 4, 17, 9, 30);
		((Spinner) a.findViewById(R.id.spnRemind)).setSelection(2);
		// Shared before saving; the returned JSON is later checked for the same alarm time that
		// was stored.
		String shared = assertShared(a, "Dentist");
		shadowOf(a).clickMenuItem(R.id.action_save);
		assertTrue(a.isFinishing());

		// The new task is expected to be record 1, the first row of the empty database.
		Cursor c = row(1);
		assertEquals("Dentist", c.getString(c.getColumnIndex("title")));
		long time = c.getLong(c.getColumnIndex("task_time"));
		long alarm = c.getLong(c.getColumnIndex("alarm_time"));
		c.close();
		assertEquals("2040-4-17 9:30", dateTime(time));
		// 15 * 60000 = 900,000 ms before the task time.
		assertEquals(time - 15 * 60000, alarm);
		// The shared text writes a space after the key's colon, so the expected substring includes
		// it.
		assertTrue(shared.contains("\"alarm_time\": " + alarm));
		assertTimeAlarmAt(alarm);
	}

	/** TaskActivity rules: an empty title errors and saves nothing; back asks only with changes, yes saves, no discards. */
	@Test
	public void validationAndUnsavedChanges() {
		TimeTaskActivity a = open(TimeTaskActivity.class, 0);
		shadowOf(a).clickMenuItem(R.id.action_save);
		assertEquals(a.getString(R.string.error_input, a.getString(R.string.hint_task_editor_title)),
				ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		Cursor none = row(1);
		// No row was stored by the failed save.
		assertEquals(0, none.getCount());
		none.close();

		long id = seed();
		a = open(TimeTaskActivity.class, id);
		// Nothing was changed, so back finishes at once and no confirm dialog fragment is created.
		a.onBackPressed();
		idle();
		assertTrue(a.isFinishing());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("confirm_save_dialog"));
		// "No" discards the typed "Swim" and keeps "Gym"; "yes" stores "Run".
		assertEquals("Gym", back(open(TimeTaskActivity.class, id), R.id.editObject, "Swim", DialogInterface.BUTTON_NEGATIVE, "title"));
		assertEquals("Run", back(open(TimeTaskActivity.class, id), R.id.editObject, "Run", DialogInterface.BUTTON_POSITIVE, "title"));
	}

	/** Gallery pick, full view closed by a tap, file saved; removal confirmed deletes it; both screens rotate. */
	@Test
	public void pictureIsAddedViewedAndRemoved() throws Exception {
		long id = seed();
		// Built through a controller rather than open, so the screen can be recreated by rotate.
		ActivityController<TimeTaskActivity> editor = Robolectric.buildActivity(TimeTaskActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TimeTaskActivity.class)
						.putExtra(TaskActivity.EXTRA_RECORD_ID, id)).setup();
		TimeTaskActivity a = editor.get();
		File img = new File(a.getCacheDir(), "pick.png");
		writeImage(img);
		click(a, R.id.ibPicture);
		// Item 0 of the picture dialog is the choice that starts the ACTION_PICK gallery intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
		// After recreation, the remove button must still be visible, so the picked picture
		// survived the saved state.
		a = rotate(editor);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ibPictureRemove).getVisibility());

		click(a, R.id.ibPicture);
		Intent view = shadowOf(a).getNextStartedActivity();
		ActivityController<PictureViewActivity> shown = Robolectric.buildActivity(PictureViewActivity.class, view).setup();
		PictureViewActivity pv = rotate(shown);
		ImageView iv = (ImageView) pv.findViewById(R.id.ivPicture);
		assertNotNull(((BitmapDrawable) iv.getDrawable()).getBitmap());
		iv.performClick();
		assertTrue(pv.isFinishing());
		// Destroying the viewer deletes the temporary full-size file whose name the intent
		// carried.
		shown.destroy();
		assertFalse(new File(view.getStringExtra(PictureViewActivity.EXTRA_BITMAP_FULL_NAME)).exists());

		shadowOf(a).clickMenuItem(R.id.action_save);
		String first = picture(id);
		assertTrue(new File(first).exists());

		a = open(TimeTaskActivity.class, id);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ibPictureRemove).getVisibility());
		removePicture(a);
		shadowOf(a).clickMenuItem(R.id.action_save);
		assertNull(picture(id));
		// Saving after removal clears the stored file name and deletes the file saved earlier.
		assertFalse(new File(first).exists());
	}

	/** Recreates the screen, as a rotation does; its saved state keeps the picture's pixels out. */
	private static <T extends Activity> T rotate(ActivityController<T> c) {
		Bundle state = new Bundle();
		c.saveInstanceState(state);
		Parcel p = Parcel.obtain();
		state.writeToParcel(p, 0);
		// A 400 by 300 ARGB_8888 bitmap holds 400 * 300 * 4 = 480,000 bytes, so state under
		// 100,000 bytes cannot contain the pixels.
		assertTrue(p.dataSize() < 100000);
		p.recycle();
		return c.recreate().get();
	}

	private static void removePicture(TimeTaskActivity a) {
		click(a, R.id.ibPictureRemove);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.GONE, a.findViewById(R.id.ibPictureRemove).getVisibility());
	}


	private static long seed() {
		DatabaseAdapter db = new DatabaseAdapter();
		// 86,400,000 ms, one day ahead; the alarm time is the task time itself.
		long t = System.currentTimeMillis() + 86400000L;
		long id = db.tableTasks_AddNewRecord(1, true, "Gym", t, 0, t, "", 0, 0, 0, false, 0, "", 0, null);
		db.close();
		return id;
	}

	private static String picture(long id) {
		Cursor c = row(id);
		// Null once the picture has been removed and the task saved.
		String p = c.getString(c.getColumnIndex("picture_file_name"));
		c.close();
		return p;
	}

	private static void writeImage(File f) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
