/*
 * Shows tasks in a list that is filtered by the selected tab, by the action bar search text and,
 * when created with a day, by that day. Changing the tab or the query updates the fields that
 * onCreateLoader reads and then restarts one loader; its cursor is swapped into the inner adapter,
 * which builds each row by hand. A long press starts a multi-select action mode that shares the
 * checked tasks or deletes them once the confirm dialog is accepted. onRefreshContent updates the
 * shared time and location that rows are measured against, then redraws the visible rows. The tab,
 * search text and last location are kept across recreation through the saved state.
 */
package com.belderex.yanote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belderex.yanote.database.DatabaseAdapter;
import com.belderex.yanote.database.TasksLoader;
import com.belderex.yanote.dialog.ConfirmDialogFragment;
import com.belderex.yanote.interfaces.RefreshContent;
import com.belderex.yanote.share.ShareAdapter;
import com.belderex.yanote.utils.MixUtils;
import com.belderex.yanote.widget.SingleTabWidget;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Acts as its own listener for the list, the loader, the search view and the confirm dialog.
 * mTaskId, mSearchText and mSelectedDay are read only when a loader is created, so each must be
 * set before restartLoader is called.
 */
public class TasksListFragment extends ListFragment implements
		AbsListView.MultiChoiceModeListener, LoaderManager.LoaderCallbacks<Cursor>,
		SearchView.OnQueryTextListener,
		ConfirmDialogFragment.OnConfirmDialogListener, RefreshContent {	

	/**
	 * The one loader id used by initLoader and by every restartLoader, so each restart replaces
	 * the same query.
	 */
	public static final int ID_TASK_LOADER = 0;
	private static final String KEY_TASK_ID = "key_task_id";
	private static final String KEY_LAST_KNOWN_LOCATION = "key_last_known_location";
	private static final String KEY_SEARCH_TEXT = "key_search_text";
	private static final String TAG_CONFIRM_RECORD_REMOVE = "confirm_record_remove";
	/**
	 * Created in onCreate and closed in onDestroy. It is handed to every TasksLoader and is also
	 * used directly for deletes.
	 */
	private DatabaseAdapter mDbAdapter;
	private ListCursorAdapter mCursorAdapter;
	/**
	 * The last non-null location passed to onRefreshContent, or restored from state. While it is
	 * null, location rows show "?".
	 */
	private Location mCurrentLocation;
	/**
	 * Every row's remaining time and suspended state is measured against this one snapshot rather
	 * than the clock at bind time, so all rows agree. It changes only in onCreate and
	 * onRefreshContent.
	 */
	private long mCurrentTime;
	private String mSearchText;
	private Menu mMenu;
	private MenuItem mSearchViewMenuItem;
	private SearchView mSearchView;
	/**
	 * 0 means the all-tasks tab; otherwise it holds a task type id. It is set straight from the
	 * tab index, so the tab order must match the type ids.
	 */
	private int mTaskId = 0;
	/**
	 * 0 means no day was given. A positive value hides the tabs, is passed to the loader and
	 * becomes the time of new time tasks.
	 */
	private long mSelectedDay = 0;
	private ActionMode mActionMode;
	private ListView mListView;
	/**
	 * Last state reported by the scroll listener; onRefreshContent does nothing unless this is
	 * idle.
	 */
	private int mScrollState = 0;

	public static TasksListFragment newInstance() {
		TasksListFragment fragment = new TasksListFragment();
		return fragment;
	}

	/**
	 * The value is stored under "day" and read back in onCreate; any positive value puts the
	 * fragment into single-day mode.
	 */
	public static TasksListFragment newInstance(long day) {
		TasksListFragment fragment = new TasksListFragment();
		Bundle args = new Bundle();
		args.putLong("day", day);
		fragment.setArguments(args);
		return fragment;
	}

	protected void setTaskId(int taskId) {
		mTaskId = taskId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments exist only when the fragment is built through newInstance(day), so otherwise
		// mSelectedDay stays 0.
		Bundle args = getArguments();
		if (args != null) {
			mSelectedDay = getArguments().getLong("day");
		}

		// A restored tab here overrides any value set through setTaskId. The saved location may be
		// null.
		if (savedInstanceState != null) {
			mSearchText = savedInstanceState.getString(KEY_SEARCH_TEXT);
			mTaskId = savedInstanceState.getInt(KEY_TASK_ID);
			mCurrentLocation = savedInstanceState
					.getParcelable(KEY_LAST_KNOWN_LOCATION);
		}

		mCurrentTime = System.currentTimeMillis();
		mDbAdapter = new DatabaseAdapter();

		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
		// fragment.
		setHasOptionsMenu(true);

	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater
				.inflate(R.layout.fragment_tasks_list, container, false);

		mListView = (ListView) view.findViewById(android.R.id.list);
		// Only the scroll state is recorded, so refreshes can be held back during a scroll.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// Tabs are added in the order all, time, location, debt, giving indexes 0 to 3. These
		// indexes are used directly as mTaskId.
		SingleTabWidget tabWidget = (SingleTabWidget) view
				.findViewById(R.id.tabWidget);

		tabWidget.setLayout(R.layout.single_tab_indicator);

		tabWidget
				.addTab(R.drawable.fragment_tasks_tab_all_tasks_selector);
		tabWidget
				.addTab(R.drawable.fragment_tasks_tab_time_task_selector);
		tabWidget
				.addTab(R.drawable.fragment_tasks_tab_location_task_selector);
		tabWidget
				.addTab(R.drawable.fragment_tasks_tab_debt_task_selector);

		tabWidget.setOnTabChangedListener(new SingleTabWidget.OnTabChangedListener() {

			@Override
			public void onTabChanged(int tabIndex) {
				// This must come before restartLoader because onCreateLoader reads mTaskId.
				mTaskId = tabIndex;
				getLoaderManager().restartLoader(ID_TASK_LOADER, null,
						TasksListFragment.this);

				// The rebuild collapses the old search view, which would report "" as the query.
				if (mSearchView != null)
					mSearchView.setOnQueryTextListener(null);
				// Rebuilding the menu reruns onCreateOptionsMenu, which installs a new search view
				// holding mSearchText. It also reruns onPrepareOptionsMenu, which shows or hides
				// the per-type new-task items for the new tab.
				ActivityCompat.invalidateOptionsMenu(getActivity());
			}

		});

		// A single day shows only time tasks, so the tabs are hidden and mTaskId is forced to 1
		// before the tab is selected, since selecting it creates the loader with mTaskId.
		if (mSelectedDay > 0) {// a single day shows only time tasks, without tabs
			tabWidget.setVisibility(View.GONE);
			mTaskId = DatabaseAdapter.ID_TIME_TASK;
		}
		// mTaskId may already hold a tab restored in onCreate, so this also brings back the tab
		// the user last chose.
		tabWidget.setCurrentTab(mTaskId);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter stays open for the fragment's whole life because later loaders and deletes
		// still use it.
		mDbAdapter.close();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final String[] columnNames = {};
		final int[] viewIds = {};
		// The cursor is null until onLoadFinished swaps in the first result.
		mCursorAdapter = new ListCursorAdapter(getActivity(),
				R.layout.fragment_tasks_list_item, null, columnNames, viewIds);

		setListAdapter(mCursorAdapter);

		ListView listView = getListView();
		// In modal mode a long press starts the action mode handled by the ActionMode callbacks
		// below, and tapping rows then toggles their checked state.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(this);
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));

		// The 5 dp padding and clipToPadding(false) leave a margin around the list, while rows
		// still scroll through the padded area.
		int padding = (int) MixUtils.dipToPixels(getActivity(), 5);
		listView.setPadding(padding, padding, padding, padding);
		listView.setClipToPadding(false);

		// initLoader reuses an existing loader with this id, for example after recreation, instead
		// of running the query again.
		getLoaderManager().initLoader(ID_TASK_LOADER, null, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so that onPrepareOptionsMenu can find the new-task items.
		mMenu = menu;
		inflater.inflate(R.menu.fragment_tasks_list, menu);

		mSearchViewMenuItem = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) mSearchViewMenuItem.getActionView();
		// The listener is attached only after setSearchText has expanded or collapsed the item to
		// match mSearchText.
		setSearchText(mSearchText);
		mSearchView.setOnQueryTextListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// On the all-tasks tab (mTaskId 0), action_new_task is left to super; onPrepareOptionsMenu
		// shows the three per-type items there instead.
		switch (item.getItemId()) {
		case android.R.id.home:
			break;

		case R.id.action_new_task:
			// task type: 1 - time, 2 - location, 3 - debt
			switch (mTaskId) {
			case DatabaseAdapter.ID_TIME_TASK:
				startTimeTaskActivity(0);
				break;
			case DatabaseAdapter.ID_LOCATION_TASK:
				startLocationTaskActivity(0);
				break;
			case DatabaseAdapter.ID_DEBT_TASK:
				startDebtTaskActivity(0);
				break;
			default:
				return super.onOptionsItemSelected(item);
			}
			break;

		case R.id.action_new_time_task:
			startTimeTaskActivity(0);
			break;
		case R.id.action_new_location_task:
			startLocationTaskActivity(0);
			break;
		case R.id.action_new_debt_task:
			startDebtTaskActivity(0);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * recordId 0 opens an empty editor for a new task, while list clicks pass the row id of an
	 * existing one.
	 */
	private void startDebtTaskActivity(long recordId) {
		Intent intent = new Intent(getActivity(), DebtTaskActivity.class);
		intent.putExtra(TaskActivity.EXTRA_RECORD_ID, recordId);
		startActivity(intent);
	}

	private void startLocationTaskActivity(long recordId) {
		Intent intent = new Intent(getActivity(), LocationTaskActivity.class);
		intent.putExtra(TaskActivity.EXTRA_RECORD_ID, recordId);
		startActivity(intent);
	}

	private void startTimeTaskActivity(long recordId) {
		Intent intent = new Intent(getActivity(), TimeTaskActivity.class);
		intent.putExtra(TaskActivity.EXTRA_RECORD_ID, recordId);

		// In single-day mode, a new time task starts at the selected day.
		if (mSelectedDay > 0) {
			intent.putExtra(TimeTaskActivity.EXTRA_TASK_TIME, mSelectedDay);
		}

		startActivity(intent);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// mMenu is null until onCreateOptionsMenu has run once.
		if (mMenu != null) {
			MenuItem itemTime = mMenu.findItem(R.id.action_new_time_task);
			MenuItem itemLocation = mMenu
					.findItem(R.id.action_new_location_task);
			MenuItem itemDebt = mMenu.findItem(R.id.action_new_debt_task);

			if (mTaskId == 0) {
				itemTime.setVisible(true);
				itemLocation.setVisible(true);
				itemDebt.setVisible(true);
			} else {
				itemTime.setVisible(false);
				itemLocation.setVisible(false);
				itemDebt.setVisible(false);
			}
		}
	}

	/**
	 * Non-empty text expands the search item and null or empty text collapses it. The query is set
	 * in a posted runnable, so it is applied after the expand or collapse. clearFocus stops the
	 * keyboard from opening. This needs mSearchView, which onCreateOptionsMenu sets, and it
	 * dereferences it without a check.
	 */
	private void setSearchText(final String s) {
		if (mSearchViewMenuItem != null) {
			if (TextUtils.isEmpty(s)) {
				mSearchViewMenuItem.collapseActionView();
			} else {
				mSearchViewMenuItem.expandActionView();
			}
		}
		mSearchView.post(new Runnable() {
			@Override
			public void run() {
				mSearchView.setQuery(s, false);
				mSearchView.clearFocus();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_SEARCH_TEXT, mSearchText);
		outState.putInt(KEY_TASK_ID, mTaskId);
		outState.putParcelable(KEY_LAST_KNOWN_LOCATION, mCurrentLocation);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long recordId) {
		super.onListItemClick(l, v, position, recordId);

		// CursorAdapter.getItem returns the shared cursor moved to this position, so task_type is
		// read from the clicked row. recordId is the row id the adapter supplies for that row.
		Cursor cursor = (Cursor) mCursorAdapter.getItem(position);
		int taskType = cursor.getInt(cursor
				.getColumnIndex("task_type"));

		switch (taskType) {
		case DatabaseAdapter.ID_TIME_TASK:
			startTimeTaskActivity(recordId);
			break;
		case DatabaseAdapter.ID_LOCATION_TASK:
			startLocationTaskActivity(recordId);
			break;
		case DatabaseAdapter.ID_DEBT_TASK:
			startDebtTaskActivity(recordId);
			break;

		}

		// Clears the query after a task is opened, so the list is not left filtered.
		setSearchText(null);
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		// The action mode title shows how many rows are checked, for example "3".
		mode.setTitle("" + getListView().getCheckedItemCount());
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		boolean isHandled = true;
		switch (item.getItemId()) {

		case R.id.action_share:

			// Action mode is closed here even when sharing fails, since shareListItems reports
			// errors only as a toast.
			shareListItems();
			setSearchText(null);
			closeActionMode();
			break;

		// This only asks for confirmation. The action mode stays open so that onDialogConfirm can
		// still read the checked ids.
		case R.id.action_remove:
			showConfirmRemoveRecordDialog();
			setSearchText(null);
			break;

		default:
			isHandled = false;
			break;
		}

		return isHandled;
	}

	/**
	 * mActionMode is null whenever no action mode is active, so calling this then does nothing.
	 */
	private void closeActionMode() {
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	private void shareListItems() {
		ShareAdapter share = new ShareAdapter(getActivity());

		try {
			// CursorAdapter has stable ids, so these are the row ids of the checked tasks.
			Intent intent = share.shareTasks(getListView()
					.getCheckedItemIds());

			startActivity(Intent.createChooser(intent,
					getString(R.string.title_shared_task_choose_transport)));

		} catch (IOException e) {
			// On failure no chooser is started, and the exception message is shown as a toast.
			e.printStackTrace();

			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void showConfirmRemoveRecordDialog() {
		ConfirmDialogFragment dlg = ConfirmDialogFragment
				.newInstance(getString(R.string.message_confirm_remove_task_records));
		// Set as the target fragment; the answer arrives in onDialogConfirm or onDialogCancel,
		// carrying TAG_CONFIRM_RECORD_REMOVE.
		dlg.setTargetFragment(this, 0);
		dlg.show(getFragmentManager(), TAG_CONFIRM_RECORD_REMOVE);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Kept so that closeActionMode can end the mode after sharing.
		mActionMode = mode;

		mode.setTitle("" + getListView().getCheckedItemCount());

		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.fragment_tasks_list_action_mode, menu);

		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		mActionMode = null;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// The action menu inflated in onCreateActionMode never needs to change, so this returns
		// false.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Every text change, including an empty one, restarts the loader, so filtering follows
		// each keystroke. The isAdded check keeps getLoaderManager from being called after the
		// fragment has been detached.
		mSearchText = newText;

		if (isAdded()) {
			getLoaderManager().restartLoader(ID_TASK_LOADER, null, this);
		}

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submit adds nothing, because onQueryTextChange has already applied the filter.
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loads tasks filtered by type, search text and selected day.
		return new TasksLoader(getActivity(), mDbAdapter, mTaskId, mSearchText,
				mSelectedDay);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor hands back the old cursor without closing it; the LoaderManager owns and
		// closes loader cursors.
		mCursorAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader releases its cursor.
		mCursorAdapter.swapCursor(null);
	}

	@Override
	public void onDialogConfirm(String tag) {
		if (tag.equals(TAG_CONFIRM_RECORD_REMOVE)) {
			// Deletes every checked row in a single call, reading the ids at the moment of
			// confirmation.
			mDbAdapter.tableTasks_DeleteRecord(getListView().getCheckedItemIds());
		}
	}

	@Override
	public void onDialogCancel(String tag) {
	}

	@Override
	public void onRefreshContent(Location location) {
		// Updates are skipped while the list scrolls. A null location keeps the previous one, but
		// the time snapshot is refreshed. invalidateViews redraws the visible rows, so bindView
		// recomputes each distance and remaining time without a new query.
		if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if(location!=null){
				mCurrentLocation = location;
			}
			
			
			mCurrentTime = System.currentTimeMillis();
			getListView().invalidateViews();
		}
	}

	/**
	 * Binds each row by hand from the cursor, using the fragment's mCurrentTime and
	 * mCurrentLocation. Labels, colors and formatters are loaded once in the constructor and
	 * reused for every row.
	 */
	private class ListCursorAdapter extends SimpleCursorAdapter {

		private Context mContext;
		/**
		 * Units in milliseconds: 1000, 60000, 3600000 and 86400000.
		 */
		private final long secondsInMilli = 1000;
		private final long minutesInMilli = secondsInMilli * 60;
		private final long hoursInMilli = minutesInMilli * 60;
		private final long daysInMilli = hoursInMilli * 24;

		/**
		 * mTimeLabelsArr is read at indexes 0 to 3, while mNearDaysLabelsArr is read at 0 for
		 * today and 1 for tomorrow.
		 */
		private final String[] mTimeLabelsArr;
		private final String[] mNearDaysLabelsArr;
		private final String mTextTimeTaskExpired;
		private String mTextLocationTaskInRadius;
		private final String mTextCompleted;
		private final String mTextSuspended;
		private final String mTextTake;
		private final String mTextGive;

		/**
		 * Built once with the default locale and used only in bindView on the UI thread, since
		 * SimpleDateFormat is not thread-safe.
		 */
		private final SimpleDateFormat mDateTimeFmt;
		private final SimpleDateFormat mTimeFmt;
		private final StringBuilder mStringBuilder;
		private final int textParamColor;
		private final int textParamExpiredColor;
		private final int textParamCompletedColor;
		private final int textParamSuspendedColor;

		public ListCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			// The empty from/to arrays mean all binding is done in bindView.
			super(context, layout, c, from, to, FLAG_REGISTER_CONTENT_OBSERVER);

			Locale locale = Locale.getDefault();
			mContext = context;
			Resources res = context.getResources();

			mTimeLabelsArr = res
					.getStringArray(R.array.arr_time_format_lables);
			mNearDaysLabelsArr = context.getResources().getStringArray(
					R.array.arr_near_days_format_lables);

			mTextTimeTaskExpired = context.getString(R.string.text_time_task_expired);
			mTextLocationTaskInRadius = context.getString(R.string.text_location_task_in_radius);
			mTextCompleted = context.getString(R.string.text_task_completed);
			mTextSuspended = context.getString(R.string.text_task_suspended);
			// The label and ": " become the prefix of subject_name in the debt line.
			mTextTake = context.getString(R.string.action_new_debt_task_take) + ": ";
			mTextGive = context.getString(R.string.action_new_debt_task_give) + ": ";

			String timeFormatStr  = "d MMMM yyyy - H:mm";
			mDateTimeFmt = new SimpleDateFormat(timeFormatStr, locale);
			mTimeFmt = new SimpleDateFormat("H:mm", locale);
			mStringBuilder = new StringBuilder();

			textParamColor = res.getColor(R.color.task_list_item_info_color);
			textParamExpiredColor = res
					.getColor(R.color.task_list_item_info_expired_color);
			textParamCompletedColor = res
					.getColor(R.color.task_list_item_info_completed_color);
			textParamSuspendedColor = res.getColor(
					R.color.task_list_item_info_suspended_color);
		}

		/**
		 * Row views are recycled, so every color, paint flag, visibility and icon is set on each
		 * call; nothing can be left over from an earlier row.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			TextView tvDebtTitle = (TextView) view.findViewById(R.id.tvDebtTitle);
			TextView tvSubTitle = (TextView) view.findViewById(R.id.tvSubTitle);
			TextView tvParam = (TextView) view.findViewById(R.id.tvParam);
			ImageView ivPicture = (ImageView) view
					.findViewById(R.id.ivPicture);
			ImageView ivTask = (ImageView) view.findViewById(R.id.ivTask);

			// Resets the color first because a recycled view may still carry the expired,
			// completed or suspended color.
			tvParam.setTextColor(textParamColor);

			String title = cursor.getString(cursor.getColumnIndex("title"));
			tvTitle.setText(title);
			
			int isActive = cursor.getInt(cursor
					.getColumnIndex("is_active"));
			
			// is_active 0 marks a completed task. The strike-through flag is cleared in the other
			// branch so that a reused view does not keep it.
			if (isActive == 0) {
				tvTitle.setPaintFlags(tvTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				tvTitle.setPaintFlags(tvTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			}

			String pictureFileName = cursor.getString(cursor
					.getColumnIndex("picture_file_name"));
			// The picture icon appears only when the row has a picture file name.
			ivPicture.setVisibility(TextUtils.isEmpty(pictureFileName) ? View.GONE
					: View.VISIBLE);

			int taskType = cursor.getInt(cursor
					.getColumnIndex("task_type"));
			
			// task type: 1 - time, 2 - location, 3 - debt
			if (taskType == DatabaseAdapter.ID_LOCATION_TASK) {
				tvDebtTitle.setVisibility(View.GONE);
				ivTask.setImageResource(R.drawable.ic_list_item_location_task);
				String address = cursor.getString(cursor
						.getColumnIndex("address"));
				tvSubTitle.setText(address);

				if (isActive==0) {
					tvParam.setTextColor(textParamCompletedColor);
					tvParam.setText(mTextCompleted);
				} else {
					long nextStartTime = cursor.getLong(cursor
							.getColumnIndex("alarm_time"));

					// alarm_time decides the state. Long.MAX_VALUE shows "in radius". A positive
					// time later than mCurrentTime shows "suspended". Anything else, including 0
					// or a past time, falls through to the live distance check.
					if (nextStartTime == Long.MAX_VALUE) {
						tvParam.setTextColor(textParamExpiredColor);
						tvParam.setText(mTextLocationTaskInRadius);
					} else if (nextStartTime > 0
							&& nextStartTime > mCurrentTime) {
						tvParam.setTextColor(textParamSuspendedColor);
						tvParam.setText(mTextSuspended);
					} else {
						if(mCurrentLocation!=null){
							// The distance to the task point minus its radius decides the text.
							// For example, a distance of 1500 with a radius of 200 gives 1300,
							// which is formatted and shown; a distance of 150 with a radius of 200
							// gives -50, which shows "in radius".
							float dist = MixUtils.getDistance(cursor.getFloat(cursor
									.getColumnIndex("latitude")), cursor.getFloat(cursor
											.getColumnIndex("longitude")), mCurrentLocation.getLatitude(),
											mCurrentLocation.getLongitude());
							
							float radius = cursor.getFloat(cursor
									.getColumnIndex("radius"));
							
							float alarmDist = dist-radius;
							if(alarmDist>0){
								tvParam.setText(MixUtils.formatDist(alarmDist));
							}else{
								tvParam.setTextColor(textParamExpiredColor);
								tvParam.setText(mTextLocationTaskInRadius);
							}
						}else{
							// No location is known yet, so the distance can't be computed.
							tvParam.setText("?");
						}
					}
				}
				
			} else {
				// Time and debt tasks share the same task_time subtitle and status logic below;
				// only the icon and the debt line differ.
				switch (taskType) {
				case DatabaseAdapter.ID_TIME_TASK:
					tvDebtTitle.setVisibility(View.GONE);
					ivTask.setImageResource(R.drawable.ic_list_item_time_task);
					break;

				case DatabaseAdapter.ID_DEBT_TASK:
					tvDebtTitle.setVisibility(View.VISIBLE);
					int isMyDebt = cursor.getInt(cursor.getColumnIndex("is_my_debt"));
					
					if(isMyDebt==0){
						tvDebtTitle.setText(
							mTextGive +
							cursor.getString(cursor
									.getColumnIndex("subject_name")));
					}else{
						tvDebtTitle.setText(
							mTextTake +
							cursor.getString(cursor
									.getColumnIndex("subject_name")));
					}
					
					ivTask.setImageResource(R.drawable.ic_list_item_debt_task);
					break;

				default:
					// Clears the icon for an unknown type so that a recycled row does not show a
					// stale one.
					ivTask.setImageBitmap(null);
					break;
				}

				long taskTime = cursor.getLong(cursor
						.getColumnIndex("task_time"));

				// Subtracting one day from taskTime makes the second isToday true exactly when
				// taskTime falls tomorrow, which picks label 1.
				if (DateUtils.isToday(taskTime)) {
					tvSubTitle.setText(String.format("%s - %s",
							mNearDaysLabelsArr[0],
							mTimeFmt.format(taskTime)));
				} else if (DateUtils.isToday(taskTime - DateUtils.DAY_IN_MILLIS)) {
					tvSubTitle.setText(String.format("%s - %s",
							mNearDaysLabelsArr[1],
							mTimeFmt.format(taskTime)));
				} else {
					tvSubTitle.setText(mDateTimeFmt.format(taskTime));
				}

				if (isActive==0) {
					tvParam.setTextColor(textParamCompletedColor);
					tvParam.setText(mTextCompleted);
				} else {
					// The difference is measured against the snapshot, so a task turns expired
					// only after the next refresh. For example, a task 90 minutes ahead gives
					// 5400000 ms, which is shown as "1 <hour> 30 <min>".
					long timeDiff = taskTime - mCurrentTime;
					if (timeDiff > 0) {
						String strTimeDiff = getParamTimeFormattedString(timeDiff);
						tvParam.setText(strTimeDiff);
					} else {
						tvParam.setTextColor(textParamExpiredColor);
						tvParam.setText(mTextTimeTaskExpired);
					}
				}
			}

		}
		
		/**
		 * Splits the remaining time into days, hours and minutes, each with a label from
		 * mTimeLabelsArr. For example, 1 day 1 h 30 min gives "1 <day> 1 <hour> 30 <min>". More
		 * than 30 whole days gives only the month label, and under one minute gives "<1 <min>".
		 * Reuses one builder, so call it only from the UI thread.
		 */
		private String getParamTimeFormattedString(long difference) {
			// Integer division takes whole days, and each remainder carries on to hours and then
			// to minutes.
			long elapsedDays = difference / daysInMilli;
			difference = difference % daysInMilli;
			long elapsedHours = 0;
			long elapsedMinutes = 0;

			mStringBuilder.setLength(0);
			
			// label indexes: 0 - month, 1 - day, 2 - hour, 3 - minute
			if (elapsedDays > 30) {
				mStringBuilder.append(mTimeLabelsArr[0]);
			} else {
				if (elapsedDays > 0) {
					appendSuffix(mStringBuilder, elapsedDays, 1);
				}

				elapsedHours = difference / hoursInMilli;
				difference = difference % hoursInMilli;
				if (elapsedHours > 0) {
					appendSuffix(mStringBuilder, elapsedHours, 2);
				}

				elapsedMinutes = difference / minutesInMilli;
				difference = difference % minutesInMilli;
				if (elapsedMinutes > 0) {
					appendSuffix(mStringBuilder, elapsedMinutes, 3);
				} else if(elapsedDays == 0 && elapsedHours == 0){
					mStringBuilder.append("<");
					appendSuffix(mStringBuilder, 1, 3);
				}
			}

			return mStringBuilder.toString();
		}

		/**
		 * A space goes before a part only when the builder already holds text. For example, (5, 2)
		 * on an empty builder gives "5 <hour>".
		 */
		private void appendSuffix(StringBuilder sb, long param, int suffixIndex) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(param);
			sb.append(' ');
			sb.append(mTimeLabelsArr[suffixIndex]);
		}
	}

}
