/*
 * Builds a yes/no AlertDialog from a message kept in the fragment arguments, which survive the
 * fragment being recreated. Both buttons go through notifyListeners, which turns the answer into
 * onDialogConfirm or onDialogCancel calls.
 */
package com.belderex.yanote.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.belderex.yanote.R;

/**
 * Yes/no question. The answer goes to the target fragment and to the hosting activity, whichever
 * implement OnConfirmDialogListener, and the fragment's tag tells callers which dialog answered.
 */
public class ConfirmDialogFragment extends DialogFragment {

	public interface OnConfirmDialogListener {
		void onDialogConfirm(String tag);
		void onDialogCancel(String tag);
	}
	
	/**
	 * Callers may set a target fragment before showing it. The tag passed to show is the one
	 * listeners receive.
	 */
	public static ConfirmDialogFragment newInstance(String message) {
		ConfirmDialogFragment frag = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString("message"))
				.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						// No reports a cancel. Dismissing with back or an outside touch calls
						// neither listener method, since onCancel is not overridden.
						public void onClick(DialogInterface dialog, int whichButton) {
							notifyListeners(false);
						}
					}
				)
				.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							notifyListeners(true);
						}
					}
				)
				.create();
	}

	/**
	 * Tells the target fragment and the activity, whichever implement the listener.
	 */
	private void notifyListeners(boolean confirmed) {
		Fragment fragment = getTargetFragment();
		Activity activity = getActivity();
		// If both the target fragment and the activity implement the listener, both are told, the
		// target first. A null target fails instanceof and is skipped.
		for (Object listener : new Object[] { fragment, activity }) {
			if (listener instanceof OnConfirmDialogListener) {
				if (confirmed) {
					((OnConfirmDialogListener) listener).onDialogConfirm(getTag());
				} else {
					((OnConfirmDialogListener) listener).onDialogCancel(getTag());
				}
			}
		}
	}
}
