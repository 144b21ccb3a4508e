/*
 * Holds the table name, change URI, column names and CREATE statement for saved favorite
 * addresses. Its static create and upgrade methods are called by DatabaseHelper. The title and
 * address columns each have an uppercased twin, filled by DatabaseAdapter and used for
 * case-insensitive LIKE searches. Upgrading ignores both version numbers: it drops the table and
 * recreates it empty.
 */
package com.belderex.yanote.database;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class TableFavoriteAddresses 
{
	// table's name and URI
    public static final String TABLE_NAME = "favorite_addresses";
    /**
     * Built from TABLE_NAME; DatabaseAdapter sends no change notification for this table.
     */
    public static final Uri URI = Uri.parse("sqlite://com.belderex.yanote/" + TABLE_NAME);
	// id (column's index)
	public static final String COL_ID = "_id";
	public static final String COL_TITLE = "title";
	/**
	 * Holds the title uppercased in the default locale, so searches compare against it instead of
	 * COL_TITLE.
	 */
	public static final String COL_TITLE_UPPER = "title_upper";
	public static final String COL_ADDRESS = "address";
	public static final String COL_ADDRESS_UPPER = "address_upper";
	public static final String COL_LATITUDE = "latitude";
	public static final String COL_LONGITUDE = "longitude";
	public static final String COL_RADIUS = "radius";
	//--------------------------------------------------------------------------
	// Database creation SQL statement
    public static final String CREATE_TABLE_REQUEST = 
    		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
    		" (" + 
    		COL_ID + " integer primary key," +
			COL_TITLE + " string," +
			COL_TITLE_UPPER + " string," +
			COL_ADDRESS + " string," +
			COL_ADDRESS_UPPER + " string," +
			COL_LATITUDE + " float," +
			COL_LONGITUDE + " float," +
			COL_RADIUS + " float" +
    		");";
    //==========================================================================
    
	public static void onCreate(SQLiteDatabase database)
	{
		// create table
		database.execSQL(CREATE_TABLE_REQUEST);
	}

	/**
	 * Any version change discards all saved addresses.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// Drop Table 
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		// create table
		onCreate(database);
	}
}
