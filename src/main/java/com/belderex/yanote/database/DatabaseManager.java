package com.belderex.yanote.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Shares one database handle across the process. Each openDatabase call must be balanced by a
 * closeDatabase call; the database is closed only when the last one is released.
 */
public class DatabaseManager
{
	private static DatabaseManager sInstance;
	private static DatabaseHelper sHelper;
	private int mOpenCounter;
	private SQLiteDatabase mDatabase;

	/**
	 * Called once per process, from the application's onCreate.
	 */
	public static synchronized void initializeInstance(DatabaseHelper helper)
	{
		sInstance = new DatabaseManager();
		sHelper = helper;
	}

	public static synchronized DatabaseManager getInstance()
	{
		return sInstance;
	}

	public static synchronized Context getContext()
	{
		return sHelper.getContext();
	}

	public synchronized SQLiteDatabase openDatabase()
	{
		mOpenCounter++;
		if (mOpenCounter == 1)
		{
			mDatabase = sHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	public synchronized void closeDatabase()
	{
		mOpenCounter--;
		if (mOpenCounter == 0)
		{
			mDatabase.close();
		}
	}
}
