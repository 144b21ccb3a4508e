/*
 * Reads and writes the tasks and favorite-address tables through a database shared via
 * DatabaseManager, opened in the constructor and released by close(). Each insert or update also
 * stores an uppercased copy of the text columns in the default locale, and the search queries
 * match an uppercased substring against those copies. Task writes that change rows (insert, full
 * update, active flag, delete) call notifyChange. It signals observers of TableTasks.URI and
 * reschedules both alarms through MainReceiver. tableTasks_SetAlarmTime and all favorite-address
 * writes skip that step.
 */
package com.belderex.yanote.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.belderex.yanote.MainReceiver;

import java.util.Locale;

public class DatabaseAdapter 
{
	/**
	 * Task type codes stored in COL_TASK_TYPE; the fetch queries below select tasks by these
	 * values.
	 */
	public static final int ID_TIME_TASK = 1;
	public static final int ID_LOCATION_TASK = 2;
	public static final int ID_DEBT_TASK = 3;	

	/**
	 * Durations in milliseconds, comparable with System.currentTimeMillis(); DAY is 86,400,000,
	 * which still fits in an int.
	 */
	private static final int SECOND = 1000;
	private static final int MINUTE = 1000*60;
	private static final int HOUR = 1000*60*60;
	private static final int DAY = 1000*60*60*24;

	// external
	public void close()
	{
		// Pairs with the openDatabase call made in the constructor.
		DatabaseManager.getInstance().closeDatabase();
	}

//------------------------------------------------------------------------------------------------------------------

	// table "favorite_addresses"
	// FETCH ALL RECORDS
	public Cursor tableFavoriteAddresses_FetchAllRecords(String subStr)
	{
		Locale locale = Locale.getDefault();
		// A null search is treated as empty, giving the pattern "%%", which matches every non-null
		// value.
		if(subStr == null) subStr = "";
		// Uppercased the same way as the stored *_UPPER columns, so letters match regardless of
		// case; for example "home" becomes the pattern "%HOME%".
		subStr = subStr.toUpperCase(locale);
		
		// The text is bound through ? arguments rather than concatenated, but a % or _ inside
		// subStr still acts as a LIKE wildcard.
		String where = TableFavoriteAddresses.COL_TITLE_UPPER + " LIKE ? OR " +
					   TableFavoriteAddresses.COL_ADDRESS_UPPER + " LIKE ?";
		String pattern = "%" + subStr + "%";
		
		// Descending _id puts the most recently inserted addresses first.
		Cursor c = mDb.query(	TableFavoriteAddresses.TABLE_NAME,
								null,
								where,
								new String[] { pattern, pattern },
								null,
								null,
								TableFavoriteAddresses.COL_ID + " DESC");
		return c;
	}
	
	// ADD NEW RECORD
	public long tableFavoriteAddresses_AddNewRecord(String title, String address, double latitude, double longitude, double radius)
	{
		Locale locale = Locale.getDefault();
		// set the values of columns
		ContentValues initialValues = new ContentValues();
		// -- title
		initialValues.put(TableFavoriteAddresses.COL_TITLE, title);
		// title and address must be non-null, since toUpperCase is called on them.
		initialValues.put(TableFavoriteAddresses.COL_TITLE_UPPER, title.toUpperCase(locale));
		// -- address
		initialValues.put(TableFavoriteAddresses.COL_ADDRESS, address);
		initialValues.put(TableFavoriteAddresses.COL_ADDRESS_UPPER, address.toUpperCase(locale));
		// -- latitude
		initialValues.put(TableFavoriteAddresses.COL_LATITUDE, latitude);
		// -- longitude
		initialValues.put(TableFavoriteAddresses.COL_LONGITUDE, longitude);
		// -- radius
		initialValues.put(TableFavoriteAddresses.COL_RADIUS, radius);
		// add new record
		return mDb.insert(TableFavoriteAddresses.TABLE_NAME, null, initialValues);
	}
	
