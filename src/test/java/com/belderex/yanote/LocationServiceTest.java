package com.belderex.yanote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.belderex.yanote.database.DatabaseAdapter;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	private static final double LAT = 50, LON = 14;
	/** Degrees of latitude per kilometre, roughly. */
	private static final double KM = 1 / 111.2;
	private static final long MINUTE = 60 * 1000;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	@Before
	public void enableGps() {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Fixes are broadcast; entering a task's radius notifies, marks it notified, sets the next wake-up and stops. */
	@Test
	public void enteringAreaNotifiesOnceAndSleeps() {
		long id = addTask(LAT, 0);
		long before = System.currentTimeMillis();
		LocationService service = runService(LAT, 0, 0);

		int fixes = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (LocationService.BROADCAST_LOCATION_ACTION.equals(i.getAction()))
				fixes++;
		assertEquals(3, fixes);
		assertEquals(1, notifications.size());
		assertEquals("Task " + LAT, shadowOf(notifications.getAllNotifications().get(0)).getContentTitle());
		assertEquals(Long.MAX_VALUE, alarmTime(id));
		// edge 500 m away and no recent movement: 0 s + 5 min
		assertWakeUp(before, 5 * MINUTE);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** setLocationAlarm: notified-inside stays quiet, leaving re-arms, a suspended task waits, a due one fires. */
	@Test
	public void notifiedSuspendedAndDueTasks() {
		long now = System.currentTimeMillis();
		long inside = addTask(LAT, Long.MAX_VALUE);
		long left = addTask(LAT + 10 * KM, Long.MAX_VALUE);
		long suspended = addTask(LAT, now + MINUTE);
		long due = addTask(LAT + 10 * KM, now - MINUTE);
		runService(LAT, 0, 0);

		assertEquals(1, notifications.size());
		assertEquals("Task " + (LAT + 10 * KM), shadowOf(notifications.getAllNotifications().get(0)).getContentTitle());
		assertEquals(Long.MAX_VALUE, alarmTime(inside));
		assertEquals(0, alarmTime(left));
		assertEquals(now + MINUTE, alarmTime(suspended));
		assertEquals(0, alarmTime(due));
		// the suspended task's time is the earliest wake-up
		assertEquals(now + MINUTE, locationAlarm().triggerAtTime);
	}

	/** getRequestInterval: the wake-up grows with the distance to the edge; within 1 km while moving the service keeps tracking. */
	@Test
	public void wakeUpIntervalByDistance() {
		addTask(LAT + 3.5 * KM, 0);
		long now = System.currentTimeMillis();
		LocationService service = runService(LAT, 5, now);
		// edge 3 km away while moving: 120 s
		assertWakeUp(now, 120 * 1000);
		assertTrue(shadowOf(service).isStoppedBySelf());

		// edge 500 m away while moving: updates go on, a fallback alarm follows the 20 min window
		service = runService(LAT + 2.5 * KM, 5, now);
		assertEquals(0, notifications.size());
		assertEquals(now + 20 * MINUTE + 10 * 1000, locationAlarm().triggerAtTime);
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	/** Started by LOCATION_ALARM and moving near an edge, it tracks until the 20 min window ends, then stops and drops its updates. */
	@Test
	public void trackingEndsWithMovementWindow() {
		addTask(LAT + KM, 0);
		app.sendBroadcast(new Intent("com.belderex.yanote.LOCATION_ALARM"));
		shadowOf(Looper.getMainLooper()).idle();
		ServiceController<LocationService> controller =
				Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		feed(LAT, 5, System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(19));
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	/** setLocationAlarm: with no active location task the location alarm is cancelled and the service stops. */
	@Test
	public void noActiveTaskCancelsAlarmAndStops() {
		DatabaseAdapter db = new DatabaseAdapter();
		long id = db.tableTasks_AddNewRecord(2, false, "Off", 0, 0, 0, "Here", LAT, LON, 500, false, 0, "", 0, null);
		db.close();
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(null, locationAlarm());

		// the task ends while the service is already taking fixes
		db = new DatabaseAdapter();
		db.tableTasks_SetActive(id, true);
		service = Robolectric.buildService(LocationService.class).create().get();
		db.tableTasks_SetActive(id, false);
		db.close();
		feed(LAT, 0, 0);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(null, locationAlarm());
		assertEquals(0, notifications.size());
	}

	private long addTask(double lat, long alarmTime) {
		DatabaseAdapter db = new DatabaseAdapter();
		long id = db.tableTasks_AddNewRecord(2, true, "Task " + lat, 0, 0, alarmTime, "Addr", lat, LON, 500, false, 0, "", 0, null);
		db.close();
		return id;
	}

	private LocationService runService(double lat, float speed, long time) {
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		feed(lat, speed, time);
		return service;
	}

	/** Three fixes: the service evaluates only from the third on. */
	private void feed(double lat, float speed, long time) {
		shadowOf(Looper.getMainLooper()).idle();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < 3; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(lat);
			l.setLongitude(LON);
			l.setSpeed(speed);
			l.setTime(time);
			// the provider passes fixes at least 10 s apart
			l.setElapsedRealtimeNanos(i * 10_000_000_000L);
			shadowOf(lm).simulateLocation(l);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void assertWakeUp(long before, long delay) {
		long at = locationAlarm().triggerAtTime;
		assertTrue(at >= before + delay && at <= System.currentTimeMillis() + delay);
	}

	private long alarmTime(long id) {
		DatabaseAdapter db = new DatabaseAdapter();
		Cursor c = db.tableTasks_FetchRecord(id);
		c.moveToFirst();
		long t = c.getLong(c.getColumnIndex("alarm_time"));
		c.close();
		db.close();
		return t;
	}

	private ScheduledAlarm locationAlarm() {
		List<ScheduledAlarm> list = alarms.getScheduledAlarms();
		for (ScheduledAlarm a : list)
			if (shadowOf(a.operation).getSavedIntent().getAction().endsWith("LOCATION_ALARM"))
				return a;
		return null;
	}
}
