/*
 * Edits one location-bound task: onCreate fills the fields from a database row, from saved
 * instance state, or with defaults for a new task, then wires the buttons. Address, coordinates
 * and radius reach setAddress from the map or favorites pickers through onActivityResult, and a
 * picture reaches setPicture from the gallery or camera. The shared fields mAddress, mLocation,
 * mRadius, mPicture, mPicturePath and mPictureGenerationId survive recreation through
 * onSaveInstanceState. The base class hooks isValidInput, getInputHash and saveRecord read the
 * same fields, and saveRecord uses the stored generation id to tell whether the loaded picture was
 * replaced.
 */
package com.belderex.yanote;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.belderex.yanote.database.DatabaseAdapter;
import com.belderex.yanote.dialog.ConfirmDialogFragment;
import com.belderex.yanote.dialog.ImageSourceChooseDialogFragment;
import com.belderex.yanote.share.ShareAdapter;
import com.belderex.yanote.utils.MixUtils;

import java.io.File;
import java.io.IOException;

/**
 * Activity for location task.
 * 
 */
public class LocationTaskActivity extends TaskActivity {

	/** Location request code. */
	private static final int REQUEST_CODE_MAP = 1;

	/** Gallery request code. */
	private static final int REQUEST_CODE_GALLERY = 2;

	/** Camera request code. */
	private static final int REQUEST_CODE_CAMERA = 3;

	/** Recover Google Play Services request code. */
	private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 5;

	/** Keep address. */
	private static final String KEY_ADDRESS = "key_address";

	/** Keep location. */
	private static final String KEY_LOCATION = "key_location";

	/** Keep region radius. */
	private static final String KEY_RADIUS = "key_radius";

	/** Keep bitmap picture. */
	private static final String KEY_PICTURE = "key_picture";

	/** Keep picture full path. */
	private static final String KEY_PICTURE_PATH = "key_picture_path";

	/** Contains current bitmap generation id. */
	private static final String KEY_PICTURE_GENERATION_ID = "key_picture_generetion_id";

	/** Request code from favorite address list. */
	private static final int REQUEST_CODE_FAVORITE_ADDRESS = 4;

	/** Picture view. */
	private ImageButton mIbPicture;

	/** Remove picture. */
	private ImageButton mIbPictureRemove;

	/** Switch for task completed. */
	private Switch mSwTaskCompleted;

	/** Edit for object title. */
	private EditText mEditTitle;

	/** Button for select location. */
	private Button mBtnAddress;

	/** Favorite addresses button. */
	private ImageButton mIbFavoriteAddress;

	/** Task shared. */
	private ImageButton mIbTaskShare;

	/** Keeps task address. */
	private String mAddress;

	/** Keeps task location. */
	private LatLng mLocation;

	/** Keeps location radius. */
	private double mRadius;

	/** Keeps picture bitmap. */
	private Bitmap mPicture;

	/** Keeps path to picture. */
	private String mPicturePath;