	// DELETE RECORD
	public int tableFavoriteAddresses_DeleteRecord(long recId)
	{
		// recId is concatenated into the clause; since _id is the primary key, the result is 1 or
		// 0 rows deleted.
		return mDb.delete(	TableFavoriteAddresses.TABLE_NAME,
							TableFavoriteAddresses.COL_ID + "=" + recId,
							null);
	}

	// change the title
	public int tableFavoriteAddresses_SetTitle(long recId, String title)
	{
		Locale locale = Locale.getDefault();
		// set the values of columns
		ContentValues initialValues = new ContentValues();
		// -- title
		initialValues.put(TableFavoriteAddresses.COL_TITLE, title);
		initialValues.put(TableFavoriteAddresses.COL_TITLE_UPPER, title.toUpperCase(locale));
		// Changes only the two title columns and returns the number of rows updated; no change
		// notification is sent.
		return mDb.update(	TableFavoriteAddresses.TABLE_NAME,
							initialValues,
							TableFavoriteAddresses.COL_ID + "=" + recId,
							null);
	}

//------------------------------------------------------------------------------------------------------------------
	
	// table "tasks"
	// FETCH TASK RECORDS
	public Cursor tableTasks_FetchActiveLocationTaskRecords()
	{
		// All active location tasks, in no particular order.
		String where = TableTasks.COL_TASK_TYPE + "=" + ID_LOCATION_TASK + " AND " +
					   TableTasks.COL_IS_ACTIVE + "=1";
		
		Cursor c = mDb.query(	TableTasks.TABLE_NAME,
								null,
								where,
								null,
								null,
								null,
								null);
		return c;
	}
	
	public Cursor tableTasks_FetchActiveTimeTaskRecords()
	{
		// Adding one second means only alarms more than a second ahead are returned; for example,
		// with now = 10,000 the query keeps alarm_time > 11,000. Time and debt tasks are both
		// included, ordered so the next alarm due comes first.
		long curTime = System.currentTimeMillis() + SECOND;
		String where = "(" + TableTasks.COL_TASK_TYPE + "=" + ID_TIME_TASK + " OR " +
								TableTasks.COL_TASK_TYPE + "=" + ID_DEBT_TASK + ") AND " + 
					   TableTasks.COL_IS_ACTIVE + "=1 AND " +
					   TableTasks.COL_ALARM_TIME + ">" + curTime;
		
		Cursor c = mDb.query(	TableTasks.TABLE_NAME,
								null,
								where,
								null,
								null,
								null,
								TableTasks.COL_ALARM_TIME);
		return c;
	}
	
	// ADD NEW RECORD
	public long tableTasks_AddNewRecord(int taskType, boolean isActive,
			String title, long taskTime, int alarmTimeId, long alarmTime,
			String address, double latitude, double longitude, double radius,
			boolean isMyDebt, int subjectId, String subjectName, long debtTime,
			String picFileName)
	{
		Locale locale = Locale.getDefault();
		// set the values of columns
		ContentValues initialValues = new ContentValues();
		// -- task type
		initialValues.put(TableTasks.COL_TASK_TYPE, taskType);
		// -- is active
		initialValues.put(TableTasks.COL_IS_ACTIVE, isActive ? 1 : 0);
		// -- title
		initialValues.put(TableTasks.COL_TITLE, title);
		// title, address and subjectName must all be non-null because each is uppercased.
		initialValues.put(TableTasks.COL_TITLE_UPPER, title.toUpperCase(locale));
		// -- task time
		initialValues.put(TableTasks.COL_TASK_TIME, taskTime);
		// -- alarm time id
		initialValues.put(TableTasks.COL_ALARM_TIME_SPINNER_ID, alarmTimeId);
		// -- alarm time
		initialValues.put(TableTasks.COL_ALARM_TIME, alarmTime);
		// -- address
		initialValues.put(TableTasks.COL_ADDRESS, address);
		initialValues.put(TableTasks.COL_ADDRESS_UPPER, address.toUpperCase(locale));
		// -- latitude
		initialValues.put(TableTasks.COL_LATITUDE, latitude);
		// -- longitude
		initialValues.put(TableTasks.COL_LONGITUDE, longitude);
		// -- radius
		initialValues.put(TableTasks.COL_RADIUS, radius);
		// --has to be returned
		initialValues.put(TableTasks.COL_IS_MY_DEBT, isMyDebt ? 1 : 0);
		// --subject id
		initialValues.put(TableTasks.COL_SUBJECT_ID, subjectId);
		// --subject name
		initialValues.put(TableTasks.COL_SUBJECT_NAME, subjectName);
		initialValues.put(TableTasks.COL_SUBJECT_NAME_UPPER, subjectName.toUpperCase(locale));
		// -- debt time
		initialValues.put(TableTasks.COL_DEBT_TIME, debtTime);
		// -- picture file name
		initialValues.put(TableTasks.COL_PICTURE_FILE_NAME, picFileName);
		// add new record
		long result = mDb.insert(TableTasks.TABLE_NAME, null, initialValues);
		// insert returns -1 on failure; observers and alarms are refreshed only after a successful
		// insert.
		if(result != -1)
			notifyChange();
		return result;
	}

