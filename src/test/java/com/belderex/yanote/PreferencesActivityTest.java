/*
 * Robolectric tests for the settings screen, driven through its preference list. One test adds a
 * task, reaches the settings through MainActivity's menu and confirms Exit. It then follows the
 * resulting intent back into MainActivity and checks that the stored started flag, the location
 * service, the alarms and a later boot broadcast all stay off. The other test fires the time-alarm
 * broadcast before and after changing the sound, vibration and ringtone preferences, and compares
 * the two notifications posted for the task.
 */
package com.belderex.yanote;

import static com.belderex.yanote.UiDriver.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belderex.yanote.database.DatabaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	/**
	 * Shared by the tests for system services, broadcasts and Robolectric's record of started and
	 * stopped services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Settings from MainActivity's menu; Exit after yes stops the service and alarms, and boot starts nothing. */
	@Test
	public void exitStopsProgramUntilStartedAgain() {
		// The task is stored before MainActivity starts, so alarms are already scheduled when the
		// assertions below count them.
		addTask();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// The settings screen is built from the intent the menu click started, so it runs with the
		// same extras MainActivity sent.
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		click(settings, "pref_exit");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop all reminders and exit?", shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The default of true means this passes only if Exit actually wrote false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MainReceiver.PREF_PROGRAM_STARTED, true));
		assertTrue(settings.isFinishing());
		Intent stop = shadowOf(settings).getNextStartedActivity();
		assertTrue(stop.getBooleanExtra(MainActivity.EXTRA_PROGRAM_STOP, false));
		assertTrue((stop.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Both alarms are still scheduled here, so confirming Exit alone does not cancel them;
		// they are cleared only once MainActivity handles the stop extra below.
		assertEquals(2, alarms.getScheduledAlarms().size());
		// Earlier start records are cleared so that the null checks below see only services
		// started after the stop intent.
		shadowOf(app).clearStartedServices();

		Robolectric.buildActivity(MainActivity.class, stop).setup();
		idle();
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertNull(shadowOf(app).getNextStartedService());

		// With the started flag false, the boot broadcast must neither reschedule alarms nor start
		// the service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Rule: the next notification uses the bundled sound and vibrates by default, the picked ringtone and no vibration once set. */
	@Test
	public void notificationFollowsSettings() {
		long id = addTask();
		Notification before = notifyTask(id);
		// The bundled sound is addressed by a file URI, which is told apart from the content URI
		// picked later.
		assertEquals("file", before.sound.getScheme());
		assertNotNull(before.vibrate);

		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Each click toggles a checkbox preference: the system ringtone switches on and vibration
		// switches off.
		click(settings, "use_system_ringtone");
		click(settings, "notifications_new_message_vibrate");
		click(settings, "notifications_new_message_ringtone");
		// The ringtone preference starts the picker for a result, and the picked URI is handed
		// back the way the picker would return it.
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

		Notification after = notifyTask(id);
		assertEquals(tone, after.sound);
		assertNull(after.vibrate);
	}

	private Notification notifyTask(long id) {
		// The action and extra key are the ones the alarm receiver reads; the record id picks the
		// task to notify.
		app.sendBroadcast(new Intent("com.belderex.yanote.TIME_ALARM").putExtra("extra_record_id", id));
		idle();
		// The notification is looked up under the task id narrowed to int, which holds for the
		// small ids of a fresh database.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) id);
	}

	@SuppressWarnings("deprecation")
	private static void click(PreferenceActivity settings, String key) {
		// Rows are matched by object identity, because the adapter's items are the Preference
		// objects themselves.
		Object preference = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				// No row view is passed; the position is used as the row id as well.
				list.performItemClick(null, i, i);
			}
		}
		idle();
	}

	private static long addTask() {
		// 3600 * 1000 = 3,600,000 ms, one hour ahead, so the task is still due; its alarm time is
		// the task time itself.
		long alarmTime = System.currentTimeMillis() + 3600 * 1000;
		DatabaseAdapter db = new DatabaseAdapter();
		long id = db.tableTasks_AddNewRecord(1, true, "Dentist", alarmTime, 0, alarmTime, "", 0, 0, 0, false, 0, "", 0, null);
		db.close();
		return id;
	}
}
