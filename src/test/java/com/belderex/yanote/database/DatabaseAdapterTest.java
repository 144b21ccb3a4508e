/*
 * DatabaseAdapter query tests; each test gets its own adapter, which @After closes. add fills only
 * type, active flag, title, time, alarm time and address, and leaves the other columns at zero,
 * empty or null. titles flattens a cursor into one string, so each query is checked with a single
 * assertion.
 */
package com.belderex.yanote.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {

	/**
	 * Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000.
	 */
	private static final long DAY = 86400000L;
	private final DatabaseAdapter mDb = new DatabaseAdapter();

	@After
	public void close() {
		mDb.close();
	}

	private void add(int type, boolean active, String title, long time, long alarm, String address) {
		mDb.tableTasks_AddNewRecord(type, active, title, time, 0, alarm, address, 0, 0, 0, false, 0,
				"", 0, null);
	}

	/** Titles in the cursor's order, comma separated; closes the cursor. */
	private static String titles(Cursor c) {
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(sb.length() > 0 ? "," : "").append(c.getString(c.getColumnIndex("title")));
		}
		c.close();
		return sb.toString();
	}

	/** Rule: the list query filters by type, by the day window [day, day + DAY) and by text. */
	@Test
	public void fetchAllFiltersByTypeDayAndText() {
		// The window is [100 days, 101 days): Tea lies 1 ms before it, and Eggs sits exactly at
		// its exclusive end.
		long day = 100 * DAY;
		add(1, true, "Tea", day - 1, 0, "");
		add(1, true, "Milk", day, 0, "");
		add(1, true, "Bread", day + DAY - 1, 0, "");
		add(1, true, "Eggs", day + DAY, 0, "");
		add(2, true, "Shop", day, 0, "Milky way");

		// The unfiltered query returns rows in the reverse order of insertion.
		assertEquals("Shop,Eggs,Bread,Milk,Tea", titles(mDb.tableTasks_FetchAllRecords(0, null, 0)));
		assertEquals("Shop", titles(mDb.tableTasks_FetchAllRecords(2, null, 0)));
		assertEquals("Bread,Milk", titles(mDb.tableTasks_FetchAllRecords(1, null, day)));
		// "mIlK" finds Milk by title and Shop by its "Milky way" address, ignoring case.
		assertEquals("Shop,Milk", titles(mDb.tableTasks_FetchAllRecords(0, "mIlK", 0)));
		assertEquals("Milk", titles(mDb.tableTasks_FetchAllRecords(1, "milk", 0)));
		// Eggs matches the text but lies outside the day window, so both filters together give
		// nothing.
		assertEquals("", titles(mDb.tableTasks_FetchAllRecords(1, "eggs", day)));
	}

	/** Rule: active location tasks; active time and debt alarms after now + 1 s, earliest first. */
	@Test
	public void activeLocationAndTimeQueries() {
		long now = System.currentTimeMillis();
		add(2, true, "Here", 0, now + 60000, "a");
		add(2, false, "Gone", 0, 0, "b");
		add(1, true, "Later", now + 7200000, now + 3600000, "");
		add(3, true, "Debt", now + 7200000, now + 600000, "");
		// Its alarm is only 500 ms ahead, inside the 1 s margin, so it is left out.
		add(1, true, "Now", now, now + 500, "");
		add(1, true, "Past", now, now - 1000, "");
		add(1, false, "Off", now + 7200000, now + 60000, "");

		assertEquals("Here", titles(mDb.tableTasks_FetchActiveLocationTaskRecords()));
		// Debt's alarm (+10 min) comes before Later's (+1 h); Past, Off and the location tasks are
		// excluded.
		assertEquals("Debt,Later", titles(mDb.tableTasks_FetchActiveTimeTaskRecords()));
	}
}