	// update the task record
	public int tableTasks_UpdateRecord(	long recId, boolean isActive, String title, long taskTime, int alarmTimeId, long alarmTime,
										String address, double latitude, double longitude, double radius,
										boolean isMyDebt, int subjectId, String subjectName, long debtTime, String picFileName)
	{
		Locale locale = Locale.getDefault();
		// set the values of columns
		ContentValues initialValues = new ContentValues();
		// -- is active
		initialValues.put(TableTasks.COL_IS_ACTIVE, isActive ? 1 : 0);
		// -- title
		initialValues.put(TableTasks.COL_TITLE, title);
		initialValues.put(TableTasks.COL_TITLE_UPPER, title.toUpperCase(locale));
		// -- task time
		initialValues.put(TableTasks.COL_TASK_TIME, taskTime);
		// -- alarm time id
		initialValues.put(TableTasks.COL_ALARM_TIME_SPINNER_ID, alarmTimeId);
		// -- alarm time
		initialValues.put(TableTasks.COL_ALARM_TIME, alarmTime);
		// -- address
		initialValues.put(TableTasks.COL_ADDRESS, address);
		initialValues.put(TableTasks.COL_ADDRESS_UPPER, address.toUpperCase(locale));
		// -- latitude
		initialValues.put(TableTasks.COL_LATITUDE, latitude);
		// -- longitude
		initialValues.put(TableTasks.COL_LONGITUDE, longitude);
		// -- radius
		initialValues.put(TableTasks.COL_RADIUS, radius);
		// --has to be returned
		initialValues.put(TableTasks.COL_IS_MY_DEBT, isMyDebt ? 1 : 0);
		// --subject id
		initialValues.put(TableTasks.COL_SUBJECT_ID, subjectId);
		// --subject name
		initialValues.put(TableTasks.COL_SUBJECT_NAME, subjectName);
		initialValues.put(TableTasks.COL_SUBJECT_NAME_UPPER, subjectName.toUpperCase(locale));
		// -- debt time
		initialValues.put(TableTasks.COL_DEBT_TIME, debtTime);
		// -- picture_file_name
		initialValues.put(TableTasks.COL_PICTURE_FILE_NAME, picFileName);
		
		int result = mDb.update(TableTasks.TABLE_NAME,
								initialValues,
								TableTasks.COL_ID + "=" + recId,
								null);
		// Notifies only when a row matched recId, so updating a missing id returns 0 silently.
		if(result > 0)
			notifyChange();
		return result;
	}
	
	// update task Active flag
	public int tableTasks_SetActive(long recId, boolean isActive)
	{
		// set the values of columns
		ContentValues initialValues = new ContentValues();
		// -- is active
		initialValues.put(TableTasks.COL_IS_ACTIVE, isActive ? 1 : 0);
		int result = mDb.update(TableTasks.TABLE_NAME,
								initialValues,
								TableTasks.COL_ID + "=" + recId,
								null);
		// Same rule as the full update: no notification when recId matched nothing.
		if(result > 0)
			notifyChange();
		return result;
	}
	
