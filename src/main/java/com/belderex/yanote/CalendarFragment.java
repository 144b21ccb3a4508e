/*
 * Shows a month calendar whose event markers come from a task loader over a database adapter, and
 * passes the calendar's date-change and day-tap callbacks on to the host activity. The adapter is
 * created in onCreate and closed in onDestroy. The loader is started in onActivityCreated, which
 * runs after onCreateView has set up the calendar view that onLoadFinished fills. Two buttons open
 * the location and debt task screens. A refresh with a non-null location redraws the calendar.
 */
package com.belderex.yanote;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.belderex.yanote.database.DatabaseAdapter;
import com.belderex.yanote.database.TasksLoader;
import com.belderex.yanote.interfaces.RefreshContent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.od.calendarview.CalendarView;
import net.od.calendarview.CalendarView.Event;
import net.od.calendarview.CalendarView.OnDateChangeListener;
import net.od.calendarview.CalendarView.OnDateTappedListener;

public class CalendarFragment extends Fragment implements OnDateChangeListener, OnDateTappedListener,
		LoaderCallbacks<Cursor>, RefreshContent {

	private static final int ID_TASK_LOADER = 0;

	OnDateChangeListener mOnDateChangeListener;
	OnDateTappedListener mOnDateTappedListener;

	private DatabaseAdapter mDbAdapter;

	private CalendarView mCalendarView;

	public static CalendarFragment newInstance() {
		CalendarFragment fragment = new CalendarFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter lasts for the whole fragment and is handed to every loader created here, so
		// it must exist before onActivityCreated starts the loader.
		mDbAdapter = new DatabaseAdapter();
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDbAdapter.close();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starting the loader here, after onCreateView, means mCalendarView is already assigned
		// when onLoadFinished delivers rows.
		getLoaderManager().initLoader(ID_TASK_LOADER, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_calendar, container, false);

		mCalendarView = (CalendarView) view.findViewById(R.id.calendarView1);
		// Takes the first weekday from the default locale, so the grid starts on Sunday or Monday
		// to match the device's region.
		mCalendarView.setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());

		mCalendarView.setOnDateTappedListener(this);
		mCalendarView.setOnDateChangeListener(this);

		view.findViewById(R.id.btnLocation).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startLocationTaskActivity();

			}
		});
		view.findViewById(R.id.btnDebt).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startDebtTaskActivity();

			}
		});
		return view;
	}

	private void startDebtTaskActivity() {
		Intent intent = new Intent(getActivity(), DebtTaskActivity.class);
		startActivity(intent);

	}

	private void startLocationTaskActivity() {
		Intent intent = new Intent(getActivity(), LocationTaskActivity.class);
		startActivity(intent);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement both listener interfaces, or attaching fails with a
		// ClassCastException that names the activity.
		try {
			mOnDateChangeListener = (OnDateChangeListener) activity;
			mOnDateTappedListener = (OnDateTappedListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnDateChangeListener and OnDateTappedListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach so that callbacks arriving afterwards are dropped by the null checks
		// below instead of reaching a detached activity.
		mOnDateChangeListener = null;
		mOnDateTappedListener = null;
	}

	@Override
	public void onSelectedDayChange(CalendarView calView, int year, int month, int dayOfMonth, int evCounts) {
		if (mOnDateChangeListener != null) {
			mOnDateChangeListener.onSelectedDayChange(calView, year, month, dayOfMonth, evCounts);
		}
	}

	@Override
	public void onDayTapped(CalendarView calendarEventsView, long startDay, int evCounts) {
		if (mOnDateTappedListener != null) {
			mOnDateTappedListener.onDayTapped(calendarEventsView, startDay, evCounts);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loads rows for DatabaseAdapter.ID_TIME_TASK; each row must provide the task_time and
		// is_active columns read in onLoadFinished.
		return new TasksLoader(getActivity(), mDbAdapter, DatabaseAdapter.ID_TIME_TASK, null, 0L);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// An empty cursor clears the calendar's previous events.
		List<Event> events = new ArrayList<CalendarView.Event>();
		if (data.moveToFirst()) {
			do {
				// A task with is_active equal to 0 becomes an inactive event; any other value,
				// such as 1, marks it active.
				boolean inactive = data.getInt(data.getColumnIndex("is_active")) == 0;

				events.add(new Event(data.getLong(data.getColumnIndex("task_time")), inactive));
			} while (data.moveToNext());
		}
		mCalendarView.setEvents(events);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Null locations are ignored; otherwise the calendar redraws itself without reloading the
	 * cursor.
	 */
	@Override
	public void onRefreshContent(Location location) {
		if (location != null) {
			mCalendarView.refresh();
		}
	}

}
