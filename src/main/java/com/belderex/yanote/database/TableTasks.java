package com.belderex.yanote.database;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema for all task kinds in one table. Columns that do not apply to a task's kind still receive
 * values.
 */
public class TableTasks 
{
	// table's name and URI
    public static final String TABLE_NAME = "tasks";
    /**
     * Used only as a change key. DatabaseAdapter.notifyChange signals it and TasksLoader cursors
     * watch it, so both sides must use this same value.
     */
    public static final Uri URI = Uri.parse("sqlite://com.belderex.yanote/" + TABLE_NAME);
	// id (column's index)
    public static final String COL_ID = "_id";
    /**
     * Holds DatabaseAdapter.ID_TIME_TASK, ID_LOCATION_TASK or ID_DEBT_TASK, which are 1 to 3.
     */
    public static final String COL_TASK_TYPE = "task_type";
    /**
     * 1 or 0. Only rows with 1 feed the time and location alarm queries.
     */
    public static final String COL_IS_ACTIVE = "is_active";
	public static final String COL_TITLE = "title";
	/**
	 * Uppercased copy, in the default locale, used for case-insensitive search. It must be
	 * rewritten whenever title changes.
	 */
	public static final String COL_TITLE_UPPER = "title_upper";
	/**
	 * Epoch milliseconds, compared against the day window [day, day + DAY).
	 */
	public static final String COL_TASK_TIME = "task_time";
	/**
	 * The chosen alarm option, kept apart from the computed alarm_time.
	 */
	public static final String COL_ALARM_TIME_SPINNER_ID = "alarm_time_id";
	/**
	 * Epoch milliseconds, compared with System.currentTimeMillis() when choosing upcoming alarms.
	 */
	public static final String COL_ALARM_TIME = "alarm_time";
	public static final String COL_ADDRESS = "address";
	public static final String COL_ADDRESS_UPPER = "address_upper";
	public static final String COL_LATITUDE = "latitude";
	public static final String COL_LONGITUDE = "longitude";
	public static final String COL_RADIUS = "radius";
	/**
	 * 1 or 0.
	 */
	public static final String COL_IS_MY_DEBT = "is_my_debt";
	public static final String COL_SUBJECT_ID = "subject_id";
	public static final String COL_SUBJECT_NAME = "subject_name";
	/**
	 * Uppercased copy of subject_name, written together with it.
	 */
	public static final String COL_SUBJECT_NAME_UPPER = "subject_name_upper";
	public static final String COL_DEBT_TIME = "debt_time";
	public static final String COL_PICTURE_FILE_NAME = "picture_file_name";
	//--------------------------------------------------------------------------
	// Database creation SQL statement
    public static final String CREATE_TABLE_REQUEST = 
    		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
    		" (" + 
    		COL_ID + " integer primary key," +
    		COL_TASK_TYPE + " integer," +
    		// Sqlite has no BOOLEAN type. 1 - true, 0 - false
    		COL_IS_ACTIVE + " integer," + 
    		COL_TITLE + " string," +
    		COL_TITLE_UPPER + " string," +
    		COL_TASK_TIME + " integer," +
    		COL_ALARM_TIME_SPINNER_ID + " integer," +
    		COL_ALARM_TIME + " integer," +
    		COL_ADDRESS + " string," +
    		COL_ADDRESS_UPPER + " string," +
    		COL_LATITUDE + " float," +
    		COL_LONGITUDE + " float," +
    		COL_RADIUS + " float," +
			COL_IS_MY_DEBT + " integer," +
			COL_SUBJECT_ID + " integer," +
			COL_SUBJECT_NAME + " string," +
			COL_SUBJECT_NAME_UPPER + " string," +
			COL_DEBT_TIME + " integer," + 
			COL_PICTURE_FILE_NAME + " string" +
    		");";
    
	// Method for creating a database table.
	// Called when the database is created
	public static void onCreate(SQLiteDatabase database)
	{
		// create table
		database.execSQL(CREATE_TABLE_REQUEST);
	}
	
	// Method for upgrading an existing database table to a new version.
	// Called when the database version is upgraded
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// Drop Table 
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		// create table
		onCreate(database);
	}	
}
