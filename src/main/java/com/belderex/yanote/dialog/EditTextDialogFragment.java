/*
 * Shows an alert dialog holding a single text field and reports the button the user pressed. The
 * factory methods put the title, message, starting text and hint into the arguments bundle, and
 * onCreateDialog reads them back each time it builds the dialog. OK sends the field's text and
 * this fragment's tag to OnAddTextListener. Cancel sends only the tag. Each press is checked
 * against both the target fragment and the hosting activity, so each one that implements the
 * listener is called.
 */
package com.belderex.yanote.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;

public class EditTextDialogFragment extends DialogFragment {
	/**
	 * Created again in every onCreateDialog call. The OK handler reads its text when the button is
	 * pressed.
	 */
	EditText mUserInput;

	/**
	 * Both callbacks receive the tag this fragment was shown with, so one listener can tell
	 * several of these dialogs apart.
	 */
	public interface OnAddTextListener {
		void onAddText(String tag, String userInputText);
		void onDialogCancel(String tag);
	}
	
	public static EditTextDialogFragment newInstance(CharSequence title, 
			CharSequence message, CharSequence text, CharSequence hint) {
		EditTextDialogFragment frag = new EditTextDialogFragment();
		Bundle args = new Bundle();
		args.putCharSequence("title", title);
		args.putCharSequence("message", message);
		args.putCharSequence("text", text);
		args.putCharSequence("hint", hint);
		frag.setArguments(args);
		return frag;
	}
	
	public static EditTextDialogFragment newInstance(CharSequence title, 
			CharSequence message, CharSequence text) {
		// Stores a null hint.
		return newInstance(title, message, text, null);
	}
	
	public static EditTextDialogFragment newInstance(CharSequence title, CharSequence text) {
		// Stores a null message and a null hint.
		return newInstance(title, null, text, null);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mUserInput = new EditText(getActivity());
		CharSequence title = getArguments().getCharSequence("title");
		CharSequence message = getArguments().getCharSequence("message");
		CharSequence text = getArguments().getCharSequence("text");
		CharSequence hint = getArguments().getCharSequence("hint");
		mUserInput.setText(text);
		mUserInput.setHint(hint);
		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setView(mUserInput)
				.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The target fragment is whatever the caller set with
							// setTargetFragment. It is null when none was set, and then only the
							// activity is tried.
							Fragment fragment = getTargetFragment();
							if (fragment != null && fragment instanceof OnAddTextListener) {
								((OnAddTextListener)fragment).onDialogCancel(getTag());
							}
							// This check is separate from the fragment check, so a host activity
							// that also implements the listener is notified a second time.
							Activity activity = getActivity();
							if (activity instanceof OnAddTextListener) {
								((OnAddTextListener)activity).onDialogCancel(getTag());
							}
						}
					}
				)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Fragment fragment = getTargetFragment();
							if (fragment != null && fragment instanceof OnAddTextListener) {
								((OnAddTextListener)fragment).onAddText(getTag(),
										mUserInput.getText().toString());
							}
							Activity activity = getActivity();
							if (activity instanceof OnAddTextListener) {
								((OnAddTextListener)activity).onAddText(getTag(),
										mUserInput.getText().toString());
							}
						}
					}
				)
				.create();
	}
	
}
