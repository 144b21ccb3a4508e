/*
 * Shows the task list for one day, passed in the intent as a millisecond timestamp, and sets that
 * date as the action bar subtitle.
 */
package com.belderex.yanote;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DayListActivity extends FragmentActivity {
	
	public static final String EXTRA_SELECTED_DAY = "extra_selected_day";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_day_list);
		
		// If the extra is missing, the value falls back to 0, which formats as the epoch date.
		long day = getIntent().getLongExtra(
				DayListActivity.EXTRA_SELECTED_DAY, 0);
		
		// The fragment is added only on first creation, because after recreation the fragment
		// manager restores it, and adding it again would duplicate it.
		if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, TasksListFragment.newInstance(day))
                    .commit();
        }
		
		SimpleDateFormat dateFmt = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
		getActionBar().setSubtitle(dateFmt.format(day));
		
	}
}
