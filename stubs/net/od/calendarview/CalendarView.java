// Stand-in for the net.od CalendarView library: a month grid built in code that marks days with events.
package net.od.calendarview;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CalendarView extends LinearLayout {

	/** An event at a moment in time; inactive events are marked in a paler colour. */
	public static class Event {
		final long mTime;
		final boolean mInactive;

		public Event(long time, boolean inactive) {
			mTime = time;
			mInactive = inactive;
		}
	}

	/** month is 0-based, as in Calendar. */
	public interface OnDateChangeListener {
		void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth, int evCounts);
	}

	/** day is the local midnight of the tapped day. */
	public interface OnDateTappedListener {
		void onDayTapped(CalendarView view, long day, int evCounts);
	}

	private static final int COLOR_ACTIVE = Color.rgb(0x90, 0xCA, 0xF9);
	private static final int COLOR_INACTIVE = Color.rgb(0xE0, 0xE0, 0xE0);
	private static final int COLOR_SELECTED = Color.rgb(0xFF, 0xCC, 0x80);

	private final Calendar mMonth = Calendar.getInstance();
	private final TextView mTitle;
	private final TextView[] mWeekdays = new TextView[7];
	private final TextView[] mDays = new TextView[42];
	private int mFirstDayOfWeek = mMonth.getFirstDayOfWeek();
	private long mSelected = -1;
	private List<Event> mEvents = new ArrayList<Event>();
	private OnDateChangeListener mOnDateChangeListener;
	private OnDateTappedListener mOnDateTappedListener;

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mMonth.set(mMonth.get(Calendar.YEAR), mMonth.get(Calendar.MONTH), 1, 0, 0, 0);
		mMonth.set(Calendar.MILLISECOND, 0);

		LinearLayout header = addRow();
		mTitle = addCell(header);
		addMonthButton(header, "<", -1, 0);
		addMonthButton(header, ">", 1, 2);
		LinearLayout weekdays = addRow();
		for (int i = 0; i < 7; i++)
			mWeekdays[i] = addCell(weekdays);
		OnClickListener dayClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				onDayClick((Long) v.getTag());
			}
		};
		for (int i = 0; i < mDays.length; i++) {
			if (i % 7 == 0)
				addRow();
			mDays[i] = addCell((LinearLayout) getChildAt(getChildCount() - 1));
			mDays[i].setPadding(0, 16, 0, 16);
			mDays[i].setOnClickListener(dayClick);
		}
		refresh();
	}

	private LinearLayout addRow() {
		LinearLayout row = new LinearLayout(getContext());
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return row;
	}

	private TextView addCell(LinearLayout row) {
		TextView cell = new TextView(getContext());
		cell.setGravity(Gravity.CENTER);
		row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return cell;
	}

	private void addMonthButton(LinearLayout row, String text, final int step, int index) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMonth.add(Calendar.MONTH, step);
				refresh();
			}
		});
		row.addView(button, index, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setFirstDayOfWeek(int firstDayOfWeek) {
		mFirstDayOfWeek = firstDayOfWeek;
		refresh();
	}

	public void setOnDateChangeListener(OnDateChangeListener listener) {
		mOnDateChangeListener = listener;
	}

	public void setOnDateTappedListener(OnDateTappedListener listener) {
		mOnDateTappedListener = listener;
	}

	public void setEvents(List<Event> events) {
		mEvents = events;
		refresh();
	}

	/** Redraws the month, the event marks and today's mark. */
	public void refresh() {
		mTitle.setText(new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(mMonth.getTime()));
		Calendar c = (Calendar) mMonth.clone();
		for (int i = 0; i < 7; i++) {
			c.set(Calendar.DAY_OF_WEEK, (mFirstDayOfWeek - 1 + i) % 7 + 1);
			mWeekdays[i].setText(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
		}
		c = (Calendar) mMonth.clone();
		c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - mFirstDayOfWeek + 7) % 7));
		Calendar today = Calendar.getInstance();
		for (TextView day : mDays) {
			long start = c.getTimeInMillis();
			boolean isToday = c.get(Calendar.YEAR) == today.get(Calendar.YEAR)
					&& c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
			boolean inMonth = c.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH);
			day.setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
			day.setTag(start);
			c.add(Calendar.DAY_OF_MONTH, 1);
			long end = c.getTimeInMillis();
			day.setBackgroundColor(start == mSelected ? COLOR_SELECTED
					: countEvents(start, end, false) > 0 ? COLOR_ACTIVE
					: countEvents(start, end, true) > 0 ? COLOR_INACTIVE : Color.TRANSPARENT);
			day.setTextColor(isToday ? Color.RED : inMonth ? Color.BLACK : Color.GRAY);
			day.setTypeface(null, isToday ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	private void onDayClick(long day) {
		mSelected = day;
		refresh();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day);
		int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH), dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		c.add(Calendar.DAY_OF_MONTH, 1);
		int count = countEvents(day, c.getTimeInMillis(), false) + countEvents(day, c.getTimeInMillis(), true);
		if (mOnDateChangeListener != null)
			mOnDateChangeListener.onSelectedDayChange(this, year, month, dayOfMonth, count);
		if (mOnDateTappedListener != null)
			mOnDateTappedListener.onDayTapped(this, day, count);
	}

	/** Events from start (inclusive) to end (exclusive) that are inactive, or active. */
	private int countEvents(long start, long end, boolean inactive) {
		int count = 0;
		for (Event e : mEvents)
			if (e.mTime >= start && e.mTime < end && e.mInactive == inactive)
				count++;
		return count;
	}
}
