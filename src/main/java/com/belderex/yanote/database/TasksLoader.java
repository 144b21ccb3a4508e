/*
 * Loads tasks filtered by type, search text and day, off the main thread, through
 * DatabaseAdapter.tableTasks_FetchAllRecords. Each cursor is registered with a
 * ForceLoadContentObserver and watches TableTasks.URI, which DatabaseAdapter signals after task
 * writes. A data change therefore marks the loader for reload. On start, the last cursor is shown
 * at once and a new load runs only if needed.
 */
package com.belderex.yanote.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

public class TasksLoader extends CursorLoader
{
	private final DatabaseAdapter mDbAdapter;
	private final int mTaskId;
	/**
	 * When the watched cursor reports a change, this observer triggers a fresh background load.
	 */
	private final Loader<Cursor>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
	private Cursor mCursor;
	private String mSubStr;
	private long mDay;
	
	public TasksLoader(Context context, DatabaseAdapter dbAdapter, int taskId, String subStr, long day)
	{
		super(context);
		mDbAdapter = dbAdapter;
		mTaskId = taskId;
		mSubStr = subStr;
		mDay = day;
	}

	@Override
	public Cursor loadInBackground()
	{
		mCursor = mDbAdapter.tableTasks_FetchAllRecords(mTaskId, mSubStr, mDay);
		mCursor.registerContentObserver(mObserver);
		// Links the cursor to the URI that notifyChange in DatabaseAdapter signals.
		mCursor.setNotificationUri(getContext().getContentResolver(), TableTasks.URI);
		return mCursor;
	}

	@Override
	protected void onStartLoading()
	{
		if (mCursor != null)
		{
			// Deliver any previously loaded data immediately.
			deliverResult(mCursor);
		}

		// Has the content changed since the last load?
		boolean contentChanged = takeContentChanged();

		// Reloads when nothing has been loaded yet or a change arrived while the loader was
		// stopped.
		if (contentChanged || mCursor == null)
			forceLoad(); // load it in the background
	}
}
