/*
 * Robolectric tests of the task list page in MainActivity's pager. Each test seeds rows, opens the
 * app through openList, then acts on the list, the tab widget, the search view or the action menu.
 * It checks row views, started intents, the database or the shared file. Rows are looked up by
 * title, because the tests don't rely on the list's order. The fields activity and list are set
 * only by openList, so every test calls it before any other helper.
 */
package com.belderex.yanote;

import static com.belderex.yanote.UiDriver.idle;
import static com.belderex.yanote.MainActivityTest.at;
import static com.belderex.yanote.MainActivityTest.param;
import static com.belderex.yanote.MainActivityTest.row;
import static com.belderex.yanote.MainActivityTest.seed;
import static com.belderex.yanote.MainActivityTest.startedClass;
import static com.belderex.yanote.MainActivityTest.text;
import static com.belderex.yanote.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.belderex.yanote.database.DatabaseAdapter;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TasksListFragmentTest {

	/**
	 * Set by openList and used by every helper below.
	 */
	private MainActivity activity;
	private ListView list;

	/** Starts from the launcher, swipes to the task list page and waits for count rows. */
	private void openList(int count) throws Exception {
		activity = MainActivityTest.start();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		list = MainActivityTest.listFragment(activity).getListView();
		// The list fills asynchronously, so the test waits for the expected row count instead of
		// reading it at once.
		waitFor(() -> list.getCount() == count);
	}

	/**
	 * Child index matches the task type: 0 shows all tasks, 1 time tasks and 2 location tasks, as
	 * the tests below check.
	 */
	private void tab(int index, int count) throws Exception {
		((ViewGroup) activity.findViewById(R.id.tabWidget)).getChildAt(index).performClick();
		idle();
		waitFor(() -> list.getCount() == count);
	}

	/**
	 * Each row view is built from the adapter rather than taken from the list's children, so rows
	 * that are not laid out are found too; -1 means no title matched.
	 */
	private int position(String title) {
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(text(list.getAdapter().getView(i, null, list), R.id.tvTitle))) {
				return i;
			}
		}
		return -1;
	}

	private static int icon(View row) {
		// The resource id the row icon's drawable was loaded from, compared with R.drawable
		// constants.
		return shadowOf(((ImageView) row.findViewById(R.id.ivTask)).getDrawable()).getCreatedFromResId();
	}

	/** Row texts, strike-through, icons and picture mark; tabs and search filter the list. */
	@Test
	public void listShowsRowsAndFiltersByTabAndSearch() throws Exception {
		DatabaseAdapter db = new DatabaseAdapter();
		db.tableTasks_AddNewRecord(1, true, "Milk", at(1, 12), 0, 0, "", 0, 0, 0, false,
				0, "", 0, null);
		// The inactive flag is what yields the strike-through title and the "completed" parameter
		// checked below; "pic.jpg" makes the picture mark visible.
		db.tableTasks_AddNewRecord(2, false, "Shop", 0, 0, 0, "Main st", 0, 0, 100, false, 0, "", 0,
				"pic.jpg");
		// A time of 1000 ms after the epoch lies in the past, hence "expired"; the debt flag and
		// "Bob" give the "Take: Bob" line.
		db.tableTasks_AddNewRecord(3, true, "Loan", 1000, 0, 0, "", 0, 0, 0, true, 0, "Bob", 0, null);
		db.close();
		openList(3);

		View milk = row(list, "Milk");
		assertEquals("Tomorrow - 12:00", text(milk, R.id.tvSubTitle));
		assertEquals(0, ((TextView) milk.findViewById(R.id.tvTitle)).getPaintFlags()
				& Paint.STRIKE_THRU_TEXT_FLAG);
		assertEquals(View.GONE, milk.findViewById(R.id.ivPicture).getVisibility());
		assertEquals(R.drawable.ic_list_item_time_task, icon(milk));
		View shop = row(list, "Shop");
		assertEquals("Main st", text(shop, R.id.tvSubTitle));
		assertEquals("completed", text(shop, R.id.tvParam));
		assertTrue((((TextView) shop.findViewById(R.id.tvTitle)).getPaintFlags()
				& Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(View.VISIBLE, shop.findViewById(R.id.ivPicture).getVisibility());
		assertEquals(R.drawable.ic_list_item_location_task, icon(shop));
		View loan = row(list, "Loan");
		assertEquals("Take: Bob", text(loan, R.id.tvDebtTitle));
		assertEquals("expired", text(loan, R.id.tvParam));
		assertEquals(R.drawable.ic_list_item_debt_task, icon(loan));

		// The location tab leaves only Shop, the single type 2 task.
		tab(2, 1);
		assertEquals("Shop", text(list.getAdapter().getView(0, null, list), R.id.tvTitle));
		tab(0, 3);
		activity.findViewById(R.id.action_search).performClick();
		idle();
		SearchView search = (SearchView) activity.findViewById(R.id.action_search);
		// The upper-case "MAIN" still finds "Main st", so the search ignores case and also matches
		// the address.
		search.setQuery("MAIN", false);
		waitFor(() -> list.getCount() == 1);
		assertEquals("Main st", text(list.getAdapter().getView(0, null, list), R.id.tvSubTitle));
	}

	/** The typed search stays in the box across a tab change and filters the new tab; clearing it shows the tab's rows. */
	@Test
	public void searchSurvivesTabChange() throws Exception {
		seed(1, true, "Dog", 1000, 0, "", 0, 0);
		seed(2, true, "Shop", 0, 0, "x", 0, 10);
		seed(2, true, "Bank", 0, 0, "y", 0, 10);
		seed(3, true, "Loan", 1000, 0, "", 0, 0);
		openList(4);
		activity.findViewById(R.id.action_search).performClick();
		idle();
		((SearchView) activity.findViewById(R.id.action_search)).setQuery("o", false);
		// "o" matches Dog, Shop and Loan by title; Bank, whose address "y" has no "o" either,
		// drops out.
		waitFor(() -> list.getCount() == 3);

		// On the location tab the kept query still applies, so only Shop of the two location tasks
		// remains; clearing it brings back both.
		tab(2, 1);
		assertEquals("Shop", text(list.getAdapter().getView(0, null, list), R.id.tvTitle));
		SearchView search = (SearchView) activity.findViewById(R.id.action_search);
		assertEquals("o", search.getQuery().toString());
		search.setQuery("", false);
		waitFor(() -> list.getCount() == 2);
	}

	/** Rule: the row parameter: time left, over a month, expired, completed, suspended, in radius. */
	@Test
	public void rowParameterByTimeStateAndDistance() throws Exception {
		long now = System.currentTimeMillis();
		// 93,930,000 ms = 1 d (86,400,000) + 2 h (7,200,000) + 5 min (300,000) + 30 s; the spare
		// 30 s keeps the text at "5 min" while the test runs.
		seed(1, true, "Soon", now + 93930000, 0, "", 0, 0);
		// 40 days is beyond a month, so no count of days is shown.
		seed(1, true, "Far", now + 40 * 86400000L, 0, "", 0, 0);
		seed(1, true, "Past", now - 1000, 0, "", 0, 0);
		// Inactive with a future time: the state wins and the row shows "completed".
		seed(1, false, "Done", now + 3600000, 0, "", 0, 0);
		seed(2, true, "Paused", 0, now + 3600000, "a", 1, 10);
		seed(2, true, "Entered", 0, Long.MAX_VALUE, "b", 1, 10);
		seed(2, true, "Near", 0, 0, "c", 0.001, 1000);
		seed(2, true, "Resumed", 0, now - 1000, "d", 0.01, 1000);
		openList(8);
		// The distance-based parameters need a location; a new Location("gps") sits at latitude
		// and longitude 0, which Near and Resumed are measured from.
		activity.sendBroadcast(new Intent(LocationService.BROADCAST_LOCATION_ACTION)
				.putExtra(LocationService.EXTRA_LAST_KNOWN_LOCATION, new Location("gps")));
		idle();

		assertEquals("1 d 2 h 5 min", param(list, "Soon"));
		assertEquals("over a month", param(list, "Far"));
		assertEquals("expired", param(list, "Past"));
		assertEquals("completed", param(list, "Done"));
		assertEquals("suspended", param(list, "Paused"));
		assertEquals("in radius", param(list, "Entered"));
		assertEquals("in radius", param(list, "Near"));
		assertEquals("105 m", param(list, "Resumed"));
	}

	/** action_new_task opens the typed tab's editor; the "all" tab shows per-type items. */
	@Test
	public void newTaskMenuFollowsTheTab() throws Exception {
		openList(0);
		// The menu is read from the ActionMenuView that holds the search action, so item
		// visibility can be checked directly.
		Menu menu = ((ActionMenuView) activity.findViewById(R.id.action_search).getParent()).getMenu();
		tab(1, 0);
		assertFalse(menu.findItem(R.id.action_new_time_task).isVisible());
		shadowOf(activity).clickMenuItem(R.id.action_new_task);
		assertEquals(TimeTaskActivity.class.getName(), startedClass(activity));

		tab(0, 0);
		assertTrue(menu.findItem(R.id.action_new_location_task).isVisible());
		shadowOf(activity).clickMenuItem(R.id.action_new_task);
		// On the "all" tab the generic item starts nothing; a type is chosen through the per-type
		// items instead.
		assertNull(startedClass(activity));
		shadowOf(activity).clickMenuItem(R.id.action_new_debt_task);
		assertEquals(DebtTaskActivity.class.getName(), startedClass(activity));
	}

	/** A row click opens the task's editor showing its stored values. */
	@Test
	public void rowClickOpensEditorWithStoredTask() throws Exception {
		seed(1, true, "Other", 1000, 0, "", 0, 0);
		long id = seed(1, true, "Dentist", 1000, 0, "", 0, 0);
		openList(2);
		int pos = position("Dentist");
		// The row view, its position and its adapter id are passed as a real tap would pass them.
		list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));

		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The editor receives the clicked row's database id, not its list position.
		assertEquals(id, intent.getLongExtra(TaskActivity.EXTRA_RECORD_ID, 0));
		TimeTaskActivity editor = Robolectric.buildActivity(TimeTaskActivity.class, intent).setup().get();
		assertEquals("Dentist", ((EditText) editor.findViewById(R.id.editObject)).getText().toString());
	}

	/** Checked rows are removed after confirmation and the list reloads. */
	@Test
	public void removeCheckedTasksAfterConfirmation() throws Exception {
		seed(1, true, "A", 1000, 0, "", 0, 0);
		seed(2, true, "B", 0, 0, "x", 0, 10);
		seed(3, true, "C", 1000, 0, "", 0, 0);
		openList(3);
		list.setItemChecked(position("A"), true);
		list.setItemChecked(position("C"), true);
		// Checking rows starts the selection state; idling lets the remove action show before it
		// is clicked.
		idle();
		activity.findViewById(R.id.action_remove).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(() -> list.getCount() == 1);
		DatabaseAdapter db = new DatabaseAdapter();
		// Type 0, no text and day 0 fetch every stored task.
		Cursor c = db.tableTasks_FetchAllRecords(0, null, 0);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals("B", c.getString(c.getColumnIndex("title")));
		c.close();
		db.close();
	}

	/** Checked rows are written to exchange.yanote and offered through a send chooser. */
	@Test
	public void shareCheckedTasksWritesFileAndOffersChooser() throws Exception {
		seed(1, true, "A", 1000, 0, "", 0, 0);
		seed(2, true, "B", 0, 0, "Main st", 0, 10);
		seed(3, true, "C", 1000, 0, "", 0, 0);
		openList(3);
		list.setItemChecked(position("A"), true);
		list.setItemChecked(position("B"), true);
		idle();
		activity.findViewById(R.id.action_share).performClick();
		idle();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(activity.getExternalCacheDir(), "exchange.yanote"), file);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals(1, json.getInt("version"));
		assertFalse(json.getString("device_id").isEmpty());
		JSONArray tasks = json.getJSONArray("tasks_array");
		assertEquals(2, tasks.length());
		String titles = tasks.getJSONObject(0).getString("title") + tasks.getJSONObject(1).getString("title");
		// The order of tasks in the file isn't fixed, so both orders are accepted.
		assertTrue(titles.equals("AB") || titles.equals("BA"));
		// indexOf('B') gives B's index in the array: for "AB" it is 1, for "BA" 0.
		assertEquals("Main st", tasks.getJSONObject(titles.indexOf('B')).getString("address"));
	}
}
