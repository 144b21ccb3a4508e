/*
 * Offers a two-item list for picking an image either from the gallery or from a new camera shot.
 * onCreateDialog reads the item labels and two request codes from the arguments and keeps the
 * codes in fields. showGallery and showCamera then use those fields, so they depend on the dialog
 * having been created first. Both actions start the activity for a result on the hosting activity,
 * not on this fragment, so that activity's onActivityResult gets the picked image or the photo.
 * For a camera shot, that activity must read the photo from TEMP_IMAGE_FILE_NAME in the app's
 * cache directory.
 */
package com.belderex.yanote.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class ImageSourceChooseDialogFragment extends DialogFragment {
	/**
	 * The name is fixed, so each camera request deletes and recreates this file, and a new shot
	 * replaces the previous one.
	 */
	public static final String TEMP_IMAGE_FILE_NAME = "tmp_660128.jpg";
	/**
	 * Holds zero until onCreateDialog copies in the value from the arguments.
	 */
	private int mGalleryRequestId;
	private int mCameraRequestId;

	public interface OnConfirmDialogListener {
		void onDialogConfirm();
		void onDialogCancel();
	}
	
	public static ImageSourceChooseDialogFragment newInstance(String title, String gallery,
		String camera, int galleryRequestId, int cameraRequestId) {
		ImageSourceChooseDialogFragment frag = new ImageSourceChooseDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("gallery", gallery);
		args.putString("camera", camera);
		args.putInt("gallery_req_id", galleryRequestId);
		args.putInt("camera_req_id", cameraRequestId);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
        String galleryTitle = getArguments().getString("gallery");
        String cameraTitle = getArguments().getString("camera");
        mGalleryRequestId = getArguments().getInt("gallery_req_id");
        mCameraRequestId = getArguments().getInt("camera_req_id");
        return new AlertDialog.Builder(getActivity())
                     .setCancelable(true)
                     .setTitle(title)
                     .setItems(new CharSequence[]{ galleryTitle, cameraTitle },
                                 new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface di, int position) {
                                         // Positions follow the order of the items array: 0 is the
                                         // gallery label and 1 is the camera label.
                                         switch (position) {
                                             case 0:
                                            	 showGallery();
                                                 break;

                                             case 1:
                                            	 showCamera();
                                                 break;
                                             
                                             default:
                                            	 break;
                                         }
                                     }
                                 }
                     )
                     .setNegativeButton(android.R.string.cancel,
                                 new DialogInterface.OnClickListener() {
                                     // Does nothing beyond the dialog closing itself, so no result
                                     // code is ever sent for a cancel.
                                     public void onClick(DialogInterface di, int position) {
                                         
                                     }
                                 }
                     )
                     .create();
		
	}

	protected void showCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// If no installed app can take pictures, the method does nothing and gives the user no
		// message.
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			// Create the file where the photo should go
			File photoFile = null;
			try {
				photoFile = new File(getActivity().getCacheDir(), TEMP_IMAGE_FILE_NAME);
				// Removing the old file and creating a new one makes the camera app start from an
				// empty file.
				if (photoFile.exists())
					photoFile.delete();
				photoFile.createNewFile();
				// The second argument false makes the file writable by every user, not only its
				// owner, so that the separate camera app can write into it.
				photoFile.setWritable(true, false);
			} catch (IOException ex) {
				// A failure to create the file leaves photoFile null, so the camera is not
				// started.
				photoFile = null;
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// With EXTRA_OUTPUT set, the camera app saves the full-size image to this file URI
				// instead of returning image data in the result intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
				getActivity().startActivityForResult(intent, mCameraRequestId);
			}
		}
	}

	protected void showGallery() {
		Intent pickPhoto = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The chosen image comes back as a content URI in the result intent, tagged with the
		// gallery request code.
		getActivity().startActivityForResult(pickPhoto, mGalleryRequestId);
	}
	
}
