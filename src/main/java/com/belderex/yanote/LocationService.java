/*
 * Watches the device position while location tasks are active, notifies when a task's radius is
 * entered, and plans its own next wake-up through an alarm. onCreate holds a partial wake lock
 * until onDestroy, stops at once when no active location task exists, and otherwise connects to
 * the fused location provider and posts a 32 s self-stop on a handler. Each fix is broadcast
 * within the package; from the third fix on, updateLocation records movement and calls
 * setLocationAlarm. setLocationAlarm walks every active task, updates its alarm_time state and
 * either keeps tracking or sets an alarm and stops; run() is the timeout path.
 */
package com.belderex.yanote;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.belderex.yanote.database.DatabaseAdapter;
import com.belderex.yanote.utils.MixUtils;
import com.belderex.yanote.utils.Notification;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, Runnable {
	public final static String BROADCAST_LOCATION_ACTION = "broadcast_location_action";
	public final static String EXTRA_LAST_KNOWN_LOCATION = "extra_last_known_location";
	
	private static final String TAG = "LocationService";
	private static final String PREF_LAST_STORED_LOCATION_LATITUDE = "last_stored_location_latitude";
	private static final String PREF_LAST_STORED_LOCATION_LONGITUDE = "last_stored_location_longitude";
	private static final String PREF_LAST_SPEED_LOCATION_TIME = "last_speed_location_time";
	/**
	 * Compared with Location.getSpeed, which is in metres per second; a faster fix counts as
	 * movement.
	 */
	private static final float UNCHECKED_SPEED_LIMIT = 4; // уменьшая - чаще срабатывает
	/**
	 * Step from the last stored position, as returned by MixUtils.getDistance, beyond which a fix
	 * counts as movement even at low speed.
	 */
	private static final float UNCHECKED_DISTANCE = 200; // уменьшая - чаще срабатывает
	/**
	 * 20 minutes: while the last movement is younger than this, getRequestInterval adds no slow
	 * delay.
	 */
	private static final int SPEED_CHECK_INTERVAL = 1000 * 60 * 20;
	private static final int SLOW_SPEED_TIME_DELTA = 1000 * 60 * 5; // 5 минут
	/**
	 * Update intervals requested from the provider; REQUEST_INTERVAL is also added to the backup
	 * alarm set while tracking continues.
	 */
	private static final long REQUEST_INTERVAL = 1000 * 10;
	private static final long REQUEST_FASTEST_INTERVAL = 1000 * 5;
	
	/**
	 * The service stops itself this long after creation unless setLocationAlarm posts the timeout
	 * again.
	 */
	public static final int SERVICE_LIFE_TIME = 1000 * 32;
	
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	private long mLastSpeedLocationTime;
	private Handler mServiceLifeHandler;
	/**
	 * Latest fix not yet evaluated; setLocationAlarm clears it so run() does not evaluate the same
	 * fix again.
	 */
	private Location mLocation;
	/**
	 * Creation time, used to stamp log lines and to count the seconds since start.
	 */
	private Long now;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
	private PowerManager.WakeLock mWakeLock;
	private int mLocationCount = 0;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		Log.d(TAG, "onStartCommand");
		
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		
        PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Taken first, so the CPU stays awake until onDestroy releases it, also on the early
        // stopSelf path below.
        mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getApplicationContext().getPackageName());
        mWakeLock.acquire();
		
		super.onCreate();

		now = System.currentTimeMillis();
		MixUtils.writeLog(mDateFormat.format(now) + " onCreate");

		// With no active location task there is nothing to watch, so the pending alarm is
		// cancelled and the service ends without connecting.
		if (!isLocationFound()) {
			MainReceiver.cancelLocationAlarm(this);
			stopSelf();
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing value (0) counts as "not moving", which adds the slow delay in
		// getRequestInterval.
		mLastSpeedLocationTime = prefs.getLong(PREF_LAST_SPEED_LOCATION_TIME, 0);
		
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		
		mServiceLifeHandler = new Handler();
		// Timeout so a slow or absent fix cannot keep the service running; run() handles it.
		mServiceLifeHandler.postDelayed(this, SERVICE_LIFE_TIME);

		mGoogleApiClient.connect();
	}

	private boolean isLocationFound() {
		DatabaseAdapter dbAdapter = new DatabaseAdapter();
		Cursor cursor = dbAdapter.tableTasks_FetchActiveLocationTaskRecords();
		
		boolean res = cursor.getCount() > 0;
		
		cursor.close();
		dbAdapter.close();
		return res;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");

		if (mServiceLifeHandler != null)
			mServiceLifeHandler.removeCallbacks(this);
		
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			mGoogleApiClient.disconnect();
		}
		
		super.onDestroy();
		
		MixUtils.writeLog(mDateFormat.format(System.currentTimeMillis()) + " onDestroy");	
		
	    mWakeLock.release();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Updates start only once the client connects; a failed connection is only logged, leaving the
	 * timeout to end the service.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "Fused Location Provider got connected successfully");

		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(REQUEST_INTERVAL);
		mLocationRequest.setFastestInterval(REQUEST_FASTEST_INTERVAL);
		
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "Connection Suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "Connection Failed");
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
		++mLocationCount;
		updateLocation(location);
	}

	/**
	 * Synchronized, sharing the service's lock with setLocationAlarm, which it calls.
	 */
	private synchronized void updateLocation(Location location) {
		float speed = location.getSpeed();
			
		announceLocation(location);
		
		// the first two fixes are only broadcast, not evaluated
		if (mLocationCount > 2) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LocationService.this);

			// When nothing is stored yet, the current fix is the default, so the first evaluation
			// measures a distance of zero.
			float lastStoredLatitude = prefs.getFloat(PREF_LAST_STORED_LOCATION_LATITUDE, (float) location.getLatitude());
			float lastStoredLongitude = prefs.getFloat(PREF_LAST_STORED_LOCATION_LONGITUDE, (float) location.getLongitude());
			float fDist = MixUtils.getDistance(lastStoredLatitude, lastStoredLongitude, location.getLatitude(), location.getLongitude());
			
			String sMessage = "[" + location.getLatitude() + "," + location.getLongitude() + ", " + 
					"accuracy-" + location.getAccuracy() + ", " +
					"speed-" + speed + ", " + 
					"dist-" + fDist + "]" + " in " + (System.currentTimeMillis() - now) / 1000 + " s";
			
			MixUtils.writeLog(mDateFormat.format(now) + " Location " + sMessage);
			Log.d(TAG, sMessage);
			
			// The current fix becomes the reference for the next evaluation, so fDist is the step
			// between evaluated fixes, across service runs too.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(PREF_LAST_STORED_LOCATION_LATITUDE, (float) location.getLatitude());
			editor.putFloat(PREF_LAST_STORED_LOCATION_LONGITUDE, (float) location.getLongitude());
			editor.commit();
			
			// Being fast or far both count as moving; the fix time saved here, also to preferences
			// for later runs, decides whether getRequestInterval adds the slow delay.
			if (speed > UNCHECKED_SPEED_LIMIT || fDist > UNCHECKED_DISTANCE) {
				mLastSpeedLocationTime = location.getTime();
				prefs.edit().putLong(PREF_LAST_SPEED_LOCATION_TIME, mLastSpeedLocationTime).commit();
			}
			
			setLocationAlarm(location);
		}
	}

	private void announceLocation(Location location) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_LOCATION_ACTION);
		// Limiting the broadcast to this package keeps the location from reaching other apps.
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_LAST_KNOWN_LOCATION, location);
		
		sendBroadcast(intent);
	}

	@Override
	public void run() {
		Log.d(TAG, "run() - stop self");
		
		// A fix still pending is handled before stopping; with two or fewer fixes so far,
		// updateLocation only broadcasts it again.
		if (mLocation != null)
			updateLocation(mLocation);
				
		stopSelf();
	}

	protected synchronized void setLocationAlarm(Location location) {
		// чтобы повторно не проверять это же положение
		mLocation = null;
		
		long requiredAlarmTime = 0;
		
		DatabaseAdapter dbAdapter = new DatabaseAdapter();
		Cursor cursor = dbAdapter.tableTasks_FetchActiveLocationTaskRecords();
		
		// With no active task left, the alarm is cancelled and the service stops.
		if (!cursor.moveToFirst()) {
			cursor.close();
			dbAdapter.close();

			MainReceiver.cancelLocationAlarm(this);
			stopSelf();
		} else {
			long currentTime = System.currentTimeMillis();
			long alarmTime;
			int requestInterval;
			float radius;
			float distance;
			long id;
			
			// Both start at their maximum so the min() calls pick the smallest over all tasks; a
			// task whose alarm_time is still ahead never lowers requestInterval.
			requestInterval = Integer.MAX_VALUE;
			requiredAlarmTime = Long.MAX_VALUE;
			do { // для каждой задачи
				
				id = cursor.getLong(cursor.getColumnIndex("_id"));
				radius = cursor.getFloat(cursor.getColumnIndex("radius"));
				distance = MixUtils.getDistance(
						cursor.getFloat(cursor.getColumnIndex("latitude")), 
						cursor.getFloat(cursor.getColumnIndex("longitude")), 
						location.getLatitude(), 
						location.getLongitude());
				
				// p depends on how far the fix is from the task's circle edge, whether outside or
				// inside it.
				int p = getRequestInterval(Math.abs(distance - radius));
				
				long timeAlarmWithInterval = p + currentTime;

				// alarm_time per task: Long.MAX_VALUE after an inside notification, 0 while armed,
				// a time ahead of now to wait for, or a nonzero earlier time that is overdue.
				alarmTime = cursor.getLong(cursor.getColumnIndex("alarm_time"));
				// Outside: MAX_VALUE is reset to 0 so entering again notifies; an overdue time
				// notifies and resets to 0; a time still ahead only bounds the alarm.
				if (distance > radius) {
					if (alarmTime == Long.MAX_VALUE) {
						dbAdapter.tableTasks_SetAlarmTime(id, 0);
						requestInterval = Math.min(requestInterval, p);
						requiredAlarmTime = Math.min(requiredAlarmTime, timeAlarmWithInterval);
					} else if (alarmTime > currentTime) { 
						requiredAlarmTime = Math.min(requiredAlarmTime, alarmTime);
					} else if (alarmTime == 0) { 
						requestInterval = Math.min(requestInterval, p);
						requiredAlarmTime = Math.min(requiredAlarmTime, timeAlarmWithInterval);
					} else {
						showNotification(cursor);
						dbAdapter.tableTasks_SetAlarmTime(id, 0);
						requestInterval = Math.min(requestInterval, p);
						requiredAlarmTime = Math.min(requiredAlarmTime, timeAlarmWithInterval);
					}
				} else { // distance<=radius
					// Inside: 0 or an overdue time notifies and sets MAX_VALUE so staying inside
					// does not notify again; MAX_VALUE just keeps polling.
					if (alarmTime == Long.MAX_VALUE) {
						requestInterval = Math.min(requestInterval, p);
						requiredAlarmTime = Math.min(requiredAlarmTime, timeAlarmWithInterval);
					} else if (alarmTime > currentTime) {
						requiredAlarmTime = Math.min(requiredAlarmTime, alarmTime);
					} else if (alarmTime == 0) {
						showNotification(cursor);
						dbAdapter.tableTasks_SetAlarmTime(id, Long.MAX_VALUE);
						requestInterval = Math.min(requestInterval, p);
						requiredAlarmTime = Math.min(requiredAlarmTime, timeAlarmWithInterval);
					} else {
						showNotification(cursor);
						dbAdapter.tableTasks_SetAlarmTime(id, Long.MAX_VALUE);
						requestInterval = Math.min(requestInterval, p);
						requiredAlarmTime = Math.min(requiredAlarmTime, timeAlarmWithInterval);
					}
				}
			} while (cursor.moveToNext());
			
			// The timeout is cancelled here and posted again only in the tracking branch below.
			mServiceLifeHandler.removeCallbacks(this);
			cursor.close();
			dbAdapter.close();
			
			// 0 means a polling task is under 1000 from its edge and movement was seen within 20
			// minutes: updates stay on, the timeout moves to the end of that window, and a backup
			// alarm follows 10 s later; last movement at T gives a stop at T+20 min and an alarm
			// at T+20 min 10 s.
			if (requestInterval == 0) {
				mServiceLifeHandler.postDelayed(this, mLastSpeedLocationTime + SPEED_CHECK_INTERVAL - currentTime);
				MainReceiver.setLocationAlarm(this, mLastSpeedLocationTime + SPEED_CHECK_INTERVAL + REQUEST_INTERVAL);
			} else {
				// Otherwise updates stop, the alarm is set for the earliest required time, and the
				// service ends until it fires.
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
				MainReceiver.setLocationAlarm(this, requiredAlarmTime);
				
				MixUtils.writeLog(mDateFormat.format(now) + " next - " + mDateFormat.format(requiredAlarmTime));
				Log.d(TAG, mDateFormat.format(now) + " next - " + mDateFormat.format(requiredAlarmTime));
				stopSelf();
			}
		}
	}

	private void showNotification(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String address = cursor.getString(cursor.getColumnIndex("address"));
		String imageFileName = cursor.getString(cursor.getColumnIndex("picture_file_name"));
		// The address fills the message template; the notification opens LocationTaskActivity for
		// this task id.
		String message = String.format(getString(R.string.notification_message_location_task), address);					

        Notification.showNotification(
        		this, 
        		LocationTaskActivity.class, 
        		R.drawable.ic_notify_location_task, 
        		id, 
        		title, 
        		message,
    			imageFileName);
	}
	
	// определяет насколько просыпаться следующий раз
	private int getRequestInterval(float fDist) {
		// Example: a task of radius 500 at distance 3000 gives 2500, in the under-4000 band:
		// 120000 ms, plus SLOW_SPEED_TIME_DELTA of 300000 ms when no movement was recorded in the
		// last 20 minutes, 420000 ms in all.
		int res = 0;
		
		if (fDist < 1000)
			res = 0;
		else if (fDist < 2 * 1000)
			res = 1000 * 40;
		else if (fDist < 4 * 1000)
			res = 1000 * 120;
		else if (fDist < 8 * 1000)
			res = 1000 * 320;
		else if (fDist < 16 * 1000)
			res = 1000 * 800;
		else if (fDist < 32 * 1000)
			res = 1000 * 1920;
		else if (fDist < 64 * 1000)
			res = 1000 * 4480;
		else
			res = 1000 * 5120;		
		
		// Without recent movement even the under-1000 band gets 5 minutes, so continuous tracking
		// needs movement in the last 20 minutes.
		if (mLastSpeedLocationTime + SPEED_CHECK_INTERVAL < System.currentTimeMillis()) {
			res += SLOW_SPEED_TIME_DELTA;
		}
		
		return res;
	}
}
