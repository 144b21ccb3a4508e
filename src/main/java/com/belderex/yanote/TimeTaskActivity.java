/*
 * Edits a time-based task. onCreate fills the form from one of three sources: the launching intent
 * for a new task (default time one hour ahead), the database row of getRecordId(), or the saved
 * instance state. The date, time and picture dialogs then update mTaskTime and mPicture through
 * their callbacks. Both button labels come from mTaskTime, and the reminder time is mTaskTime
 * minus the minutes in the remind spinner's parallel value array. saveRecord and the share button
 * read the same fields, and for an existing row saveRecord compares the current bitmap with the
 * path and generation id captured at load.
 */
package com.belderex.yanote;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import com.belderex.yanote.database.DatabaseAdapter;
import com.belderex.yanote.dialog.ConfirmDialogFragment;
import com.belderex.yanote.dialog.DatePickerFragment;
import com.belderex.yanote.dialog.ImageSourceChooseDialogFragment;
import com.belderex.yanote.dialog.TimePickerFragment;
import com.belderex.yanote.share.ShareAdapter;
import com.belderex.yanote.utils.MixUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeTaskActivity extends TaskActivity implements
	DatePickerFragment.OnDateSetListener, TimePickerFragment.OnTimeSetListener {
	
    /**
     * Intent extra holding the initial task time in epoch milliseconds; it is read only when
     * creating a new record.
     */
    public static final String EXTRA_TASK_TIME = "extra_task_time";
    
    private static final String KEY_TASK_TIME = "key_task_time";
    private static final String KEY_PICTURE = "key_picture";
    private static final String KEY_PICTURE_PATH = "key_picture_path";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate after recreation; both
     * sides must use the same keys.
     */
    private static final String KEY_PICTURE_GENERATION_ID = "key_picture_generetion_id";

    private static final int REQUEST_CODE_GALLERY = 2;
    private static final int REQUEST_CODE_CAMERA = 3;
    
    /**
     * Task time in epoch milliseconds; both button labels are formatted from it and the reminder
     * time is derived from it.
     */
    private long mTaskTime;

    private Switch mSwTaskCompleted;
    private EditText mEditTitle;
    private Button mBtnDate;
    private Button mBtnTime;
    private ImageButton mIbPicture;
    private ImageButton mIbPictureRemove;
    private Spinner mSpnRemind;
    private ImageButton mIbTaskShare;
    private Bitmap mPicture;
    /**
     * mPicturePath is the row's stored picture file and mPictureGenerationId the generation id of
     * the bitmap loaded from it; saveRecord compares them with mPicture to detect removal or
     * replacement.
     */
    private String mPicturePath;
    private int mPictureGenerationId;

    /**
     * Minute offsets parallel to the remind spinner entries, indexed by the selected position.
     */
    private String[] mRemindSpinnerValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_time_task);

	mSwTaskCompleted = (Switch) findViewById(R.id.swTaskCompleted);
	mEditTitle = (EditText) findViewById(R.id.editObject);
	mBtnDate = (Button) findViewById(R.id.btnDate);
	// Button text survives recreation because the restored-state branch below does not set the
	// labels again.
	mBtnDate.setFreezesText(true);
	mBtnTime = (Button) findViewById(R.id.btnTime);
	mBtnTime.setFreezesText(true);
	mIbPicture = (ImageButton) findViewById(R.id.ibPicture);
	mIbPictureRemove = (ImageButton) findViewById(R.id.ibPictureRemove);
	mSpnRemind = (Spinner) findViewById(R.id.spnRemind);
	mIbTaskShare = (ImageButton) findViewById(R.id.ibTaskShare);

	mRemindSpinnerValues = getResources().getStringArray(
		R.array.arr_task_remind_in_values);

	if (savedInstanceState == null) {
	    long recId = getRecordId();
	    // Record id 0 means a new task; any other id is loaded from the tasks table.
	    if (recId == 0) {
		mSwTaskCompleted.setChecked(true);
		Intent intent = getIntent();
		// Defaults to one hour ahead.
		mTaskTime = intent.getLongExtra(EXTRA_TASK_TIME, System
			.currentTimeMillis()
			+ DateUtils.HOUR_IN_MILLIS);
		setButtonsLabelsDate(mTaskTime);
	    } else {
		DatabaseAdapter dbAdapter = new DatabaseAdapter();
		Cursor cursor = dbAdapter.tableTasks_FetchRecord(recId);
		dbAdapter.close();

		// If the row is missing, the form stays empty and mTaskTime stays 0.
		if (cursor.moveToFirst()) {
		    mSwTaskCompleted.setChecked(cursor.getInt(cursor
			    .getColumnIndex("is_active")) == 1);
		    mEditTitle.setText(cursor.getString(cursor.getColumnIndex("title")));
		    mTaskTime = cursor.getLong(cursor.getColumnIndex("task_time"));
		    // The stored alarm_time_id is used directly as the spinner position, matching the
		    // position that saveRecord writes.
		    mSpnRemind.setSelection(cursor.getInt(cursor
			    .getColumnIndex("alarm_time_id")));
		    mPicturePath = cursor.getString(cursor.getColumnIndex("picture_file_name"));
		    if (!TextUtils.isEmpty(mPicturePath)) {
			mPicture = MixUtils.getBitmapFromFile(new File(mPicturePath));
			// A picture that cannot be loaded clears the path, so saveRecord treats the record as
			// having no stored picture.
			if (mPicture == null) {
			    mPicturePath = null; // file not exists
			} else {
			    // Remembered so saveRecord can tell whether the picture was replaced since
			    // loading.
			    mPictureGenerationId = mPicture.getGenerationId();
			}
		    }
		    setButtonsLabelsDate(mTaskTime);
		    setButtonsLabelsTime(mTaskTime);
		}

		cursor.close();
	    }
	} else {
	    mTaskTime = savedInstanceState.getLong(KEY_TASK_TIME);
	    mPicture = MixUtils.takeBitmapFromTempFile(savedInstanceState.getString(KEY_PICTURE));
	    mPicturePath = savedInstanceState.getString(KEY_PICTURE_PATH);
	    mPictureGenerationId = savedInstanceState.getInt(KEY_PICTURE_GENERATION_ID);

	}

	// New tasks are always saved as active, so the switch is forced on and hidden.
	if (getRecordId() == 0) {
	    getActionBar().setTitle(R.string.title_activity_new_time_task);
	    mSwTaskCompleted.setChecked(true);
	    mSwTaskCompleted.setVisibility(View.GONE);
	} else {
	    mSwTaskCompleted.setVisibility(View.VISIBLE);
	}

	// Runs on every path, so the picture button and remove button match mPicture.
	setPicture(mPicture);
	
	mBtnDate.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		showDateDialog();
	    }
	});

	mBtnTime.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		showTimeDialog();
	    }
	});
	
	mIbPicture.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// Without a picture the button starts choosing one; with a picture it opens
		// PictureViewActivity.
		if (mPicture == null) {
		    startSelectPictureDialog();
		} else {
		    startPictureViewActivity();
		}
	    }
	});
	
	mIbPictureRemove.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// Removal waits for confirmation; onDialogConfirm matches the tag used here and clears the
		// picture.
		ConfirmDialogFragment dlg = ConfirmDialogFragment.newInstance(getString(R.string.message_confirm_remove_pictute));
		dlg.show(getSupportFragmentManager(), "confirm_picture_remove"); 
	    }
	});
	
	mIbTaskShare.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		if (isValidInput()) {
		    int remindId = mSpnRemind.getSelectedItemPosition();
		    // Example: a spinner value of 15 gives 15 * 1000 * 60 = 900000 ms, so remindIn is
		    // fifteen minutes before mTaskTime.
		    long remindIn = mTaskTime
			    - Integer.parseInt(mRemindSpinnerValues[remindId]) * 1000 * 60;

		    ShareAdapter share = new ShareAdapter(TimeTaskActivity.this);
		    try {
			// Passes the same fields that saveRecord stores, but the picture goes as a Base64
			// string instead of a file path; on IOException a toast shows the message and nothing
			// is shared.
			Intent intent = share.shareTask(DatabaseAdapter.ID_TIME_TASK, true,
				mEditTitle.getText().toString(), mTaskTime,
				remindId, remindIn, "", 0, 0, 0, false, "", 0,
				MixUtils.getBase64StringFromBitmap(mPicture));
			startActivity(Intent.createChooser(intent,
				getString(R.string.title_shared_task_choose_transport)));
		    } catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(TimeTaskActivity.this, e.getMessage(),
				Toast.LENGTH_SHORT).show();
		    }
		}
	    }
	});
    }

    private void startPictureViewActivity() {
	Intent intent = new Intent(this, PictureViewActivity.class);
	// The bitmap is handed over as a temp file name, not inside the intent.
	intent.putExtra(PictureViewActivity.EXTRA_BITMAP_FULL_NAME, MixUtils.getSavedBitmapTempFileName(this, mPicture));
	startActivity(intent);
    }
    
    /**
     * Every picture change goes through here, and the remove button stays visible only while a
     * picture exists.
     */
    private void setPicture(Bitmap bitmap) {
	mPicture = bitmap;
	if (bitmap == null) {
	    mIbPictureRemove.setVisibility(View.GONE);
	    mIbPicture.setImageResource(R.drawable.ic_task_add_picture);
	}
	else {
	    mIbPictureRemove.setVisibility(View.VISIBLE);
	    mIbPicture.setImageBitmap(mPicture);
	}
    }
    
    protected void startSelectPictureDialog() {
	ImageSourceChooseDialogFragment dialog = ImageSourceChooseDialogFragment
		.newInstance(
			getString(R.string.title_image_source_choose),
			getString(R.string.text_image_source_choose_gallery),
			getString(R.string.text_image_source_choose_camera),
			REQUEST_CODE_GALLERY, REQUEST_CODE_CAMERA);
	// onActivityResult tells the two sources apart by these request codes.
	dialog.show(getFragmentManager(), "source_choose");
    }

    private void showDateDialog() {
	DatePickerFragment dlg = DatePickerFragment
		.newInstance(mTaskTime);
	dlg.show(getFragmentManager(), "date_dialog");
    }

    private void showTimeDialog() {
	TimePickerFragment dlg = TimePickerFragment
		.newInstance(mTaskTime);
	dlg.show(getFragmentManager(), "time_dialog");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putLong(KEY_TASK_TIME, mTaskTime);
	// The bitmap is too big for the bundle, so it goes to a temp file.
	outState.putString(KEY_PICTURE, MixUtils.getSavedBitmapTempFileName(this, mPicture));
	outState.putString(KEY_PICTURE_PATH, mPicturePath);
	outState.putInt(KEY_PICTURE_GENERATION_ID, mPictureGenerationId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Cancelled picks leave the current picture unchanged.
	if (resultCode == RESULT_OK) {

	    switch (requestCode) {
	    case REQUEST_CODE_GALLERY:
		// The gallery result is a content URI, which is resolved to a file path before scaling.
		Uri uri = data.getData();
		setPicture(MixUtils.getScaledBitmap(MixUtils.getPath(
			TimeTaskActivity.this, uri)));
		break;

	    case REQUEST_CODE_CAMERA:

		// The camera result is read from the dialog's fixed temp file name in the cache directory,
		// not from the result intent.
		File image = new File(getCacheDir(),
			ImageSourceChooseDialogFragment.TEMP_IMAGE_FILE_NAME);
		setPicture(MixUtils.getScaledBitmap(image.getAbsolutePath()));
		break;
	    }
	}
    }

    @Override
    protected void saveRecord() {
	// Same reminder derivation as the share button, so saved and shared tasks carry the same
	// remindIn.
	int remindId = mSpnRemind.getSelectedItemPosition();
	long remindIn = mTaskTime
		- Integer.parseInt(mRemindSpinnerValues[remindId]) * 1000 * 60;
	long recId = getRecordId();
	DatabaseAdapter dbAdapter = new DatabaseAdapter();

	// New rows are always stored active, with the picture passed as a temp file name.
	if (recId == 0) {
	    dbAdapter.tableTasks_AddNewRecord(DatabaseAdapter.ID_TIME_TASK, true,
	    mEditTitle.getText().toString(), mTaskTime, remindId, remindIn,
	    "", 0, 0, 0, false, 0, "", 0, getSavedBitmapTempFileName(mPicture));
	} else {
	    if (TextUtils.isEmpty(mPicturePath)) { // image was not in database
		mPicturePath = getSavedBitmapTempFileName(mPicture);
	    }
	    else {
		if (mPicture == null) { // image was deleted
		    new File(mPicturePath).delete();
		    mPicturePath = null;
		} else if (mPicture.getGenerationId() != mPictureGenerationId) {
		    // image was changed
		    new File(mPicturePath).delete();
		    mPicturePath = getSavedBitmapTempFileName(mPicture);
		}
	    }
	    
	    // By now mPicturePath is the row's final picture path: unchanged when the generation ids
	    // match, null after removal, or a newly written file after replacement.
	    dbAdapter.tableTasks_UpdateRecord(
		recId,
		mSwTaskCompleted.isChecked(), 
		mEditTitle.getText().toString(), 
		mTaskTime, 
		remindId, 
		remindIn,
		"", 
		0, 
		0,
		0,
		false,
		0,
		"",
		0,
		mPicturePath);
	}
	dbAdapter.close();
    }

    @Override
    protected boolean isValidInput() {
	// Fields are checked in order, and only the first failure is reported, named by that field's
	// hint.
	boolean valid = false;
	if (TextUtils.isEmpty(mEditTitle.getText())) {
	    showInputError(mEditTitle.getHint());
	} else if (TextUtils.isEmpty(mBtnDate.getText())) {
	    showInputError(mBtnDate.getHint());
	} else if (TextUtils.isEmpty(mBtnTime.getText())) {
	    showInputError(mBtnTime.getHint());
	} else if (mPicture != null || !TextUtils.isEmpty(mPicturePath)) { 
	    // image is in database or exists, check for availablity of storage directory
	   File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	   // getExternalFilesDir returns null when shared storage is unavailable; the picture cannot
	   // be kept then, so input with a picture is rejected.
	   if (dir == null) { 
		showInputError(getString(R.string.error_storage_not_mounted));
	   }
	   else
	       valid = true;
	}
	else {
	    valid = true;
	}
	return valid;
    }


    @Override
    protected int getInputHash() {
	// Concatenates every editable value, so a change in any of them changes the string and
	// normally its hash; the picture adds its generation id, or nothing when absent.
	String s = "" + mSwTaskCompleted.isChecked() 
		+ mEditTitle.getText().toString() 
		+ mBtnDate.getText()
		+ mBtnTime.getText()
		+ mSpnRemind.getSelectedItemPosition() 
		+ (mPicture == null ? "" : mPicture.getGenerationId());
	return s.hashCode();
    }

    @Override
    public void onDateSet(String tag, DatePicker view, int year, int month,
	    int day) {
	// Calendar.set with three arguments keeps the hour and minute of mTaskTime, and the month is
	// zero-based as DatePicker supplies it; for example, a 14:30 task moved to another day stays
	// at 14:30.
	Calendar c = Calendar.getInstance();
	c.setTimeInMillis(mTaskTime);
	c.set(year, month, day);
	mTaskTime = c.getTimeInMillis();
	setButtonsLabelsDate(mTaskTime);

    }

    private void setButtonsLabelsDate(long time) {
	Locale locale = Locale.getDefault();
	// Day, full month name and four-digit year in the default locale; the time label is set
	// separately.
	SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy", locale);
	mBtnDate.setText(format.format(new Date(time)));
    }

    @Override
    public void onTimeSet(String tag, TimePicker view, int hourOfDay, int minute) {
	Calendar c = Calendar.getInstance();
	c.setTimeInMillis(mTaskTime);
	// Date fields are copied from mTaskTime, so only the hour and minute change; seconds and
	// milliseconds are left as they were.
	c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
		.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
	mTaskTime = c.getTimeInMillis();
	setButtonsLabelsTime(mTaskTime);
    }

    private void setButtonsLabelsTime(long time) {
	Locale locale = Locale.getDefault();
	// 24-hour clock with an unpadded hour, e.g. 9:05 or 21:05.
	SimpleDateFormat format = new SimpleDateFormat("H:mm", locale);
	mBtnTime.setText(format.format(new Date(time)));
    }
    
    @Override
    public void onDialogConfirm(String tag) {
	super.onDialogConfirm(tag);
	// Other tags are handled only by the base class call above.
	if (tag.equals("confirm_picture_remove")) {
	    setPicture(null);
	}
    }
}
