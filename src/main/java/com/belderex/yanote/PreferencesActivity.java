package com.belderex.yanote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen: the notification settings read by Notification, and Exit, which after a
 * confirmation stops the program until MainActivity is started again.
 */
public class PreferencesActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_main);

		findPreference("pref_exit").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showConfirmExitDialog();
						return true;
					}
				});
	}

	private void showConfirmExitDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.message_confirm_program_exit)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stored false, MainReceiver ignores boot and alarm broadcasts.
						PreferenceManager.getDefaultSharedPreferences(PreferencesActivity.this).edit()
								.putBoolean(MainReceiver.PREF_PROGRAM_STARTED, false).commit();
						// MainActivity stops the service, cancels the alarms and finishes.
						Intent intent = new Intent(PreferencesActivity.this, MainActivity.class);
						intent.putExtra(MainActivity.EXTRA_PROGRAM_STOP, true);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}
}
