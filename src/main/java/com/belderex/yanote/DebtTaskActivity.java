/*
 * Edits one debt record: a title, a counterpart name that can be linked to a device contact, a
 * start and a due timestamp, a reminder offset, a direction (to or from) and an optional picture.
 * onCreate fills the fields from defaults for a new record, from the tasks table via
 * DatabaseAdapter, or from saved instance state, and then wires the handlers. The date and time
 * picker callbacks carry TAG_TIME_START or TAG_TIME_END and write back into mDateTimeStart or
 * mDateTimeEnd. saveRecord, isValidInput and getInputHash override TaskActivity hooks. saveRecord
 * compares mPicture, mPicturePath and mPictureGenerationId to decide whether to keep, delete or
 * rewrite the picture file.
 */
package com.belderex.yanote;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.belderex.yanote.database.DatabaseAdapter;
import com.belderex.yanote.dialog.ConfirmDialogFragment;
import com.belderex.yanote.dialog.DatePickerFragment;
import com.belderex.yanote.dialog.ImageSourceChooseDialogFragment;
import com.belderex.yanote.dialog.TimePickerFragment;
import com.belderex.yanote.share.ShareAdapter;
import com.belderex.yanote.utils.MixUtils;
import com.belderex.yanote.widget.ClickableButtonEditText;
import com.belderex.yanote.widget.DrawableClickListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DebtTaskActivity extends TaskActivity
		implements
			DatePickerFragment.OnDateSetListener,
			TimePickerFragment.OnTimeSetListener {
	private static final String KEY_DATE_TIME_END = "key_time_end";
	private static final String KEY_DATE_TIME_START = "key_time_start";
	private static final String KEY_PICTURE = "key_picture";
	private static final String KEY_PICTURE_PATH = "key_picture_path";
	private static final String KEY_PICTURE_GENERATION_ID = "key_picture_generetion_id";
	private static final String KEY_CONTACT_ID = "key_contact_id";
	/**
	 * The gallery and camera codes are handed to the image source dialog, and the contacts code is
	 * used by startSelectContactActivity; onActivityResult tells all three results apart by these
	 * values, so they must stay distinct.
	 */
	private static final int REQUEST_CODE_CAMERA = 3;
	private static final int REQUEST_CODE_CONTACTS = 4;
	private static final int REQUEST_CODE_GALLERY = 2;
	/**
	 * Each tag serves both as the fragment tag and as the key compared in onTimeSet and onDateSet
	 * to pick which timestamp to update.
	 */
	private static final String TAG_TIME_START = "tag_time_start";
	private static final String TAG_TIME_END = "tag_time_end";

	private Switch mSwTaskCompleted;
	private RadioButton mRadioTo;
	private RadioButton mRadioFrom;
	private EditText mEditObject;
	private ClickableButtonEditText mEditSubject;
	private ImageButton mIbPicture;
	private ImageButton mIbPictureRemove;
	private Button mBtnDateStart;
	private Button mBtnDateEnd;
	private Button mBtnTimeStart;
	private Button mBtnTimeEnd;
	private Spinner mSpnRemind;
	private ImageButton mIbTaskShare;
	private Bitmap mPicture;
	private TextView mTextDateTimeStart;
	private TextView mTextDateTimeEnd;
	private String[] mRemindSpinnerValues;
	/**
	 * Epoch milliseconds, loaded from the debt_time column; mDateTimeEnd comes from task_time and
	 * is the base for the reminder offset.
	 */
	private long mDateTimeStart;
	private long mDateTimeEnd;
	private ImageButton mIbContacts;
	/**
	 * 0 means no linked contact; any other value shows the contact info icon in the subject field.
	 */
	private int mContactId;
	/**
	 * File of the picture already stored for an existing record, or null or empty when there is
	 * none; saveRecord uses it to delete or replace that file.
	 */
	private String mPicturePath;
	/**
	 * Generation id of the bitmap as loaded; a different id at save time means the picture was
	 * replaced.
	 */
	private int mPictureGenerationId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debt_task);

		mSwTaskCompleted = (Switch) findViewById(R.id.swTaskCompleted);
		mRadioTo = (RadioButton) findViewById(R.id.radioTo);
		mRadioFrom = (RadioButton) findViewById(R.id.radioFrom);
		mEditObject = (EditText) findViewById(R.id.editObject);
		mEditSubject = (ClickableButtonEditText) findViewById(R.id.editSubject);
		mIbPicture = (ImageButton) findViewById(R.id.ibPicture);
		mIbPictureRemove = (ImageButton) findViewById(R.id.ibPictureRemove);
		mBtnDateStart = (Button) findViewById(R.id.btnDateStart);
		// Frozen text lets the four date and time labels survive recreation, because the restore
		// branch below reloads only the millisecond values and never relabels the buttons.
		mBtnDateStart.setFreezesText(true);
		mBtnTimeStart = (Button) findViewById(R.id.btnTimeStart);
		mBtnTimeStart.setFreezesText(true);
		mBtnDateEnd = (Button) findViewById(R.id.btnDateEnd);
		mBtnDateEnd.setFreezesText(true);
		mBtnTimeEnd = (Button) findViewById(R.id.btnTimeEnd);
		mBtnTimeEnd.setFreezesText(true);
		mIbContacts = (ImageButton) findViewById(R.id.ibContacts);
		mSpnRemind = (Spinner) findViewById(R.id.spnRemind);
		mIbTaskShare = (ImageButton) findViewById(R.id.ibTaskShare);
		mTextDateTimeStart = (TextView) findViewById(R.id.tvDateTime1);
		mTextDateTimeEnd = (TextView) findViewById(R.id.tvDateTime2);

		// Each entry is a reminder lead time in minutes, indexed by spinner position.
		mRemindSpinnerValues = getResources().getStringArray(
				R.array.arr_task_remind_in_values);

		if (savedInstanceState == null) {
			long recId = getRecordId();
			// A record id of 0 marks a record that is not in the database yet.
			if (recId == 0) { // new record
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(System.currentTimeMillis());
				mDateTimeStart = c.getTimeInMillis();
				c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DATE), 12, 0);
				// The due time defaults to one hour after now: 60 * 60 * 1000 = 3,600,000 ms.
				mDateTimeEnd = mDateTimeStart + 60 * 60 * 1000;

				mSwTaskCompleted.setChecked(true);
				mRadioTo.setChecked(true);
				mContactId = 0;

				setButtonsLabelsDate(mBtnDateStart, mDateTimeStart);
				setButtonsLabelsTime(mBtnTimeStart, mDateTimeStart);
				setButtonsLabelsDate(mBtnDateEnd, mDateTimeEnd);
				setButtonsLabelsTime(mBtnTimeEnd, mDateTimeEnd);
			} else {
				DatabaseAdapter dbAdapter = new DatabaseAdapter();
				Cursor cursor = dbAdapter.tableTasks_FetchRecord(recId);
				dbAdapter.close();
				if (cursor.moveToFirst()) {
					// display each field
					mSwTaskCompleted
							.setChecked(cursor.getInt(cursor
									.getColumnIndex("is_active")) == 1);
					// The To button is checked when is_my_debt is 0, and From is always set to its
					// inverse, so exactly one of the two is checked.
					mRadioTo
							.setChecked(cursor.getInt(cursor
									.getColumnIndex("is_my_debt")) == 0);
					mRadioFrom.setChecked(!mRadioTo.isChecked());
					mEditObject
							.setText(cursor.getString(cursor
									.getColumnIndex("title")));
					mEditSubject
							.setText(cursor.getString(cursor
									.getColumnIndex("subject_name")));
					mContactId = cursor.getInt(cursor
							.getColumnIndex("subject_id"));
					mDateTimeStart = cursor.getLong(cursor
							.getColumnIndex("debt_time"));
					mDateTimeEnd = cursor
							.getLong(cursor
									.getColumnIndex("task_time"));
					// The stored alarm_time_id is used directly as the spinner position, so
					// reordering the values array would change the meaning of stored records.
					mSpnRemind
							.setSelection(cursor.getInt(cursor
									.getColumnIndex("alarm_time_id")));

					mPicturePath = cursor
							.getString(cursor
									.getColumnIndex("picture_file_name"));
					if (!TextUtils.isEmpty(mPicturePath)) {
						mPicture = MixUtils.getBitmapFromFile(new File(
								mPicturePath));
						// If the file cannot be decoded, the path is dropped, so saveRecord treats
						// any later picture as new instead of deleting a file.
						if (mPicture == null) {
							mPicturePath = null;
						} else {
							mPictureGenerationId = mPicture.getGenerationId();
						}
					}

					setButtonsLabelsDate(mBtnDateStart, mDateTimeStart);
					setButtonsLabelsTime(mBtnTimeStart, mDateTimeStart);
					setButtonsLabelsDate(mBtnDateEnd, mDateTimeEnd);
					setButtonsLabelsTime(mBtnTimeEnd, mDateTimeEnd);
				}
				cursor.close();
			}
		} else { // restore instance state
			// Only non-view state is restored here; text fields, radio buttons and the frozen
			// button labels come back through the views' own saved state.
			mDateTimeStart = savedInstanceState
					.getLong(DebtTaskActivity.KEY_DATE_TIME_START);
			mDateTimeEnd = savedInstanceState
					.getLong(DebtTaskActivity.KEY_DATE_TIME_END);
			// Reads back the temp file that onSaveInstanceState wrote for the unsaved bitmap.
			mPicture = MixUtils.takeBitmapFromTempFile(savedInstanceState
					.getString(DebtTaskActivity.KEY_PICTURE));
			mPicturePath = savedInstanceState
					.getString(DebtTaskActivity.KEY_PICTURE_PATH);
			mPictureGenerationId = savedInstanceState
					.getInt(DebtTaskActivity.KEY_PICTURE_GENERATION_ID);
			mContactId = savedInstanceState
					.getInt(DebtTaskActivity.KEY_CONTACT_ID);
		}

		// setup activity title / visibility
		if (getRecordId() == 0) {
			// New records are always saved as active, so the switch is forced on and hidden; this
			// runs after a restore as well.
			getActionBar().setTitle(R.string.title_activity_new_debt_task);
			mSwTaskCompleted.setChecked(true);
			mSwTaskCompleted.setVisibility(View.GONE);
		} else {
			mSwTaskCompleted.setVisibility(View.VISIBLE);
		}

		// Runs after all three load paths so that the thumbnail, the contact icon and the hints
		// match the loaded state.
		setPicture(mPicture);
		setContactId(mContactId);
		setControlHints(mRadioTo.isChecked() ? 0 : 1);

		mEditSubject
				.setDrawableClickListener(new DrawableClickListener() {

					@Override
					public void onClick(DrawablePosition target) {
						// The drawable only exists while mContactId is nonzero (see setContactId),
						// so this opens a linked contact.
						showContactDialog();
					}

				});

		// set radio buttons change handler
		mRadioTo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only the To button has a listener; unchecking it gives hint index 1, the From
				// set.
				setControlHints(isChecked ? 0 : 1);
			}
		});

		// setup date buttons click handler
		mBtnDateStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(DebtTaskActivity.TAG_TIME_START,
						mDateTimeStart);
			}
		});

		mBtnTimeStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimeDialog(DebtTaskActivity.TAG_TIME_START,
						mDateTimeStart);
			}
		});

		mBtnDateEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(DebtTaskActivity.TAG_TIME_END, mDateTimeEnd);
			}
		});

		mBtnTimeEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimeDialog(DebtTaskActivity.TAG_TIME_END, mDateTimeEnd);
			}
		});

		// setup picture view button click handler
		mIbPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no picture a tap starts choosing one; otherwise it opens the full view.
				if (mPicture == null) {
					startSelectPictureDialog();
				} else {
					startPictureViewActivity();
				}
			}
		});

		// setup button remove picture click handler
		mIbPictureRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmDialogFragment dlg = ConfirmDialogFragment
						.newInstance(getString(R.string.message_confirm_remove_pictute));
				// The answer comes back through onDialogConfirm, which matches this same tag
				// string.
				dlg.show(getSupportFragmentManager(), "confirm_picture_remove");
			}
		});

		// setup contacts button click handler
		mIbContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSelectContactActivity();
			}
		});

		// setup share button click handler
		mIbTaskShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isValidInput()) {
					int remindId = mSpnRemind.getSelectedItemPosition();
					// The selected spinner value is in minutes, as in saveRecord: it is multiplied by
					// 1000 * 60 and subtracted from the end time.
					long remindIn = mDateTimeEnd
							- Integer
									.parseInt(mRemindSpinnerValues[remindId]) * 1000 * 60;
					String title = mEditObject.getText().toString();

					ShareAdapter share = new ShareAdapter(
							DebtTaskActivity.this);
					try {
						// Sends the same values that saveRecord stores, but without the contact
						// id, and with the picture encoded as a Base64 string instead of a file.
						Intent intent = share.shareTask(DatabaseAdapter.ID_DEBT_TASK, true, title,
								mDateTimeEnd, remindId, remindIn, "", 0.0,
								0.0, 0.0, mRadioFrom.isChecked(), mEditSubject
										.getText().toString(), mDateTimeStart,
								MixUtils.getBase64StringFromBitmap(mPicture));
						startActivity(Intent
								.createChooser(
										intent,
										getString(R.string.title_shared_task_choose_transport)));
					} catch (IOException e) {
						// A failed encode or share only shows the message; the record itself is
						// not touched.
						e.printStackTrace();
						Toast.makeText(DebtTaskActivity.this, e.getMessage(),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Attached in onPostCreate, after the system has restored EditText state, so restoring the
		// subject text does not unlink the contact.
		mEditSubject.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit of the name unlinks the contact, because the text may no longer match
				// it; onActivityResult relies on this order by setting the id only after setText.
				if (mContactId != 0) {
					setContactId(0);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	/**
	 * set id from contacts storage and show contact info button
	 * 
	 * @param id
	 *            the contact id, 0 for none
	 */
	private void setContactId(int id) {
		mContactId = id;
		if (id == 0) {
			mEditSubject.setCompoundDrawables(null, null, null, null);
		} else {
			// setCompoundDrawables draws with the drawable's own bounds, so the icon is sized here
			// to a 25dp square first.
			int padding = (int) MixUtils.dipToPixels(this, 25);
			Drawable icon = getResources().getDrawable(
					R.drawable.edit_text_contact_info_selector);
			icon.setBounds(0, 0, padding, padding);
			mEditSubject.setCompoundDrawables(null, null, icon, null);
		}
	}

	/**
	 * show dialog with contact info by <code>mContactId</code>
	 */
	protected void showContactDialog() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Views the contact whose id is appended to the Contacts content URI; this is only reached
		// while mContactId is nonzero.
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
				String.valueOf(mContactId));
		intent.setData(uri);
		startActivity(intent);
	}

	/**
	 * start Contacts list activity
	 */
	private void startSelectContactActivity() {
		// The picked contact's URI returns in onActivityResult under REQUEST_CODE_CONTACTS.
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, DebtTaskActivity.REQUEST_CODE_CONTACTS);
	}

	/**
	 * start PictureViewActivity
	 */
	private void startPictureViewActivity() {
		Intent intent = new Intent(this, PictureViewActivity.class);

		// The bitmap is handed over as a temp file name rather than as the bitmap itself.
		String bmFile = MixUtils.getSavedBitmapTempFileName(this, mPicture);
		intent.putExtra(PictureViewActivity.EXTRA_BITMAP_FULL_NAME, bmFile);
		startActivity(intent);
	}

	/**
	 * Sets the new bitmap. If bm is null show the picture icon.
	 * 
	 * @param bm
	 *            The bitmap.
	 */
	private void setPicture(Bitmap bm) {
		// mPicture is the single source for the thumbnail, for validation, for the input hash and
		// for saving, so every picture change goes through this method.
		mPicture = bm;
		if (bm == null) {
			// show take picture icon
			mIbPictureRemove.setVisibility(View.GONE);
			mIbPicture.setImageResource(R.drawable.ic_task_add_picture);
		} else {
			// show thumbnail picture
			mIbPictureRemove.setVisibility(View.VISIBLE);
			mIbPicture.setImageBitmap(mPicture);
		}
	}

	/**
	 * Shows the select picture source dialog.
	 */
	protected void startSelectPictureDialog() {
		// The two request codes let onActivityResult tell a gallery pick from a camera shot.
		ImageSourceChooseDialogFragment dialog = ImageSourceChooseDialogFragment
				.newInstance(
						getString(R.string.title_image_source_choose),
						getString(R.string.text_image_source_choose_gallery),
						getString(R.string.text_image_source_choose_camera),
						DebtTaskActivity.REQUEST_CODE_GALLERY,
						DebtTaskActivity.REQUEST_CODE_CAMERA);
		dialog.show(getFragmentManager(), "source_choose");
	}

	/**
	 * Shows the date dialog.
	 * 
	 * @param tag
	 *            the tag
	 * @param time
	 *            the time
	 */
	private void showDateDialog(String tag, long time) {
		// The tag is returned in onDateSet and decides which timestamp the chosen date replaces.
		DatePickerFragment dlg = DatePickerFragment.newInstance(time);
		dlg.show(getFragmentManager(), tag);
	}

	/**
	 * Shows the time dialog.
	 * 
	 * @param tag
	 *            the tag
	 * @param time
	 *            the time
	 */
	private void showTimeDialog(String tag, long time) {
		// As with showDateDialog, the tag routes the result in onTimeSet to the start or the end
		// time.
		TimePickerFragment dlg = TimePickerFragment.newInstance(time);
		dlg.show(getFragmentManager(), tag);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(DebtTaskActivity.KEY_DATE_TIME_START, mDateTimeStart);
		outState.putLong(DebtTaskActivity.KEY_DATE_TIME_END, mDateTimeEnd);
		// The bitmap goes to a temp file, too big for the bundle, so an unsaved new picture
		// survives recreation.
		outState.putString(DebtTaskActivity.KEY_PICTURE,
				MixUtils.getSavedBitmapTempFileName(this, mPicture));
		outState.putInt(DebtTaskActivity.KEY_CONTACT_ID, mContactId);
		// The stored path and generation id are kept so that saveRecord after recreation can still
		// tell whether the picture was kept, replaced or removed.
		outState.putString(DebtTaskActivity.KEY_PICTURE_PATH, mPicturePath);
		outState.putInt(DebtTaskActivity.KEY_PICTURE_GENERATION_ID,
				mPictureGenerationId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case DebtTaskActivity.REQUEST_CODE_CAMERA:
				// The camera result is read from the fixed cache file name published by
				// ImageSourceChooseDialogFragment, not from the returned intent.
				File file = new File(getCacheDir(), ImageSourceChooseDialogFragment.TEMP_IMAGE_FILE_NAME);
				setPicture(MixUtils.getScaledBitmap(file.getAbsolutePath()));
				break;
			case DebtTaskActivity.REQUEST_CODE_GALLERY:
				Uri selectedUri = data.getData();
				// The gallery URI is resolved to a file path, and the image is then loaded scaled.
				Bitmap bm = MixUtils.getScaledBitmap(MixUtils.getPath(this,
						selectedUri));
				setPicture(bm);
				break;
			case DebtTaskActivity.REQUEST_CODE_CONTACTS:
				Uri contactData = data.getData();
				Cursor cursor = getContentResolver().query(contactData, null,
						null, null, null);
				if (cursor.moveToFirst()) {
					String name = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					// setText fires the watcher, which resets the contact id to 0, so
					// setContactId(id) must follow it.
					mEditSubject.setText(name);
					int id = cursor
							.getInt(cursor
									.getColumnIndex(ContactsContract.Contacts._ID));
					setContactId(id);
				}
				cursor.close();
				break;
			}
		}
	}

	/**
	 * id is 0 for To and 1 for From; each of the three hint arrays needs at least two entries.
	 */
	private void setControlHints(int id) {
		Resources res = getResources();
		mEditSubject
				.setHint(res
						.getStringArray(R.array.arr_task_editor_debt_subject_hint)[id]);
		mTextDateTimeStart
				.setHint(res
						.getStringArray(R.array.arr_task_editor_debt_date_start_hint)[id]);
		mTextDateTimeEnd
				.setHint(res
						.getStringArray(R.array.arr_task_editor_debt_date_end_hint)[id]);
	}

	/**
	 * Save current displayed record as new record or existing record.
	 */
	@Override
	protected void saveRecord() {
		Resources res = getResources();
		String[] remind = res.getStringArray(R.array.arr_task_remind_in_values);
		int remindId = mSpnRemind.getSelectedItemPosition();
		// The lead time in minutes is turned into ms and subtracted from the due time; for
		// example, a due time of 10:00 with value "30" gives 30 * 1000 * 60 = 1,800,000 ms, so
		// 9:30.
		long remindIn = mDateTimeEnd - Integer.parseInt(remind[remindId]) * 1000
				* 60;
		long recId = getRecordId();
		DatabaseAdapter dbAdapter = new DatabaseAdapter();
		if (recId == 0) { // new record
			// New records are always stored as active (true), and the current picture is written
			// as a new file.
			dbAdapter.tableTasks_AddNewRecord(DatabaseAdapter.ID_DEBT_TASK, true, mEditObject.getText()
					.toString(), mDateTimeEnd, remindId, remindIn, "", 0.0,
					0.0, 0.0, mRadioFrom.isChecked(), mContactId, mEditSubject
							.getText().toString(), mDateTimeStart,
					getSavedBitmapTempFileName(mPicture));
		} else { // update record
			// Picture cases for an update: no stored path writes the current picture; a stored
			// path with no bitmap deletes the file; a changed generation id deletes the old file
			// and writes a new one; otherwise the path is kept.
			if (TextUtils.isEmpty(mPicturePath)) { // new picture
				mPicturePath = getSavedBitmapTempFileName(mPicture);
			} else { // existing picture
				if (mPicture == null) { // picture was deleted
					new File(mPicturePath).delete();
					mPicturePath = null;
				} else if (mPicture.getGenerationId() != mPictureGenerationId) { // picture
																					// changed
					new File(mPicturePath).delete();
					mPicturePath = getSavedBitmapTempFileName(mPicture);
				}
			}
			dbAdapter.tableTasks_UpdateRecord(recId,
					mSwTaskCompleted.isChecked(),
					mEditObject.getText().toString(), mDateTimeEnd, remindId,
					remindIn, "", 0.0, 0.0, 0.0, mRadioFrom.isChecked(),
					mContactId, mEditSubject.getText().toString(),
					mDateTimeStart,
					mPicturePath);
		}
		dbAdapter.close();
	}

	@Override
	protected boolean isValidInput() {
		// Fields are checked in screen order, and only the first empty one is reported, using its
		// hint as the message.
		if (TextUtils.isEmpty(mEditObject.getText())) {
			showInputError(mEditObject.getHint());
			return false;
		} else if (TextUtils.isEmpty(mEditSubject.getText())) {
			showInputError(mEditSubject.getHint());
			return false;
		} else if (TextUtils.isEmpty(mBtnDateStart.getText())) {
			showInputError(mBtnDateStart.getHint());
			return false;
		} else if (TextUtils.isEmpty(mBtnTimeStart.getText())) {
			showInputError(mBtnTimeStart.getHint());
			return false;
		} else if (TextUtils.isEmpty(mBtnDateEnd.getText())) {
			showInputError(mBtnDateEnd.getHint());
			return false;
		} else if (TextUtils.isEmpty(mBtnTimeEnd.getText())) {
			showInputError(mBtnTimeEnd.getHint());
			return false;
		} else if (mPicture == null && TextUtils.isEmpty(mPicturePath)) {
			return true;
		} else if (getExternalFilesDir(Environment.DIRECTORY_PICTURES) == null) {
			showInputError(getString(R.string.error_storage_not_mounted));
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected int getInputHash() {
		// All editable state, including the picture's generation id and the contact id, is joined
		// into one string, so a change in any field almost always changes the hash.
		String hash = (mSwTaskCompleted.isChecked() + "")
				+ (mRadioTo.isChecked() + "") + mEditObject.getText().toString()
				+ mEditSubject.getText().toString() + mBtnDateStart.getText()
				+ mBtnTimeStart.getText() + mBtnDateEnd.getText()
				+ mBtnTimeEnd.getText() + mSpnRemind.getSelectedItemPosition()
				+ (mPicture == null ? "" : mPicture.getGenerationId())
				+ mContactId;
		return hash.hashCode();
	}

	// *** callbacks ***************************************************

	@Override
	public void onTimeSet(String tag, TimePicker view, int hourOfDay, int minute) {
		if (tag.equals(DebtTaskActivity.TAG_TIME_START)) {
			// Only hour and minute change; the date part of the timestamp is kept.
			mDateTimeStart = getNewTime(mDateTimeStart, hourOfDay, minute);
			setButtonsLabelsTime(mBtnTimeStart, mDateTimeStart);
		} else if (tag.equals(DebtTaskActivity.TAG_TIME_END)) {
			mDateTimeEnd = getNewTime(mDateTimeEnd, hourOfDay, minute);
			setButtonsLabelsTime(mBtnTimeEnd, mDateTimeEnd);
		}
	}

	private long getNewTime(long src, int hourOfDay, int minute) {
		// set new time to date
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(src);
		// Seconds and milliseconds are left untouched; for example, a time of 14:37:20 set to 9
		// and 5 gives 9:05:20 on the same day.
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DATE), hourOfDay, minute);
		return c.getTimeInMillis();
	}

	private void setButtonsLabelsTime(Button btn, long time) {
		Locale locale = Locale.getDefault();
		// The format is 24-hour with no leading zero on the hour, for example 9:05; these labels
		// also feed isValidInput and getInputHash.
		SimpleDateFormat format = new SimpleDateFormat("H:mm", locale);
		// set button caption
		btn.setText(format.format(new Date(time)));
	}

	@Override
	public void onDateSet(String tag, DatePicker view, int year, int month,
			int day) {
		if (tag.equals(DebtTaskActivity.TAG_TIME_START)) {
			mDateTimeStart = getNewDate(mDateTimeStart, year, month, day);
			setButtonsLabelsDate(mBtnDateStart, mDateTimeStart);
		} else if (tag.equals(DebtTaskActivity.TAG_TIME_END)) {
			mDateTimeEnd = getNewDate(mDateTimeEnd, year, month, day);
			setButtonsLabelsDate(mBtnDateEnd, mDateTimeEnd);
		}
	}

	private long getNewDate(long src, int year, int month, int day) {
		// set new date, keep time
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(src);
		// The month is 0-based, as DatePicker gives it; the time of day is kept.
		c.set(year, month, day);
		return c.getTimeInMillis();
	}

	private void setButtonsLabelsDate(Button btn, long time) {
		Locale locale = Locale.getDefault();
		// The full month name is shown in the default locale; the label changes with that locale,
		// and so does the input hash.
		SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy", locale);
		// set button caption
		btn.setText(format.format(new Date(time)));
	}

	@Override
	public void onDialogConfirm(String tag) {
		// The base class handles the other dialog tags; only the picture removal is handled here.
		super.onDialogConfirm(tag);
		if (tag.equals("confirm_picture_remove")) {
			setPicture(null);
		}
	}

}
