/*
 * Shows a DatePickerDialog set to a millisecond time carried in the fragment arguments. The
 * fragment itself is the dialog's listener and only relays the picked date to the activity.
 */
package com.belderex.yanote.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date dialog opened at the given time. The chosen date goes to the hosting activity, which must
 * implement OnDateSetListener, with the fragment's tag.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public interface OnDateSetListener {
		void onDateSet(String tag, DatePicker view, int year, int month, int day);
	}
	
	public static DatePickerFragment newInstance(long timeMillis) {
		DatePickerFragment frag = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putLong("time", timeMillis);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		// The Calendar uses the default time zone, so the dialog opens on the local date of that
		// instant.
		c.setTimeInMillis(getArguments().getLong("time"));
		// Calendar months are zero-based, and the same zero-based month comes back in onDateSet.
		return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * An activity that does not implement OnDateSetListener makes this cast throw
	 * ClassCastException.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		((OnDateSetListener) getActivity()).onDateSet(getTag(), view, year, month, day);
	}
	
}
