package com.belderex.yanote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.belderex.yanote.interfaces.RefreshContent;
import com.belderex.yanote.share.ShareAdapter;

import java.util.Locale;

import net.od.calendarview.CalendarView;

/**
 * Main activity.
 * 
 * Shows calendar and smart list.
 *
 */
public class MainActivity extends FragmentActivity implements CalendarView.OnDateChangeListener,
		CalendarView.OnDateTappedListener {

	/** Extra that tells the activity to stop the program. */
	public static final String EXTRA_PROGRAM_STOP = "extra_program_stop";
	
	/** The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which
	 * will keep every loaded fragment in memory. If this becomes too memory
	 * intensive, it may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/** The {@link ViewPager} that will host the section contents. */
	private ViewPager mViewPager;
	
	/** Flag to run this activity as stop program. */
	private boolean mIsProgramStop;
	
	/** Keeps references to the all initialized fragments. */
	private SparseArray<Fragment> mRegisteredFragments = new SparseArray<Fragment>();

	/**
	 * Tracked so that switching to the calendar page can close an action mode started on the list
	 * page.
	 */
	private ActionMode mActionMode;

	/** Location receiver. */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Update content with new location.
			Location lastKnownLocation =
					intent.getParcelableExtra(LocationService.EXTRA_LAST_KNOWN_LOCATION);
			
			// The extra may be absent, in which case fragments are refreshed with null.
			updateContent(lastKnownLocation);
		}
	};

	// Handler and runnable for runnign periodic method - update content.
	private Handler mRefreshHandler;
	private Runnable mRefreshRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Create the adapter that will return for each of the primary sections
		// of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int page) {
				// Page 0 is the calendar, which has no use for an open action mode.
				if (page == 0) {
					if (mActionMode != null) {
						mActionMode.finish();
					}
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		

		// Check if need to set preference that program is started for first time.
		mIsProgramStop = getIntent().hasExtra(EXTRA_PROGRAM_STOP);
		// A stop launch stops the service, cancels the alarm and finishes. The flag also keeps
		// onResume from starting the service again.
		if (mIsProgramStop) {
			// then stop the program
			stopService(new Intent(this, LocationService.class));
			// and cancel alarm
			MainReceiver.cancelAlarm(this);
			finish();
		} else {
			// otherwise store that service is started
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// commit writes synchronously, so the flag is stored before anything else reads it.
			prefs.edit().putBoolean(MainReceiver.PREF_PROGRAM_STARTED, true).commit();
		}

		// Import tasks from an opened .yanote file; other intents are ignored.
		new ShareAdapter(this).readData(getIntent());

		// Initialize handler and runnable for updating content.
		// Runnable updates content every 1 minute.
		mRefreshRunnable = new Runnable() {

			@Override
			public void run() {
				// Force update content
				updateContent(null);
				// call itself with delay
				mRefreshHandler.postDelayed(mRefreshRunnable, 60000);
			}
		};
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister since the activity is about to be closed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

		// Callbacks are removed before the handler is cleared. Otherwise a pending run would
		// repost through a null handler.
		if (mRefreshHandler != null) {
			// remove callback from handler and clear it
			mRefreshHandler.removeCallbacks(mRefreshRunnable);
			mRefreshHandler = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Listen only for broadcasts for standard location service in background.
		IntentFilter intentFilter = new IntentFilter(LocationService.BROADCAST_LOCATION_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				intentFilter);

		// start handler for updating content
		mRefreshHandler = new Handler();
		mRefreshHandler.postDelayed(mRefreshRunnable, 500);
		
		// If program is running and not stoped, start service.
		if (!mIsProgramStop) {
			// Start location service to check that it is started.
			startService(new Intent(this, LocationService.class));
		}
	}
	
	public void onActionModeStarted(ActionMode mode) {
	    super.onActionModeStarted(mode);
	    this.mActionMode = mode;
	}

	public void onActionModeFinished(ActionMode mode) {
	    super.onActionModeFinished(mode);
	    this.mActionMode = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intent = new Intent(this, PreferencesActivity.class);
			startActivity(intent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Notifies all registered fragments that they should refresh data.
	 */
	public synchronized void updateContent(Location lastLocation) {
		for (int i = 0; i < mRegisteredFragments.size(); i++) {
			Fragment fragment = mRegisteredFragments.valueAt(i);
			if (fragment instanceof RefreshContent) {
				((RefreshContent) fragment).onRefreshContent(lastLocation);
			}
		}
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			if (position == 0) {
				// getCount is 2, so any position other than 0 gets the list.
				return CalendarFragment.newInstance();
			} else {
				return TasksListFragment.newInstance();
			}
		}

		@Override
		public int getCount() {
			// Show 2 total pages.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.title_pager_indicator_section1).toUpperCase(
						l);
			case 1:
				return getString(R.string.title_pager_indicator_section2).toUpperCase(
						l);
			}
			return null;
		}
		
		@Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        // Records fragments here instead of in getItem, because after recreation the
	        // FragmentManager restores existing fragments without calling getItem.
	        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
	        mRegisteredFragments.put(position, fragment);
	        return fragment;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        mRegisteredFragments.remove(position);
	        super.destroyItem(container, position, object);
	    }
	}

	@Override
	public void onDayTapped(CalendarView calendarView, long day, int eventsCount) {
		Intent intent;
		// A day with no events opens a new time task preset to that day, skipping the day list.
		if (eventsCount == 0) {
			intent = new Intent(this, TimeTaskActivity.class);
			intent.putExtra(TimeTaskActivity.EXTRA_TASK_TIME, day);
		} else {
			// Just open day list activity.
			intent = new Intent(this, DayListActivity.class);
			intent.putExtra(DayListActivity.EXTRA_SELECTED_DAY, day);
		}
		
		startActivity(intent);
	}

	@Override
	public void onSelectedDayChange(CalendarView view, int year, int month,
			int dayOfMonth, int selectedDayRecordsCount) {
	}

	@Override
	protected void onStart() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(LocationService.BROADCAST_LOCATION_ACTION);
		registerReceiver(mReceiver, intentFilter);
		super.onStart();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(mReceiver);
		super.onStop();
	}
}