	/** Keep current bitmap generation id. */
	private int mPictureGenerationId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_task);

		mSwTaskCompleted = (Switch) findViewById(R.id.swTaskCompleted);
		mEditTitle = (EditText) findViewById(R.id.editObject);
		mBtnAddress = (Button) findViewById(R.id.btnAddress);
		mBtnAddress.setFreezesText(true);
		mIbPicture = (ImageButton) findViewById(R.id.ibPicture);
		mIbPictureRemove = (ImageButton) findViewById(R.id.ibPictureRemove);
		mIbFavoriteAddress = (ImageButton) findViewById(R.id.ibFavoriteAddress);
		mIbTaskShare = (ImageButton) findViewById(R.id.ibTaskShare);

		// A null bundle means a fresh start, so data comes from the database or from defaults;
		// otherwise the fields come back from the bundle written in onSaveInstanceState.
		if (savedInstanceState == null) {
			long recId = getRecordId();
			// Record id 0 marks a new task. The (0,0) location stands for "no location yet", which
			// startMapActivity and isValidInput both test.
			if (recId == 0) {
				mSwTaskCompleted.setChecked(true);
				mLocation = new LatLng(0, 0);
			} else {
				DatabaseAdapter dbAdapter = new DatabaseAdapter();
				Cursor cursor = dbAdapter.tableTasks_FetchRecord(recId);
				// If no row matches, the fields keep their defaults and the cursor and adapter are
				// still closed below.
				if (cursor.moveToFirst()) {
					mSwTaskCompleted.setChecked(cursor.getInt(cursor
							.getColumnIndex("is_active")) == 1);
					mEditTitle.setText(cursor.getString(cursor
							.getColumnIndex("title")));
					mAddress = cursor.getString(cursor
							.getColumnIndex("address"));
					mLocation = new LatLng(
							cursor.getFloat(cursor.getColumnIndex("latitude")),
							cursor.getFloat(cursor.getColumnIndex("longitude")));
					mRadius = cursor.getFloat(cursor.getColumnIndex("radius"));
					mPicturePath = cursor.getString(cursor
							.getColumnIndex("picture_file_name"));
					if (!TextUtils.isEmpty(mPicturePath)) {
						mPicture = MixUtils.getBitmapFromFile(new File(
								mPicturePath));
						// An unreadable picture file clears the path, so saveRecord later treats
						// the task as having no picture.
						if (mPicture == null) {
							mPicturePath = null;
						} else {
							// The generation id of the loaded bitmap is kept so saveRecord can
							// detect a replaced picture by comparing ids.
							mPictureGenerationId = mPicture.getGenerationId();
						}
					}
					setAddress(mAddress, mLocation, mRadius);
				}
				cursor.close();
				dbAdapter.close();
			}
		} else {
			// restore saved values
			mAddress = savedInstanceState.getString(KEY_ADDRESS);
			mLocation = savedInstanceState.getParcelable(KEY_LOCATION);
			mRadius = savedInstanceState.getDouble(KEY_RADIUS);
			// The bundle holds only a temp file name, and the bitmap is read back from that file.
			mPicture = MixUtils.takeBitmapFromTempFile(savedInstanceState.getString(KEY_PICTURE));
			mPicturePath = savedInstanceState.getString(KEY_PICTURE_PATH);
			mPictureGenerationId = savedInstanceState
					.getInt(KEY_PICTURE_GENERATION_ID);
		}

		// get action bar and set title
		if (getRecordId() == 0) {
			// For a new task the switch is forced on and hidden, even when values were restored
			// from a bundle.
			getActionBar().setTitle(R.string.title_activity_new_location_task);
			mSwTaskCompleted.setChecked(true);
			mSwTaskCompleted.setVisibility(View.GONE);
		} else {
			mSwTaskCompleted.setVisibility(View.VISIBLE);
		}

		// Syncs the picture button and the remove button with whatever bitmap was loaded or
		// restored, including null.
		setPicture(mPicture);

		// setup gui elements listeners
		mBtnAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only SUCCESS opens the map. Recoverable errors show the Play Services dialog,
				// and any other status shows a toast.
				int playServicesStatus = GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(getApplicationContext());
				// Google Play Services must be installed to work with Google Maps.
				if (playServicesStatus == ConnectionResult.SUCCESS) {
					startMapActivity();
				}
				else if (GooglePlayServicesUtil.isUserRecoverableError(playServicesStatus)) {
					showErrorDialog(playServicesStatus);
				} else {
					Toast.makeText(LocationTaskActivity.this, "This device is not supported.", Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		mIbPicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same button adds a picture when there is none and opens the full view when
				// there is one.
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
				// Nothing is removed here. The removal happens in onDialogConfirm when the dialog
				// reports back with the same tag.
				ConfirmDialogFragment dlg = ConfirmDialogFragment
						.newInstance(getString(R.string.message_confirm_remove_pictute));
				dlg.show(getSupportFragmentManager(),
						"confirm_picture_remove");
			}
		});

		mIbFavoriteAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startFavoritesAddressesActivity();
			}
		});

		mIbTaskShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isValidInput()) {
					ShareAdapter share = new ShareAdapter(LocationTaskActivity.this);
					try {
						// Sharing is offered only after isValidInput passes. The current picture
						// is sent as a Base64 string, and a failure shows the exception message as
						// a toast.
						Intent intent = share.shareTask(DatabaseAdapter.ID_LOCATION_TASK, true, mEditTitle
								.getText().toString(), 0, 0, 0, mAddress,
								mLocation.latitude, mLocation.longitude,
								mRadius, false, "", 0,
								MixUtils.getBase64StringFromBitmap(mPicture));
						startActivity(Intent.createChooser(
								intent,
								getString(R.string.title_shared_task_choose_transport)));
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(LocationTaskActivity.this,
								e.getMessage(),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	/**
	 * Displays the error dialog.
	 * @param errorCode error code to resolve
	 */
	void showErrorDialog(int errorCode) {
	    // The outcome of this dialog arrives in onActivityResult under
	    // REQUEST_CODE_RECOVER_PLAY_SERVICES.
	    GooglePlayServicesUtil.getErrorDialog(errorCode, this,
	            REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
	}

	/**
	 * Start activity that shows list of last used locations.
	 */
	protected void startFavoritesAddressesActivity() {
		Intent intent = new Intent(this, FavoriteAddressActivity.class);
		startActivityForResult(intent, REQUEST_CODE_FAVORITE_ADDRESS);
	}

	/**
	 * Show full image view activity.
	 */
	private void startPictureViewActivity() {
		Intent intent = new Intent(this, PictureViewActivity.class);
		// The bitmap is passed to the viewer as a temp file name rather than as a bitmap extra.
		intent.putExtra(PictureViewActivity.EXTRA_BITMAP_FULL_NAME,
				MixUtils.getSavedBitmapTempFileName(this, mPicture));
		startActivity(intent);
	}

	/**
	 * Set picture and update gui.
	 */
	private void setPicture(Bitmap bitmap) {
		// Keeps the field and both buttons consistent. A null bitmap hides the remove button and
		// shows the add-picture icon.
		mPicture = bitmap;
		if (bitmap == null) {
			mIbPictureRemove.setVisibility(View.GONE);
			mIbPicture.setImageResource(R.drawable.ic_task_add_picture);
		} else {
			mIbPictureRemove.setVisibility(View.VISIBLE);
			mIbPicture.setImageBitmap(mPicture);
		}
	}

	/** Show select picture source dialog. */
	protected void startSelectPictureDialog() {
		ImageSourceChooseDialogFragment dialog = ImageSourceChooseDialogFragment
				.newInstance(
						getString(R.string.title_image_source_choose),
						getString(R.string.text_image_source_choose_gallery),
						getString(R.string.text_image_source_choose_camera),
						REQUEST_CODE_GALLERY, REQUEST_CODE_CAMERA);
		// The dialog receives the gallery and camera request codes, so its result arrives in
		// onActivityResult under those codes.
		dialog.show(getFragmentManager(), "source_choose");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(KEY_ADDRESS, mAddress);
		outState.putParcelable(KEY_LOCATION, mLocation);
		outState.putDouble(KEY_RADIUS, mRadius);
		// The bitmap is too big for the bundle, so it goes to a temp file.
		outState.putString(KEY_PICTURE, MixUtils.getSavedBitmapTempFileName(this, mPicture));
		// The path and generation id are saved together so that, after recreation, saveRecord can
		// still compare the current bitmap with the one originally loaded.
		outState.putString(KEY_PICTURE_PATH, mPicturePath);
		outState.putInt(KEY_PICTURE_GENERATION_ID, mPictureGenerationId);
	}

	/**
	 * Start map activity for pick address.
	 */
	private void startMapActivity() {
		Intent i = new Intent(this, PickOnMapActivity.class);
		// Extras are sent only when both coordinates are non-zero, so a new task at (0,0) opens
		// the map with nothing preset.
		if (mLocation.latitude != 0 && mLocation.longitude != 0) {
			i.putExtra(PickOnMapActivity.EXTRA_ADDRESS, mAddress);
			i.putExtra(PickOnMapActivity.EXTRA_LOCATION, mLocation);
			i.putExtra(PickOnMapActivity.EXTRA_RADIUS, mRadius);
		}
		startActivityForResult(i, REQUEST_CODE_MAP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only RESULT_OK is handled, so a cancelled picker leaves the current picture and address
		// unchanged. A cancelled Play Services recovery is reported.
		if (resultCode == RESULT_OK || requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
			// Apart from Play Services recovery, this switch is reached only with RESULT_OK.
			switch (requestCode) {
			case REQUEST_CODE_GALLERY:
				// The gallery returns a content URI, which is resolved to a file path and then
				// loaded as a scaled bitmap.
				String path = MixUtils.getPath(this, data.getData());
				setPicture(MixUtils.getScaledBitmap(path));
				break;
			case REQUEST_CODE_CAMERA:
				// The camera result is read from the capture file named by
				// ImageSourceChooseDialogFragment in the cache directory, not from the returned
				// intent.
				File photoFile = new File(getCacheDir(),
						ImageSourceChooseDialogFragment.TEMP_IMAGE_FILE_NAME);
				setPicture(MixUtils.getScaledBitmap(photoFile.getAbsolutePath()));
				break;
			case REQUEST_CODE_MAP:
				// A missing radius extra becomes 0. The location must be present because
				// setAddress reads its coordinates.
				setAddress(data.getStringExtra(PickOnMapActivity.EXTRA_ADDRESS),
						data.getParcelableExtra(PickOnMapActivity.EXTRA_LOCATION),
						data.getDoubleExtra(PickOnMapActivity.EXTRA_RADIUS, 0));
				break;
			case REQUEST_CODE_FAVORITE_ADDRESS:
				setAddress(data.getStringExtra(FavoriteAddressActivity.EXTRA_ADDRESS),
						data.getParcelableExtra(FavoriteAddressActivity.EXTRA_LOCATION),
						data.getDoubleExtra(FavoriteAddressActivity.EXTRA_RADIUS, 0));
				break;
			case REQUEST_CODE_RECOVER_PLAY_SERVICES:
				if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
                }
				break;
			}
		}
	}

	/**
	 * Stores the three values and renders them on the address button. For example, address "Park",
	 * location (10.5, 20.25) and radius 150.7 show "Park", then "(10.5;20.25) R:150m" in gray,
	 * because the int cast truncates the radius.
	 */
	private void setAddress(String address, LatLng location, double radius) {
		mAddress = address;
		mLocation = location;
		mRadius = radius;
		// An empty or null address is replaced by the "address not exist" text, which is then kept
		// in mAddress as well.
		if (TextUtils.isEmpty(mAddress)) {
			mAddress = getResources().getString(R.string.text_address_not_exist);
		}
		mBtnAddress.setText(Html.fromHtml("<font color='black'>" + mAddress
				+ "</font><br/><font color='gray'>"
				+ "<small><small>(" + mLocation.latitude + ";"
				+ mLocation.longitude + ")</small></small> "
				+ "R:" + (int) mRadius + "m" + "</font>"));
	}

	/**
	 * Check user input, and if input is not valid show error.
	 * 
	 * @return true if input is ok, otherwise return false.
	 */
	@Override
	protected boolean isValidInput() {
		// The checks run in order and only the first failure is reported: title, then latitude,
		// then storage.
		boolean isInputValid = false;
		if (TextUtils.isEmpty(mEditTitle.getText())) {
			showInputError(mEditTitle.getHint());
		} else if (mLocation.latitude == 0) {
			// Only the latitude is tested, so a location with latitude 0 fails even when its
			// longitude is set.
			showInputError(mBtnAddress.getHint());
		} else if (mPicture == null && TextUtils.isEmpty(mPicturePath)) {
			// no picture, so external storage is not needed
			isInputValid = true;
		} else if (getExternalFilesDir(Environment.DIRECTORY_PICTURES) == null) {
			showInputError(getString(R.string.error_storage_not_mounted));
		} else {
			isInputValid = true;
		}
		return isInputValid;
	}

	/**
	 * Gets user input hash.
	 * 
	 * @return calculated hash from user input.
	 */
	@Override
	protected int getInputHash() {
		// Concatenates the switch state, title, coordinates and bitmap generation id. For example,
		// true, "Milk", 10.5, 20.25 with no picture gives "trueMilk10.520.25". Address and radius
		// are not included.
		String hash = "" + mSwTaskCompleted.isChecked()
				+ mEditTitle.getText().toString() + mLocation.latitude
				+ mLocation.longitude
				+ (mPicture == null ? "" : mPicture.getGenerationId());
		return hash.hashCode();
	}

	/**
	 * Save data to database.
	 */
	@Override
	protected void saveRecord() {
		long recId = getRecordId();

		DatabaseAdapter dbAdapter = new DatabaseAdapter();
		// A new record stores the picture through getSavedBitmapTempFileName and does not use
		// mPicturePath.
		if (recId == 0) {
			dbAdapter.tableTasks_AddNewRecord(DatabaseAdapter.ID_LOCATION_TASK, true, mEditTitle.getText()
					.toString(), 0, 0, 0, mAddress, mLocation.latitude,
					mLocation.longitude, mRadius, false, 0, "", 0,
					getSavedBitmapTempFileName(mPicture));
		} else {
			// With no stored path, the current bitmap, if any, is saved under a new name.
			if (TextUtils.isEmpty(mPicturePath)) {
				mPicturePath = getSavedBitmapTempFileName(mPicture);
			} else {
				// The picture was removed, so its old file is deleted and the stored path is
				// cleared.
				if (mPicture == null) {
					new File(mPicturePath).delete();
					mPicturePath = null;
				} else if (mPicture.getGenerationId() != mPictureGenerationId) {
					new File(mPicturePath).delete();
					mPicturePath = getSavedBitmapTempFileName(mPicture);
				}
			}
			dbAdapter.tableTasks_UpdateRecord(recId, mSwTaskCompleted
					.isChecked(), mEditTitle.getText().toString(), 0, 0, 0,
					mAddress, mLocation.latitude, mLocation.longitude, mRadius,
					false, 0, "", 0, mPicturePath);
		}
		dbAdapter.close();
	}

	@Override
	public void onDialogConfirm(String tag) {
		super.onDialogConfirm(tag);

		// The tag matches the one given when the remove-picture confirmation was shown.
		if (tag.equals("confirm_picture_remove")) {
			setPicture(null);
		}
	}
}
