/*
 * Checks the alarms, notifications and service starts that the app's broadcasts and saved time and
 * debt tasks cause, using Robolectric's shadow AlarmManager and NotificationManager. addTask puts
 * tasks straight into the database. fire sends the TIME_ALARM broadcast for a record id and
 * returns the notification posted under that id. timeAlarm picks the scheduled TIME_ALARM out of
 * all the alarms, and clearAlarms empties the schedule so that later checks see only new alarms.
 */
package com.belderex.yanote;

import static com.belderex.yanote.UiDriver.idle;
import static com.belderex.yanote.UiDriver.row;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;


import com.belderex.yanote.database.DatabaseAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MainReceiverTest {

	/**
	 * Milliseconds in a minute; the task times below are offsets from now in these units.
	 */
	private static final long MINUTE = 60 * 1000;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * Shadows of the application's alarm and notification services, read after each broadcast.
	 */
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/** A time task saved in its editor sets the alarm; the alarm posts the notification and sets the next one. */
	@Test
	public void savedTaskAlarmNotifiesAndSchedulesNext() {
		// A debt task 48 hours out; it becomes the next alarm once the Dentist task's alarm has
		// fired.
		long later = addTask(3, true, System.currentTimeMillis() + 48 * 60 * MINUTE, false, null);
		// c becomes tomorrow's midnight and is passed to the editor as the new task's day.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		Intent start = new Intent(app, TimeTaskActivity.class).putExtra(TimeTaskActivity.EXTRA_TASK_TIME, c.getTimeInMillis());
		TimeTaskActivity editor = Robolectric.buildActivity(TimeTaskActivity.class, start).setup().get();
		((EditText) editor.findViewById(R.id.editObject)).setText("Dentist");
		// The time button opens a TimePickerDialog; idle lets it show before it is fetched.
		editor.findViewById(R.id.btnTime).performClick();
		idle();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(10, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((Spinner) editor.findViewById(R.id.spnRemind)).setSelection(2); // 15 minutes before
		// Saves through onOptionsItemSelected with a fake menu item, then idles so the alarm work
		// runs.
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
		idle();

		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 30);
		ScheduledAlarm alarm = timeAlarm();
		// Worked value: tomorrow at 10:30 minus 15 minutes gives an alarm at 10:15 tomorrow.
		assertEquals(c.getTimeInMillis() - 15 * MINUTE, alarm.triggerAtTime);
		alarms.fireAlarm(alarm);
		idle();

		// The only notification posted, from the fired alarm.
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals("Dentist", n.extras.getString(Notification.EXTRA_TITLE));
		String when = new SimpleDateFormat("d.MM.yyyy", Locale.getDefault()).format(c.getTime()) + " 10:30";
		assertEquals("Due " + when, n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Complete", n.actions[0].title);
		assertEquals("Suspend", n.actions[1].title);
		// Firing also sets the next time alarm, which now points at the 48-hour debt task.
		assertEquals(later, shadowOf(timeAlarm().operation).getSavedIntent().getLongExtra("extra_record_id", 0));
	}

	/** The notification's Complete ends its task, Suspend moves the alarm 20 minutes on; both cancel and restart the service. */
	@Test
	public void notificationActionsCompleteAndSuspend() throws Exception {
		long now = System.currentTimeMillis();
		long done = addTask(1, true, now + 60 * MINUTE, false, null);
		long later = addTask(1, true, now + 120 * MINUTE, false, null);
		// Two time tasks an hour apart, each with its notification posted by a TIME_ALARM.
		Notification first = fire(done);
		Notification second = fire(later);
		// Forgets the services started so far, so the next checks see only those the actions
		// start.
		shadowOf(app).clearStartedServices();

		// Action 0 is Complete: it removes the notification, starts LocationService and sets
		// is_active to 0.
		first.actions[0].actionIntent.send();
		idle();
		assertNull(notifications.getNotification((int) done));
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Cursor row = row(done);
		assertEquals(0, row.getInt(row.getColumnIndex("is_active")));
		row.close();

		// Action 1 is Suspend: it removes the notification, starts the service again and leaves
		// the task active with the new alarm as its alarm_time.
		second.actions[1].actionIntent.send();
		idle();
		assertNull(notifications.getNotification((int) later));
		assertNotNull(shadowOf(app).getNextStartedService());
		long alarmTime = timeAlarm().triggerAtTime;
		// About now plus 20 minutes, with a minute of slack for the time the test itself takes.
		assertTrue(Math.abs(alarmTime - (System.currentTimeMillis() + 20 * MINUTE)) < MINUTE);
		row = row(later);
		assertEquals(alarmTime, row.getLong(row.getColumnIndex("alarm_time")));
		assertEquals(1, row.getInt(row.getColumnIndex("is_active")));
		row.close();
	}

	/** BOOT_COMPLETED and LOCATION_ALARM set the alarms and start LocationService, unless the program was stopped. */
	@Test
	public void bootAndLocationAlarmRestartUnlessStopped() {
		long now = System.currentTimeMillis();
		long task = addTask(1, true, now + 60 * MINUTE, false, null);
		// Empties the schedule so that the boot broadcast must set the alarms itself.
		clearAlarms();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(task, shadowOf(timeAlarm().operation).getSavedIntent().getLongExtra("extra_record_id", 0));
		// Two alarms: the task's TIME_ALARM and one more.
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		clearAlarms();
		app.sendBroadcast(new Intent("com.belderex.yanote.LOCATION_ALARM"));
		idle();
		ScheduledAlarm location = alarms.getNextScheduledAlarm();
		assertEquals("com.belderex.yanote.LOCATION_ALARM", shadowOf(location.operation).getSavedIntent().getAction());
		// The next LOCATION_ALARM is set more than 30 s after now.
		assertTrue(location.triggerAtTime > now + MINUTE / 2);
		assertNotNull(shadowOf(app).getNextStartedService());

		// With the started flag false, LOCATION_ALARM schedules nothing and starts no service.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(MainReceiver.PREF_PROGRAM_STARTED, false).commit();
		app.sendBroadcast(new Intent("com.belderex.yanote.LOCATION_ALARM"));
		idle();
		assertNull(alarms.getNextScheduledAlarm());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Rule: of the time and debt tasks only the earliest active one with a future alarm is scheduled. */
	@Test
	public void earliestActiveFutureTaskIsScheduled() {
		long now = System.currentTimeMillis();
		// Of these five, the inactive task at +10, the past one at -10 and the type 2 task at +20
		// drop out, and the debt at +30 beats the time task at +40.
		addTask(1, false, now + 10 * MINUTE, false, null);
		addTask(1, true, now - 10 * MINUTE, false, null);
		addTask(2, true, now + 20 * MINUTE, false, null);
		addTask(1, true, now + 40 * MINUTE, false, null);
		long debt = addTask(3, true, now + 30 * MINUTE, false, null);
		ScheduledAlarm alarm = timeAlarm();
		// The trigger equals the task's alarm exactly, because addTask passes alarmTime unchanged.
		assertEquals(now + 30 * MINUTE, alarm.triggerAtTime);
		assertEquals(debt, shadowOf(alarm.operation).getSavedIntent().getLongExtra("extra_record_id", 0));
	}

	/** Rule: the TIME_ALARM message of a debt says took (is_my_debt 1) or gave; a picture shows as the big picture. */
	@Test
	public void debtMessageByDirectionWithPicture() throws Exception {
		// An 8 by 8 PNG in the app's external pictures folder, used as the debt's picture.
		File picture = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "p.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		long due = System.currentTimeMillis() + 60 * MINUTE;
		// The expected time text in d.MM.yyyy H:mm form.
		String when = new SimpleDateFormat("d.MM.yyyy H:mm", Locale.getDefault()).format(due);
		// With myDebt true and a picture: borrowed text and a big picture.
		Notification took = fire(addTask(3, true, due, true, picture.getAbsolutePath()));
		assertEquals("Borrowed, pay back " + when, took.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(took.extras.getParcelable(Notification.EXTRA_PICTURE));
		// With myDebt false and no picture: lent text and no EXTRA_PICTURE key.
		Notification gave = fire(addTask(3, true, due, false, null));
		assertEquals("Lent, due back " + when, gave.extras.getString(Notification.EXTRA_TEXT));
		assertFalse(gave.extras.containsKey(Notification.EXTRA_PICTURE));
	}

	private Notification fire(long id) {
		app.sendBroadcast(new Intent("com.belderex.yanote.TIME_ALARM").putExtra("extra_record_id", id));
		idle();
		// Notifications are keyed by the record id cast to int.
		return notifications.getNotification((int) id);
	}

	private void clearAlarms() {
		// Robolectric's getNextScheduledAlarm removes the alarm it returns, so this empty loop
		// drains the schedule.
		while (alarms.getNextScheduledAlarm() != null) {
		}
	}

	private ScheduledAlarm timeAlarm() {
		// Keeps the last matching alarm, or null when no TIME_ALARM is scheduled.
		ScheduledAlarm found = null;
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if ("com.belderex.yanote.TIME_ALARM".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				found = a;
			}
		}
		return found;
	}

	private static long addTask(int type, boolean active, long alarmTime, boolean myDebt, String picture) {
		DatabaseAdapter db = new DatabaseAdapter();
		// The title holds alarmTime so tasks differ; alarmTime is passed both as the task time and
		// as the alarm, and picture may be null.
		long id = db.tableTasks_AddNewRecord(type, active, "Task " + alarmTime, alarmTime, 0, alarmTime, "", 0, 0, 0,
				myDebt, 0, "Eva", 0, picture);
		db.close();
		return id;
	}
}
