/*
 * Keeps task reminders running through the system alarm service and handles the broadcasts those
 * alarms and notification actions send. Static helpers schedule one exact time alarm for the first
 * active time task the database returns, and a location check one minute ahead that is re-armed
 * each time it fires. onReceive restarts both after boot and starts LocationService, renews the
 * location check, and posts a notification when a time alarm fires. On complete or suspend it
 * updates the task before scheduling the next time alarm.
 */
package com.belderex.yanote;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;

import com.belderex.yanote.database.DatabaseAdapter;
import com.belderex.yanote.utils.Notification;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MainReceiver extends BroadcastReceiver {
	
	// actions
	private static final	String ID_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	/**
	 * Pending intents built with the same action and request code 0 match each other, so
	 * scheduling again replaces an earlier alarm and cancelling removes it.
	 */
	private static final	String ID_LOCATION_ALARM = "com.belderex.yanote.LOCATION_ALARM";
	private static final	String ID_TIME_ALARM = "com.belderex.yanote.TIME_ALARM";
	public static final		String ID_TASK_COMPLETE = "com.belderex.yanote.TASK_COMPLETE";
	public static final		String ID_TASK_SUSPEND = "com.belderex.yanote.TASK_SUSPEND";
	
	// extras
	public static final String	EXTRA_RECORD_ID = "extra_record_id";
	
	/**
	 * Snooze delay: 20 min × 60 s × 1000 ms = 1,200,000 ms.
	 */
	private static final long TASK_SUSPEND_TIME = 20 * 60 * 1000;
	
	public static final int DEFAULT_REQUEST_INTERVAL = 60 * 1000; // 1 minuta
	
	/**
	 * Read in onReceive with a default of true, so a missing preference counts as started.
	 */
	public static final String PREF_PROGRAM_STARTED = "pref_program_started";
	
	/*
	 * Odstartuj alarm na dalsi nejblizsi cas (pokud je nejake uloheho na nastaveny cas)
	 */
	public static void setTimeAlarm(Context context) {
		DatabaseAdapter dbAdapter = new DatabaseAdapter();
		// Only the first row is used; if the cursor is empty no alarm is set and any pending one
		// is left as it was.
		Cursor cursor = dbAdapter.tableTasks_FetchActiveTimeTaskRecords();
		
		if (cursor.moveToFirst()) {
			// vytvor intent
			Intent intent = new Intent(ID_TIME_ALARM);
			intent.putExtra(EXTRA_RECORD_ID, cursor.getLong(cursor.getColumnIndex("_id")));
			
			// FLAG_CANCEL_CURRENT drops any earlier pending intent for this action, so only the
			// newest record id extra is delivered.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	
			// alarm_time is taken as absolute wall-clock milliseconds, matching RTC_WAKEUP in
			// setAlarm.
			setAlarm(context, pendingIntent, cursor.getLong(cursor.getColumnIndex("alarm_time")));
		}
		// Cursor and adapter are closed even when no row was found.
		cursor.close();
		dbAdapter.close();
	}
	
	/*
	 * Odstartuj alarm pro kontrolu lokalizacnich ukolu v zadany cas
	 */
	public static void setLocationAlarm(Context context, long timeMillis) {
		
		// vytvor intent
		Intent intent = new Intent(ID_LOCATION_ALARM);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		setAlarm(context, pendingIntent, timeMillis);
	}
	
	/*
	 * Odstartuj alarm
	 */
	@SuppressLint("NewApi")
	private static void setAlarm(Context context, PendingIntent pendingIntent, long timeMillis) {
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// From KitKat on, set() may be batched and delivered late, so setExact keeps the reminder
		// on time; RTC_WAKEUP wakes the device.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmMgr.setExact(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
		} else {
			alarmMgr.set(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
		}

	}
	
	/*
	 * Zastav oba alarmy
	 */
	public static void cancelAlarm(Context context) {
		cancelTimeAlarm(context);
		cancelLocationAlarm(context);
	}
	
	/*
	 * Zastav alarm pro kontrolu casovych ukolu
	 */
	public static void cancelTimeAlarm(Context context) {
		// zrusi existujici alarmy
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Rebuilding an intent with the same action and request code yields a pending intent the
		// alarm manager treats as equal, which is what cancel matches on.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ID_TIME_ALARM), PendingIntent.FLAG_CANCEL_CURRENT);
		alarmMgr.cancel(pendingIntent);
	}
	
	/*
	 * Zastav alarm pro kontrolu lokalizacnich ukolu
	 */
	public static void cancelLocationAlarm(Context context) {
		// zrusi existujici alarmy
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ID_LOCATION_ALARM), PendingIntent.FLAG_CANCEL_CURRENT);
		alarmMgr.cancel(pendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		boolean isStarted = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PROGRAM_STARTED, true);
		
		// Actions are matched with contains, and the complete and suspend branch runs even when
		// the program is not marked started.
		String action = intent.getAction();
		
		// po nabehnuti
		if (action.contains(ID_BOOT_COMPLETED) && isStarted) {

			// odstartuj alarm
			setTimeAlarm(context);
			
			// odstartuj opakovani alarmu
			setLocationAlarm(context, System.currentTimeMillis() + DEFAULT_REQUEST_INTERVAL);
			
			// odstartuj sluzbu pro lokalizaci
			context.startService(new Intent(context, LocationService.class));
								
		} else if (action.contains(ID_LOCATION_ALARM) && isStarted) {
			
			// odstartuj opakovani alarmu
			setLocationAlarm(context, System.currentTimeMillis() + DEFAULT_REQUEST_INTERVAL);
			
			// odstartuj sluzbu pro lokalizaci
			context.startService(new Intent(context, LocationService.class));
			
		} else if (action.contains(ID_TIME_ALARM) && isStarted) {

			// Pattern gives unpadded day, two-digit month, four-digit year and 24-hour time with
			// unpadded hour.
			SimpleDateFormat dateFormat = new SimpleDateFormat("d.MM.yyyy H:mm", Locale.getDefault());

			// ziskej parametry
			long id = intent.getLongExtra(EXTRA_RECORD_ID, 0);
			
			// odstartuj notifikaci
			DatabaseAdapter dbAdapter = new DatabaseAdapter();
			// A missing extra yields id 0; if no row matches, no notification is shown but the
			// alarm time is still pushed out and the next alarm scheduled.
			Cursor cursor = dbAdapter.tableTasks_FetchRecord(id);
			if (cursor.moveToFirst()) {
				String message;
				long task_type = cursor.getInt(cursor.getColumnIndex("task_type"));
				long task_time = cursor.getLong(cursor.getColumnIndex("task_time"));
				// 3 = dluh
				if (task_type == DatabaseAdapter.ID_DEBT_TASK) {
					// For debts, is_my_debt equal to 1 selects the took message and any other
					// value the gave one.
					if (cursor.getInt(cursor.getColumnIndex("is_my_debt")) == 1)
						message = String.format(context.getString(R.string.notification_message_took_task), dateFormat.format(task_time));
					else
						message = String.format(context.getString(R.string.notification_message_gave_task), dateFormat.format(task_time));
				} else
					message = String.format(context.getString(R.string.notification_message_time_task), dateFormat.format(task_time));

				// Only time and debt types get a notification; for other types the built message
				// goes unused.
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String fileName = cursor.getString(cursor.getColumnIndex("picture_file_name"));
				
				// 1 = casovy ukol, 3 = dluh
				if (task_type == DatabaseAdapter.ID_TIME_TASK)
					Notification.showNotification(context, TimeTaskActivity.class, R.drawable.ic_notify_time_task, id, title, message, fileName);
				else if (task_type == DatabaseAdapter.ID_DEBT_TASK)
					Notification.showNotification(context, DebtTaskActivity.class, R.drawable.ic_notify_debt_task, id, title, message, fileName);
			}
			cursor.close();
			
			// vylouci tento ukol pro dalsi hledani v hornich ukolech
			dbAdapter.tableTasks_SetAlarmTime(id, Long.MAX_VALUE);
			
			// The adapter is closed after this task's alarm time is updated and before
			// setTimeAlarm opens its own.
			dbAdapter.close();

			// odstartuj dalsi alarm
			setTimeAlarm(context);
		
		// po kliku na notifikaci
		} else if (action.contains(ID_TASK_COMPLETE) || action.contains(ID_TASK_SUSPEND)) {
			
			// ziskej parametry
			long id = intent.getLongExtra(EXTRA_RECORD_ID, 0);
			
			modifyTask(context, action, id);
			
		}
		
	}

	private void modifyTask(Context context, String action, long id) {
		// zrus notifikaci
		NotificationManager notificationManager =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the record id narrowed to int.
		notificationManager.cancel((int) id);
		
		// pozastavi vybrany ukol na casovy interval nebo ho dokonci
		DatabaseAdapter dbAdapter = new DatabaseAdapter();
		// Suspend with now at 1,000,000 ms sets the alarm time to 2,200,000; complete marks the
		// task inactive instead.
		if (action.contains(ID_TASK_SUSPEND))
			dbAdapter.tableTasks_SetAlarmTime(id, System.currentTimeMillis() + TASK_SUSPEND_TIME);
		else if (action.contains(ID_TASK_COMPLETE))
			dbAdapter.tableTasks_SetActive(id, false);
		dbAdapter.close();
		
		// The time alarm is re-armed from the updated table, after the adapter above is closed.
		setTimeAlarm(context);
		
		// spusti sluzbu pro lokalizaci
		context.startService(new Intent(context, LocationService.class));
	}
	
}