	// update task AlarmTime
	public int tableTasks_SetAlarmTime(long recId, long alarmTime)
	{
		// set the values of columns
		ContentValues initialValues = new ContentValues();
		// -- alarm time
		initialValues.put(TableTasks.COL_ALARM_TIME, alarmTime);
		// Unlike the other task writes, this does not call notifyChange, so neither observers nor
		// alarms are refreshed by it.
		int result = mDb.update(TableTasks.TABLE_NAME,
								initialValues,
								TableTasks.COL_ID + "=" + recId,
								null);
		return result;
	}
	
	/**
	 * Cursors registered on TableTasks.URI, such as those from TasksLoader, are told to reload.
	 * The location alarm is set half a second ahead, and the time alarm is rescheduled.
	 */
	private void notifyChange()
	{
		mContext.getContentResolver().notifyChange(TableTasks.URI, null);
		// notify the alarm manager
		MainReceiver.setLocationAlarm(mContext, System.currentTimeMillis() + 500);
		MainReceiver.setTimeAlarm(mContext);
	}
	
	/**
	 * taskId 0 means every type, and day 0 means no day limit. The day range is appended only when
	 * a type limit is present, so with taskId 0 any day value is ignored.
	 */
	public Cursor tableTasks_FetchAllRecords(int taskId, String subStr, long day)
	{
		Locale locale = Locale.getDefault();
		
		String taskTypeRestriction = "";
		if(taskId != 0)
			taskTypeRestriction = TableTasks.COL_TASK_TYPE + "=" + taskId;

		if(subStr == null) subStr = "";
		subStr = subStr.toUpperCase(locale);
		
		String where = TableTasks.COL_TITLE_UPPER + " LIKE ? OR " +
					   TableTasks.COL_ADDRESS_UPPER + " LIKE ?";
		String pattern = "%" + subStr + "%";

		String dayRestriction = "";
		if(day != 0)
			dayRestriction = " AND(" + TableTasks.COL_TASK_TIME + ">=" + day +
								 " AND " + TableTasks.COL_TASK_TIME + "<" + (day + DAY) +
					   			 ")";
		
		where = (TextUtils.isEmpty(taskTypeRestriction)) ? where :
						taskTypeRestriction + " AND (" + where + ")" + dayRestriction;

		Cursor c = mDb.query(	TableTasks.TABLE_NAME,
								null,
								where,
								new String[] { pattern, pattern },
								null,
								null,
								TableTasks.COL_ID + " DESC");
		
		return c;
	}
	
	public Cursor tableTasks_FetchRecord(long recId)
	{
		// Returns a cursor with zero rows when no task has this id.
		Cursor c = mDb.query(	TableTasks.TABLE_NAME,
								null,
								TableTasks.COL_ID + "=" + recId,
								null,
								null,
								null,
								null);

		return c;
	}
	
	public int tableTasks_DeleteRecord(long[] recId)
	{
		int result = 0;
		// Deletes one id at a time and sums the counts; an empty array returns 0 without
		// notifying.
		for(int i = 0; i < recId.length; i++)
		{
			result += mDb.delete(TableTasks.TABLE_NAME, TableTasks.COL_ID + "=" + recId[i], null);
		}
		// A single notification covers the whole batch.
		if(result > 0)
			notifyChange();
		return result;
	}

//------------------------------------------------------------------------------------------------------------------
	
	private final SQLiteDatabase mDb;
	/**
	 * Taken from DatabaseManager and used only for the content resolver and the MainReceiver alarm
	 * calls.
	 */
	private final Context mContext;
	
	public DatabaseAdapter()
	{
		// Each adapter opens the shared database here and should be released with close().
		mDb = DatabaseManager.getInstance().openDatabase();
		mContext = DatabaseManager.getContext();
	}
}
