/*
 * Sets up process-wide state at app start: it builds the DatabaseManager singleton around a
 * DatabaseHelper, opens the database once for the process, and creates the analytics tracker
 * eagerly; onTerminate closes the database.
 */
package com.belderex.yanote;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.belderex.yanote.database.DatabaseHelper;
import com.belderex.yanote.database.DatabaseManager;

public class YaNoteApplication extends Application {

    // the flag that defines test mode
    public static final boolean IS_TEST_MODE = true;
    
    // Analytics
    private Tracker mTracker;

    @Override 
    public void onCreate() {
        super.onCreate();
        
        // initialize singleton
        DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));
        
        // open database
        DatabaseManager.getInstance().openDatabase();
        
        // create the analytics tracker
        getTracker();
    }
    
    @Override
    public void onTerminate() {
        super.onTerminate();
        
        // close database
        DatabaseManager.getInstance().closeDatabase();
    }
    
    /**
     * Lazily creates one tracker; synchronized so that concurrent callers cannot create two.
     */
    synchronized Tracker getTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.app_tracker);
        }
        return mTracker;
    }
}
