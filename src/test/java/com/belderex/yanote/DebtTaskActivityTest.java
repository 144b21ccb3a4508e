/*
 * Robolectric tests of the debt task editor, driven through UiDriver helpers. They open the editor
 * for a new or stored record, fill its fields, pick a contact from a fake provider and save
 * through the menu, then read the stored row back. Touches on the subject field come from touch,
 * which hits either the icon at the field's end or its text, so that clicks on the icon can be
 * checked.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.belderex.yanote.database.DatabaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebtTaskActivityTest {

	/** "take" switches the hints; object and subject typed, end date/time, reminder; share; save stores it and sets its alarm. */
	@Test
	public void newDebtIsSharedSavedAndAlarmed() throws Exception {
		// Id 0 opens the editor for a new record.
		DebtTaskActivity a = open(DebtTaskActivity.class, 0);
		EditText subject = (EditText) a.findViewById(R.id.editSubject);
		String[] hints = a.getResources().getStringArray(R.array.arr_task_editor_debt_subject_hint);
		assertEquals(hints[0], subject.getHint());
		// Choosing the other direction switches the subject hint from the first entry of the hint
		// array to the second.
		click(a, R.id.radioFrom);
		assertEquals(hints[1], subject.getHint());
		((EditText) a.findViewById(R.id.editObject)).setText("Book");
		subject.setText("Petr");
		// The picker's month 0 is January, so this is 2 January 2040 at 18:00. dateTime prints the
		// same zero-based month and unpadded fields, giving "2040-0-2 18:0".
		pickDateTime(a, R.id.btnDateEnd, R.id.btnTimeEnd, 2040, 0, 2, 18, 0);
		((Spinner) a.findViewById(R.id.spnRemind)).setSelection(3);
		// The returned shared text is checked further down for the stored alarm time.
		String shared = assertShared(a, "Petr");
		shadowOf(a).clickMenuItem(R.id.action_save);
		assertTrue(a.isFinishing());

		// The first saved record has id 1. The expected row has task type 3, the typed title and
		// subject, and is_my_debt 1.
		Cursor c = row(1);
		assertEquals("3 Book Petr 1", c.getInt(c.getColumnIndex("task_type")) + " " + c.getString(c.getColumnIndex("title"))
				+ " " + c.getString(c.getColumnIndex("subject_name")) + " " + c.getInt(c.getColumnIndex("is_my_debt")));
		long time = c.getLong(c.getColumnIndex("task_time"));
		long alarm = c.getLong(c.getColumnIndex("alarm_time"));
		c.close();
		assertEquals("2040-0-2 18:0", dateTime(time));
		// Reminder choice 3 puts the alarm one hour (3600000 ms) before the end time.
		assertEquals(time - 3600000, alarm);
		assertTrue(shared.contains("\"alarm_time\": " + alarm));
		assertTimeAlarmAt(alarm);
	}

	/** A contact picked fills the subject and its info icon opens it; typing unlinks it. */
	@Test
	public void contactIsPickedOpenedAndUnlinkedByTyping() {
		// Registers the fake provider under the contacts authority, so the picked uri resolves to
		// Anna.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		DebtTaskActivity a = open(DebtTaskActivity.class, 0);
		click(a, R.id.ibContacts);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
		// Returning contact 7 as the pick result fills the subject from the provider's display
		// name.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		EditText subject = (EditText) a.findViewById(R.id.editSubject);
		assertEquals("Anna", subject.getText().toString());
		// With a linked contact the field shows an end icon, and tapping it starts an activity for
		// the contact's uri.
		tapEnd(subject);
		assertEquals(contact, shadowOf(a).getNextStartedActivity().getData());
		// A press slid off the icon clicks nothing, nor does a later up on it.
		touch(subject, MotionEvent.ACTION_DOWN, true);
		touch(subject, MotionEvent.ACTION_UP, false);
		touch(subject, MotionEvent.ACTION_DOWN, false);
		touch(subject, MotionEvent.ACTION_UP, true);
		// getNextStartedActivity takes intents off the queue, so null means neither touch sequence
		// started anything.
		assertNull(shadowOf(a).getNextStartedActivity());

		// Editing the text drops the contact link and its end icon, so a tap there does nothing.
		subject.setText("Ann");
		assertNull(subject.getCompoundDrawables()[2]);
		tapEnd(subject);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** TaskActivity rules: empty object or subject errors and saves nothing; back asks only with changes, yes saves, no discards. */
	@Test
	public void validationAndUnsavedChanges() {
		DebtTaskActivity a = open(DebtTaskActivity.class, 0);
		// Saving with every field empty shows the object error, so the object is checked before
		// the subject.
		shadowOf(a).clickMenuItem(R.id.action_save);
		assertEquals(a.getString(R.string.error_input, a.getString(R.string.hint_task_editor_debt_object)),
				ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.editObject)).setText("Book");
		shadowOf(a).clickMenuItem(R.id.action_save);
		assertEquals(a.getString(R.string.error_input,
				a.getResources().getStringArray(R.array.arr_task_editor_debt_subject_hint)[0]),
				ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// The editor stays open, and there is no row with id 1.
		Cursor none = row(1);
		assertEquals(0, none.getCount());
		none.close();
		// The new record's start and end are filled in, so it saves as typed.
		((EditText) a.findViewById(R.id.editSubject)).setText("Petr");
		shadowOf(a).clickMenuItem(R.id.action_save);
		assertTrue(a.isFinishing());

		DatabaseAdapter db = new DatabaseAdapter();
		// A time one day ahead keeps the stored task in the future.
		long t = System.currentTimeMillis() + 86400000L;
		// Stores a debt task (type 3, as in the saved row above) directly, so the editor can
		// reopen it by id.
		long id = db.tableTasks_AddNewRecord(3, true, "Book", t, 0, t, "", 0, 0, 0, false, 0, "Petr", t - 1000000, null);
		db.close();
		a = open(DebtTaskActivity.class, id);
		// Back without edits finishes at once and never shows the save question.
		a.onBackPressed();
		idle();
		assertTrue(a.isFinishing());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("confirm_save_dialog"));
		// Answering no to the save question keeps the stored Petr. The next line answers yes, and
		// Eva is stored.
		assertEquals("Petr", back(open(DebtTaskActivity.class, id), R.id.editSubject, "Eva", DialogInterface.BUTTON_NEGATIVE, "subject_name"));
		assertEquals("Eva", back(open(DebtTaskActivity.class, id), R.id.editSubject, "Eva", DialogInterface.BUTTON_POSITIVE, "subject_name"));
	}


	/**
	 * A down and an up both on the icon, which the field treats as a click.
	 */
	private static void tapEnd(EditText e) {
		touch(e, MotionEvent.ACTION_DOWN, true);
		touch(e, MotionEvent.ACTION_UP, true);
	}

	/** Touches the icon at the end of the field, or the text at its start. */
	private static void touch(EditText e, int action, boolean onIcon) {
		float x = onIcon ? e.getWidth() - e.getPaddingRight() - 2 : e.getPaddingLeft() + 2;
		float y = e.getPaddingTop() + 2;
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same. idle runs any work posted by the touch, such as a
		// started activity, before the caller checks.
		e.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idle();
	}

	/** The contacts app's provider, holding one contact. */
	public static class Contacts extends ReadOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gets the same one-row cursor with only the id and display name columns,
			// whatever uri or projection is asked for.
			MatrixCursor c = new MatrixCursor(
					new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME });
			c.addRow(new Object[] { 7, "Anna" });
			return c;
		}
	}
}
