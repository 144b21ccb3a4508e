package com.belderex.yanote.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * 24-hour time dialog opened at the given time. The chosen time goes to the hosting activity,
 * which must implement OnTimeSetListener, with the fragment's tag.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	public interface OnTimeSetListener {
		void onTimeSet(String tag, TimePicker view, int hourOfDay, int minute);
	}
	
	public static TimePickerFragment newInstance(long timeMillis) {
		TimePickerFragment frag = new TimePickerFragment();
		Bundle args = new Bundle();
		args.putLong("time", timeMillis);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getArguments().getLong("time"));
		return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), true);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		((OnTimeSetListener) getActivity()).onTimeSet(getTag(), view, hourOfDay, minute);
	}
	
}
