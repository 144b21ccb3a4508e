/*
 * Starts the main screen under Robolectric on seeded tasks and checks its two pages. On the tasks
 * list it checks the refresh by timer and by location broadcast; on the calendar it checks the day
 * marks and what a day tap or a button starts. Static helpers seed rows through DatabaseAdapter,
 * find list rows by title and build times relative to today. waitFor polls until work from
 * background loaders shows up.
 */
package com.belderex.yanote;

import static com.belderex.yanote.UiDriver.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belderex.yanote.database.DatabaseAdapter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Polls the main looper until the condition holds (loaders load on a background thread). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Five seconds in nanoseconds; the loop idles the main looper between checks so that
		// posted loader results get delivered.
		long deadline = System.nanoTime() + 5000000000L;
		while (!condition.call() && System.nanoTime() < deadline) {
			Thread.sleep(10);
			idle();
		}
		// The condition is checked once more after the loop, so success on the last poll still
		// passes and only a real timeout fails.
		assertTrue("timed out", condition.call());
	}

	/**
	 * Returns the new row id; every argument the tests don't vary is fixed to zero, false, an
	 * empty string or null.
	 */
	static long seed(int type, boolean active, String title, long time, long alarm, String address,
			double lat, double radius) {
		DatabaseAdapter db = new DatabaseAdapter();
		long id = db.tableTasks_AddNewRecord(type, active, title, time, 0, alarm, address, lat, 0,
				radius, false, 0, "", 0, null);
		db.close();
		return id;
	}

	static MainActivity start() {
		// Android's clock (DateUtils' today) starts at 1970 under Robolectric; the app reads Java's.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup runs create, start and resume; idle then lets posted work run before the test
		// reads views.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		idle();
		return activity;
	}

	static TasksListFragment listFragment(MainActivity activity) {
		// FragmentPagerAdapter tags the fragment it adds for position 1 this way, and that is the
		// TASKS page.
		return (TasksListFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The row the list's adapter binds for the task with that title, or null when not listed. */
	static View row(ListView list, String title) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row each time; the first row
			// whose title matches wins.
			View row = adapter.getView(i, null, list);
			if (title.equals(text(row, R.id.tvTitle))) {
				return row;
			}
		}
		return null;
	}

	static String param(ListView list, String title) {
		View row = row(list, title);
		return row == null ? null : text(row, R.id.tvParam);
	}

	static String startedClass(MainActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	static long midnight(int daysFromToday) {
		return at(daysFromToday, 0);
	}

	/**
	 * The fields are set before the days are added, so Calendar rolls over month and year ends;
	 * at(1, 0) is tomorrow's midnight and at(0, 12) is today's noon.
	 */
	static long at(int daysFromToday, int hour) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, daysFromToday);
		return c.getTimeInMillis();
	}

	/** Launcher start: two titled pages, stored flag, service, refresh each minute and by fix. */
	@Test
	public void launcherStartsPagesServiceAndRefreshes() throws Exception {
		// A location task 0.01 degrees of latitude from the origin, with radius 1000.
		seed(2, true, "Shop", 0, 0, "Main st", 0.01, 1000);
		MainActivity activity = start();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Lets a second of posted work run before the views are read.
		looper.idleFor(Duration.ofSeconds(1));

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("CALENDAR", pager.getAdapter().getPageTitle(0));
		assertEquals("TASKS", pager.getAdapter().getPageTitle(1));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean("pref_program_started", false));
		assertEquals(LocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getComponent().getClassName());

		long base = System.currentTimeMillis();
		// A time task due 61 seconds after base, added after start so that the list must reload to
		// show it.
		seed(1, true, "Call", base + 61000, 0, "", 0, 0);
		ListView list = listFragment(activity).getListView();
		// Before any fix the location task shows ?; the time task shows 1 min with 61 s left.
		waitFor(() -> "?".equals(param(list, "Shop")) && "1 min".equals(param(list, "Call")));
		// The minute refresh takes the time anew: less than a minute is left then.
		Thread.sleep(Math.max(0, base + 1500 - System.currentTimeMillis()));
		// Advancing the looper 60 s fires the minute refresh; because of the sleep above, at most
		// 61000 - 1500 = 59500 ms are left, so the text turns to the < form.
		looper.idleFor(Duration.ofSeconds(60));
		assertTrue(param(list, "Call").startsWith("<"));

		// A new Location has latitude and longitude 0, so the fix is at the origin, south of the
		// seeded point; setPackage limits the broadcast to the app's own receivers.
		activity.sendBroadcast(new Intent(LocationService.BROADCAST_LOCATION_ACTION)
				.setPackage(activity.getPackageName())
				.putExtra(LocationService.EXTRA_LAST_KNOWN_LOCATION, new Location("gps")));
		idle();
		assertEquals("105 m", param(list, "Shop"));
	}

	/** The month marks time tasks; a day with events opens its day list, else a new task. */
	@Test
	public void calendarDayTapOpensDayListOrNewTask() throws Exception {
		// Calendar cells are tagged with the midnight millis of their day, which is how
		// findViewWithTag finds them.
		long today = midnight(0);
		long dentist = seed(1, true, "Dentist", at(0, 12), 0, "", 0, 0);
		// A second time task two days on; both time tasks are deleted at the end, so every mark
		// must clear.
		long later = seed(1, true, "Later", midnight(2) + 1000, 0, "", 0, 0);
		// The location task has no time, and the day list below must hold only the Dentist row.
		seed(2, true, "Shop", 0, 0, "Main st", 0, 100);
		MainActivity activity = start();
		View calendar = activity.findViewById(R.id.calendarView1);
		View cell = calendar.findViewWithTag(today);
		// A mark shows as a non-transparent ColorDrawable background once the loader has read the
		// tasks.
		waitFor(() -> ((ColorDrawable) cell.getBackground()).getColor() != Color.TRANSPARENT);

		cell.performClick();
		Intent dayIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DayListActivity.class.getName(), dayIntent.getComponent().getClassName());
		DayListActivity dayList = Robolectric.buildActivity(DayListActivity.class, dayIntent).setup().get();
		// The day list's subtitle is today in d MMMM yyyy form for the default locale.
		assertEquals(new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(today),
				dayList.getActionBar().getSubtitle());
		ListView list = (ListView) dayList.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		assertNotNull(row(list, "Dentist"));

		// Tomorrow has no task, so the tap starts a new time task with tomorrow's midnight as its
		// time.
		calendar.findViewWithTag(midnight(1)).performClick();
		Intent newTask = shadowOf(activity).getNextStartedActivity();
		assertEquals(TimeTaskActivity.class.getName(), newTask.getComponent().getClassName());
		assertEquals(midnight(1), newTask.getLongExtra(TimeTaskActivity.EXTRA_TASK_TIME, 0));

		// With the last time tasks deleted, their marks go.
		DatabaseAdapter db = new DatabaseAdapter();
		// The rows are deleted through DatabaseAdapter directly, so the calendar must notice the
		// change without a restart.
		db.tableTasks_DeleteRecord(new long[] { dentist, later });
		db.close();
		waitFor(() -> ((ColorDrawable) cell.getBackground()).getColor() == Color.TRANSPARENT);
	}

	/** The calendar's buttons open new location and debt tasks. */
	@Test
	public void calendarButtonsOpenLocationAndDebtEditors() {
		MainActivity activity = start();
		activity.findViewById(R.id.btnLocation).performClick();
		// startedClass pops the next started activity, so each assert sees only the activity its
		// own button started.
		assertEquals(LocationTaskActivity.class.getName(), startedClass(activity));
		activity.findViewById(R.id.btnDebt).performClick();
		assertEquals(DebtTaskActivity.class.getName(), startedClass(activity));
	}
}
