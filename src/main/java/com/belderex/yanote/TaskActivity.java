/*
 * Base activity for editing a task record that warns before unsaved changes are lost. On create it
 * reads a record id from the intent, resets it to zero and finishes if the database has no such
 * row. It then records a hash of the form inputs. Up and Back compare that stored hash with the
 * current one and, if they differ, ask whether to save. Subclasses supply the hash, the validation
 * and the save.
 */
package com.belderex.yanote;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.belderex.yanote.database.DatabaseAdapter;
import com.belderex.yanote.dialog.ConfirmDialogFragment;
import com.belderex.yanote.utils.MixUtils;

import java.io.File;

/**
 * The base class for tasks activities which contains some methods and data which
 * are common for all task's activities.
 */
public abstract class TaskActivity extends FragmentActivity implements ConfirmDialogFragment.OnConfirmDialogListener {

	public static final String EXTRA_RECORD_ID = "extra_record_id";
	
	protected long getRecordId() {
		return mRecordId;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent in = getIntent();
		if (in.hasExtra(EXTRA_RECORD_ID)) {
			mRecordId = in.getLongExtra(EXTRA_RECORD_ID, 0);			
			// Ids of zero or below skip the lookup and are treated as a new record.
			if (mRecordId > 0) {
				DatabaseAdapter db = new DatabaseAdapter();
				Cursor c = db.tableTasks_FetchRecord(mRecordId);
				// An id with no matching row is reset to zero so later code does not treat it as
				// an existing record.
				if (c.getCount() == 0) {
					mRecordId = 0;
					finish();
				}
				c.close();
				db.close();
			}
		}
		
		// On recreation the earlier hash is restored rather than recomputed, so edits made before
		// a rotation still count as changes.
		if (savedInstanceState != null) {
			mInputHash = savedInstanceState.getInt(KEY_INPUT_HASH);
		}
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The hash is taken here, after subclass onCreate has filled the fields, so the starting
		// values match the unchanged form.
		if (savedInstanceState == null) {
			mInputHash = getInputHash();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(KEY_INPUT_HASH, mInputHash);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_task, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (isDataChanged()) {
				showConfirmDialog();
			} else {
				finish();
			}
			break;
		case R.id.action_save:
			// Invalid input keeps the activity open; only a valid save finishes it.
			if (isValidInput()) {
				saveRecord();
				finish();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
	    
		return result;
	}

	@Override
	public void onBackPressed() {
		if (isDataChanged()) {
			showConfirmDialog();
		} else {
			super.onBackPressed();
		}
	}
	
	private void showConfirmDialog() {
		ConfirmDialogFragment dlg = ConfirmDialogFragment.newInstance(
				getResources().getString(R.string.message_confirm_save_changes)); 
		dlg.show(getSupportFragmentManager(), CONFIRM_SAVE_DIALOG_TAG);		
	}
	
	@Override
	public void onDialogConfirm(String tag) {
		// Only the save-confirmation dialog is handled; other tags are ignored.
		if (tag.equals(CONFIRM_SAVE_DIALOG_TAG)) {
			if (isValidInput()) {
				saveRecord();
				finish();
			}
		}
	}
	
	@Override
	public void onDialogCancel(String tag) {
		if (tag.equals(CONFIRM_SAVE_DIALOG_TAG)) {
			finish();
		}
	}
	
	protected void showInputError(CharSequence fieldName) {
		Toast toast = Toast.makeText(this, String.format(
				getResources().getString(R.string.error_input), fieldName), Toast.LENGTH_SHORT);
		toast.show();
	}
	
	protected boolean isDataChanged() {
		return mInputHash != getInputHash();
	}

	protected String getSavedBitmapTempFileName(Bitmap bitmap) {
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// getExternalFilesDir returns null when shared storage is unavailable, so callers must
		// handle a null name.
		if (dir == null)
			return null;
		
		return MixUtils.getSavedBitmapFileName(dir, bitmap);
	}
	
	protected abstract int getInputHash();
	protected abstract void saveRecord();
	protected abstract boolean isValidInput();
	
	/**
	 * Zero means no existing record.
	 */
	private long mRecordId = 0;
	
	private int mInputHash;

	private static final String CONFIRM_SAVE_DIALOG_TAG = "confirm_save_dialog";
	private static final String KEY_INPUT_HASH  = "key_input_hash";
}
