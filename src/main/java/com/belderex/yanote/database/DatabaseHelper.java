/*
 * SQLiteOpenHelper for the yanotedb.db file at version 1. On first creation it builds the tasks
 * and favorite-address tables. On a version change each table drops and recreates itself, losing
 * stored rows. getContext hands back the context it was given.
 */
package com.belderex.yanote.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "yanotedb.db";
	// database version
	private static final int DATABASE_VERSION = 1;
	private final Context mContext;
	
	public DatabaseHelper(Context context)
	{
		super(context, DB_NAME, null, DATABASE_VERSION);
        this.mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		TableTasks.onCreate(db);
		TableFavoriteAddresses.onCreate(db);		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		TableTasks.onUpgrade(db, oldVersion, newVersion);
		TableFavoriteAddresses.onUpgrade(db, oldVersion, newVersion);
	}
	
	public Context getContext()
	{
		return mContext;
	}
}
