package com.belderex.yanote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.belderex.yanote.database.DatabaseAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the screens in the tests as a user would, and reads stored tasks back.
 */
final class UiDriver {

	private UiDriver() {
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts an editor for the record, or for a new task when id is 0. */
	static <T extends Activity> T open(Class<T> editor, long id) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), editor);
		if (id > 0) {
			in.putExtra(TaskActivity.EXTRA_RECORD_ID, id);
		}
		T a = Robolectric.buildActivity(editor, in).setup().get();
		idle();
		return a;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Clicks a button of the dialog shown last. */
	static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/** Sets a date, then a time, through the editor's two picker dialogs (month from 0). */
	static void pickDateTime(Activity a, int dateButton, int timeButton, int year, int month, int day, int hour,
			int minute) {
		click(a, dateButton);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
		answer(DialogInterface.BUTTON_POSITIVE);
		click(a, timeButton);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** ibTaskShare offers a send chooser, and exchange.yanote holds the text; returns the file's text. */
	static String assertShared(Activity a, String text) throws IOException {
		click(a, R.id.ibTaskShare);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
		File shared = new File(a.getExternalCacheDir(), "exchange.yanote");
		String json = new String(Files.readAllBytes(shared.toPath()), "UTF-8");
		assertTrue(json.contains(text));
		return json;
	}

	/** "year-month-day hour:minute", the month from 0. */
	static String dateTime(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.MONTH) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " "
				+ cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
	}

	static void assertTimeAlarmAt(long alarm) {
		boolean set = false;
		for (ShadowAlarmManager.ScheduledAlarm s : shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			set |= s.triggerAtTime == alarm
					&& "com.belderex.yanote.TIME_ALARM".equals(shadowOf(s.operation).getSavedIntent().getAction());
		}
		assertTrue(set);
	}

	static Cursor row(long id) {
		DatabaseAdapter db = new DatabaseAdapter();
		Cursor c = db.tableTasks_FetchRecord(id);
		c.moveToFirst();
		db.close();
		return c;
	}

	/** Types text into an editor's field, leaves by back, answers the save question; returns the stored column. */
	static String back(TaskActivity a, int field, String text, int button, String column) {
		((EditText) a.findViewById(field)).setText(text);
		a.onBackPressed();
		idle();
		answer(button);
		assertTrue(a.isFinishing());
		Cursor c = row(a.getIntent().getLongExtra(TaskActivity.EXTRA_RECORD_ID, 0));
		String stored = c.getString(c.getColumnIndex(column));
		c.close();
		return stored;
	}
}
