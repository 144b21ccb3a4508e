/*
 * Exports tasks as a JSON exchange file and imports such files back into the task database.
 * shareTask and shareTasks write a header holding the version and device id, then a tasks_array of
 * task objects, into one fixed file in the external cache. Each then returns an email send intent
 * with that file attached. readData accepts a VIEW intent for a ".yanote" file, and readJsonStream
 * checks the header keys in a fixed order. readTaskItem then parses each task and inserts it at
 * once through addDatabaseRecord. The TAG constants are the only link between writer and reader,
 * so a key must be changed on both sides together.
 */
package com.belderex.yanote.share;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.widget.Toast;

import com.belderex.yanote.R;
import com.belderex.yanote.database.DatabaseAdapter;
import com.belderex.yanote.utils.MixUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public class ShareAdapter {
	/**
	 * readJsonStream rejects any file whose version number differs from this one.
	 */
	public static final int VERSION = 1;
	private static final String EXCHANGE_FILE_NAME = "exchange";
	private static final String EXCHANGE_FILE_EXTENSION = "yanote";
	/**
	 * Resolves to "exchange.yanote". Its extension is also the only one readData accepts on
	 * import.
	 */
	private static final String EXCHANGE_FULL_FILE_NAME = EXCHANGE_FILE_NAME + "."
			+ EXCHANGE_FILE_EXTENSION; //$NON-NLS-1$

	/**
	 * readJsonStream needs these first three keys in exactly this order at the start of the file.
	 * Task keys may come in any order.
	 */
	public static final String TAG_VERSION = "version";
	public static final String TAG_DEVICE_ID = "device_id";
	public static final String TAG_TASKS_ARRAY = "tasks_array";
	public static final String TAG_TASK_TYPE = "task_type";
	public static final String TAG_IS_ACTIVE = "is_active";
	public static final String TAG_TITLE = "title";
	public static final String TAG_TASK_TIME = "task_time";
	public static final String TAG_ALARM_TIME_SPINNER_ID = "alarm_time_id";
	public static final String TAG_ALARM_TIME = "alarm_time";
	public static final String TAG_ADDRESS = "address";
	public static final String TAG_LATITUDE = "latitude";
	public static final String TAG_LONGITUDE = "longitude";
	public static final String TAG_RADIUS = "radius";
	public static final String TAG_IS_MY_DEBT = "is_my_debt";
	public static final String TAG_SUBJECT_NAME = "subject_name";
	public static final String TAG_DEBT_TIME = "debt_time";
	public static final String TAG_PICTURE = "picture";

	private final Context mContext;
	private String mDeviceId;
	private String[] mRemindSpinnerValues;

	public ShareAdapter(Context context) {
		mContext = context;
		// When the telephony service reports no device id, the exchange file name is written in
		// its place.
		mDeviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		if (mDeviceId == null) {
			mDeviceId = EXCHANGE_FULL_FILE_NAME; //$NON-NLS-1$
		}
		// Indexed by alarm_time_id. Each entry must parse as an integer number of minutes, which
		// shareTasks multiplies by 1000 * 60.
		mRemindSpinnerValues = context.getResources().getStringArray(R.array.arr_task_remind_in_values);
	}

	/**
	 * Writes a single task from the values passed in, and never touches the database. The title
	 * also fills the email body string.
	 */
	public Intent shareTask(int task_type, boolean is_active, String title, long task_time,
			int alarm_time_id, long alarm_time, String address, double latitude, double longitude, double radius,
			boolean my_debt, String subject_name, long debt_time, String base64_picture) throws IOException {
		OutputStream out = null;
		JsonWriter writer = null;
		// shareTasks uses this same path, so each export overwrites the file from the previous
		// one.
		File file = new File(mContext.getExternalCacheDir(), EXCHANGE_FULL_FILE_NAME);
		try {
			out = new FileOutputStream(file);
			writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
			writer.setIndent("  "); //$NON-NLS-1$
			writer.beginObject();
			writer.name(TAG_VERSION).value(VERSION);
			writer.name(TAG_DEVICE_ID).value(mDeviceId);
			writer.name(TAG_TASKS_ARRAY);
			writer.beginArray();
			writeTaskItem(writer, task_type, is_active, title, task_time, alarm_time_id, alarm_time, address,
					latitude, longitude, radius, my_debt, subject_name, debt_time, base64_picture
			);
			writer.endArray();
			writer.endObject();
			// The intent is built before the finally block runs, so an error raised while closing
			// discards it.
			return getSendEmailIntent("", mContext.getString(R.string.text_shared_mail_subject),
					mContext.getString(R.string.text_shared_mail_body, title),
					file.getAbsolutePath()
			);
		} finally {
			// Closing the JsonWriter also closes the OutputStreamWriter and, through it, out. The
			// later out.close() then has no effect.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					// The final flush failed, so the attachment is incomplete and no intent is
					// returned.
					out.close();
					throw e;
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Exports the tasks stored under the given ids. Ids with no matching row are skipped. The
	 * email body lists the titles of the exported tasks, numbered from 1. Every exported task is
	 * written as active, whatever its stored state. An empty id array yields a file with an empty
	 * tasks_array and an empty body.
	 */
	public Intent shareTasks(long[] rec_id) throws IOException {
		OutputStream out = null;
		JsonWriter writer = null;
		DatabaseAdapter dbAdapter = null;
		Cursor cursor = null;
		File file = new File(mContext.getExternalCacheDir(), EXCHANGE_FULL_FILE_NAME);
		try {
			out = new FileOutputStream(file);
			writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
			dbAdapter = new DatabaseAdapter();
			// Built across the loop. For the titles "Milk" and "Car", it ends as "1. Milk\n2.
			// Car".
			String bodyPart = ""; //$NON-NLS-1$
			int bodyCounter = 0;
			writer.setIndent("  "); //$NON-NLS-1$
			writer.beginObject();
			writer.name(TAG_VERSION).value(VERSION);
			writer.name(TAG_DEVICE_ID).value(mDeviceId);
			writer.name(TAG_TASKS_ARRAY);
			writer.beginArray();
			for (int i=0; i<rec_id.length; i++) {
	    		cursor = dbAdapter.tableTasks_FetchRecord(rec_id[i]);
	    		// The counter rises only for rows that were found, so the numbering has no gaps
	    		// when an id is missing.
	    		if (cursor.moveToFirst()) {
	    			int remindId = cursor.getInt(cursor.getColumnIndex("alarm_time_id"));
	    			long taskTime = cursor.getLong(cursor.getColumnIndex("task_time"));
	    			// Example: task_time 1,000,000,000 and a spinner value "15" (minutes) give
	    			// 1,000,000,000 - 900,000 = 999,100,000. remindId must be a valid index and
	    			// the value numeric, or this throws.
	    			long remindIn = taskTime - 1000 * 60 * Integer.parseInt(mRemindSpinnerValues[remindId]);
	    			String title = cursor.getString(cursor.getColumnIndex("title"));
	    			writeTaskItem(writer,
	    					cursor.getInt(cursor.getColumnIndex("task_type")),
	    					true,
	    					title,
	    					taskTime,
	    					remindId,
	    					remindIn,
	    					cursor.getString(cursor.getColumnIndex("address")),
	    					cursor.getDouble(cursor.getColumnIndex("latitude")),
	    					cursor.getDouble(cursor.getColumnIndex("longitude")),
	    					cursor.getDouble(cursor.getColumnIndex("radius")),
	    					1 == cursor.getInt(cursor.getColumnIndex("is_my_debt")),
	    					cursor.getString(cursor.getColumnIndex("subject_name")),
	    					cursor.getLong(cursor.getColumnIndex("debt_time")),
	    					MixUtils.getBase64StringFromFile(cursor.getString(cursor.getColumnIndex("picture_file_name")))
	    			);
	    			bodyCounter++;
	    			if (TextUtils.isEmpty(bodyPart))
	    				bodyPart += bodyCounter + ". " + title; //$NON-NLS-1$
	    			else
	    				bodyPart += "\n" + bodyCounter + ". " + title; //$NON-NLS-1$ //$NON-NLS-2$
	    		}
	    		// Closed on each pass, so only the cursor of a failed pass is still open when the
	    		// finally block runs.
	    		cursor.close();
			}
			writer.endArray();
			writer.endObject();
			return getSendEmailIntent("", mContext.getString(R.string.text_shared_mail_subject),
					mContext.getString(R.string.text_shared_mail_body, bodyPart),
					file.getAbsolutePath()
			);
		} finally {
			// Closed before the writer and stream. The intent is already built at this point. The
			// cursor is closed here too when a record could not be written.
			if (cursor != null)
				cursor.close();
			if (dbAdapter != null)
				dbAdapter.close();
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					// The final flush failed, so the attachment is incomplete and no intent is
					// returned.
					out.close();
					throw e;
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes one task object with all fourteen keys in a fixed order, and nothing else.
	 * readTaskItem parses exactly these keys.
	 */
	private void writeTaskItem(JsonWriter writer, int task_type, boolean is_active, String title, long task_time,
			int alarm_time_id, long alarm_time, String address, double latitude, double longitude, double radius,
			boolean my_debt, String subject_name, long debt_time, String base64_picture) throws IOException {
		writer.beginObject();
		writer.name(TAG_TASK_TYPE).value(task_type);
		writer.name(TAG_IS_ACTIVE).value(is_active);
		writer.name(TAG_TITLE).value(title);
		writer.name(TAG_TASK_TIME).value(task_time);
		writer.name(TAG_ALARM_TIME_SPINNER_ID).value(alarm_time_id);
		writer.name(TAG_ALARM_TIME).value(alarm_time);
		writer.name(TAG_ADDRESS).value(address);
		writer.name(TAG_LATITUDE).value(latitude);
		writer.name(TAG_LONGITUDE).value(longitude);
		writer.name(TAG_RADIUS).value(radius);
		writer.name(TAG_IS_MY_DEBT).value(my_debt);
		writer.name(TAG_SUBJECT_NAME).value(subject_name);
		writer.name(TAG_DEBT_TIME).value(debt_time);
		writer.name(TAG_PICTURE).value(base64_picture);
		writer.endObject();
	}

	/**
	 * The message/rfc822 type limits the chooser to email apps. The attachment is passed as a file
	 * URI to the given path.
	 */
	private Intent getSendEmailIntent(String address, String subject, String body, String fileName) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		// EXTRA_EMAIL holds an array. The callers pass an empty string, so no recipient is filled
		// in.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL , new String[] { address });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT   , body);
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));
		return emailIntent;
	}

	/**
	 * Imports tasks from a file opened with ACTION_VIEW. The file name comes from the last path
	 * segment for file URIs, or from the DISPLAY_NAME column for content URIs. Any other action,
	 * scheme, a missing name or a name without the exact extension "yanote" makes the method
	 * return without any message. Success, I/O failure and format failure each show a short toast.
	 */
	public void readData(Intent intent) {
        InputStream is = null;
        try {
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                String scheme = uri.getScheme();
                String fileName = null;
                if (scheme.equals("file")) {
                    List<String> frags = uri.getPathSegments();
                    if (frags.size() > 0)
                    	fileName = frags.get(frags.size() - 1);
                } else if (scheme.equals("content")) {
                	Cursor returnCursor =
                            mContext.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
                    // Only the first row of the query result is used to get the display name.
                    returnCursor.moveToFirst();
                    int id = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (id >= 0)
                    	fileName = returnCursor.getString(id);
                    returnCursor.close();
                }
                if (fileName != null) {
                	// For "week.backup.yanote", lastIndexOf finds the final dot, so the extension
                	// is "yanote" and the file is accepted. The check is case-sensitive, so
                	// ".YANOTE" is rejected.
                	int pos = fileName.lastIndexOf(".");
                	if (pos == -1)
                		return;
                	String extension = fileName.substring(pos + 1);
                	if (!extension.equals(EXCHANGE_FILE_EXTENSION))
                		return;
                	is = mContext.getContentResolver().openInputStream(uri);
                	// Each task is inserted as soon as it is parsed, so an error part way through
                	// keeps the tasks that were read before it.
                	readJsonStream(is);
                	Toast.makeText(mContext, R.string.text_shared_tasks_successfully_added, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (IOException e) {
        	// JSON syntax errors reach this branch as well, because the JSON reader reports them
        	// as IOException.
        	Toast.makeText(mContext, R.string.error_shared_task_add, Toast.LENGTH_SHORT).show();
        } catch (ShareException ex) {
        	// The message is the localized text picked in readJsonStream, so it can be shown to
        	// the user directly.
        	Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
        	ex.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Checks the header, then hands each element of tasks_array to readTaskItem. A wrong key or a
	 * different version number aborts the import with a ShareException. Closing the reader also
	 * closes the stream passed in.
	 */
	private void readJsonStream(InputStream in) throws IOException, ShareException {
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		try {
			reader.beginObject();
			if (!reader.nextName().equals(TAG_VERSION))
				throw new ShareException(mContext.getString(R.string.error_shared_task_wrong_file_format));
			if (reader.nextInt() != VERSION)
				throw new ShareException(mContext.getString(R.string.error_shared_task_wrong_version));
			if (!reader.nextName().equals(TAG_DEVICE_ID))
				throw new ShareException(mContext.getString(R.string.error_shared_task_wrong_file_format));
			String remoteDeviceId = reader.nextString();
			if (remoteDeviceId == null)
				throw new ShareException(mContext.getString(R.string.error_shared_task_wrong_device));
			if (remoteDeviceId.contains(mDeviceId)) {
			}
			if (!reader.nextName().equals(TAG_TASKS_ARRAY))
				throw new ShareException(mContext.getString(R.string.error_shared_task_wrong_file_format));
			reader.beginArray();
			while (reader.hasNext()) {
				readTaskItem(reader);
			}
			reader.endArray();
			// Any key after tasks_array makes endObject fail, but only after all the tasks have
			// been inserted.
			reader.endObject();
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Parses one task object and inserts it at once. Keys may come in any order, unknown keys are
	 * skipped, and missing keys keep the defaults below. For example, an object holding only
	 * "title":"X" is stored as an active time task with zero times, zero coordinates and no
	 * picture.
	 */
	private void readTaskItem(JsonReader reader) throws IOException {
		int task_type = DatabaseAdapter.ID_TIME_TASK;
		boolean is_active = true;
		String title = ""; //$NON-NLS-1$
		long task_time = 0;
		int alarm_time_id = 0;
		long alarm_time = 0;
		String address = ""; //$NON-NLS-1$
		double latitude = 0;
		double longitude = 0;
		double radius = 0;
		boolean my_debt = false;
		String subject_name = ""; //$NON-NLS-1$
		long debt_time = 0;
		String base64_picture = null;
		reader.beginObject();
		while (reader.hasNext()) {
		      String name = reader.nextName();
		      if (name.equals(TAG_TASK_TYPE)) {
		        task_type = reader.nextInt();
		      } else if (name.equals(TAG_IS_ACTIVE)) {
		        is_active = reader.nextBoolean();
		      } else if (name.equals(TAG_TITLE)) {
		        title = reader.nextString();
		      } else if (name.equals(TAG_TASK_TIME)) {
		        task_time = reader.nextLong();
		      } else if (name.equals(TAG_ALARM_TIME_SPINNER_ID)) {
			    alarm_time_id = reader.nextInt();
			  } else if (name.equals(TAG_ALARM_TIME)) {
		        alarm_time = reader.nextLong();
		      } else if (name.equals(TAG_ADDRESS)) {
		        address = reader.nextString();
		      } else if (name.equals(TAG_LATITUDE)) {
		        latitude = reader.nextDouble();
		      } else if (name.equals(TAG_LONGITUDE)) {
			    longitude = reader.nextDouble();
			  } else if (name.equals(TAG_RADIUS)) {
			    radius = reader.nextDouble();
			  } else if (name.equals(TAG_IS_MY_DEBT)) {
			    my_debt = reader.nextBoolean();
			  } else if (name.equals(TAG_SUBJECT_NAME)) {
			    subject_name = reader.nextString();
			  } else if (name.equals(TAG_DEBT_TIME)) {
			    debt_time = reader.nextLong();
			  } else if (name.equals(TAG_PICTURE) && reader.peek() != JsonToken.NULL) {
			    base64_picture = reader.nextString();
			  } else {
		        reader.skipValue();
		      }
		}
		reader.endObject();
		addDatabaseRecord(task_type, is_active, title, task_time, alarm_time_id, alarm_time, address,
				latitude, longitude, radius, my_debt, subject_name, debt_time, base64_picture);
	}

	/**
	 * Saves the decoded picture as a file under the app's external pictures directory and stores
	 * that file's name with the task. It opens and closes its own DatabaseAdapter for each record,
	 * and returns the id that tableTasks_AddNewRecord gives back.
	 */
	private long addDatabaseRecord(int task_type, boolean is_active, String title, long task_time, int alarm_time_id,
			long alarm_time, String address, double latitude, double longitude, double radius,
			boolean my_debt, String subject_name, long debt_time, String base64_picture) {
		DatabaseAdapter dbAdapter = new DatabaseAdapter();
		// Save the picture into the app's external pictures directory
		String fName = MixUtils.getSavedBase64TempFileName(new File(mContext.getExternalFilesDir(
				Environment.DIRECTORY_PICTURES).getAbsolutePath()), base64_picture);
		long id = dbAdapter.tableTasks_AddNewRecord(task_type, is_active, title, task_time, alarm_time_id,
				alarm_time, address, latitude, longitude, radius, my_debt,
				0, subject_name, debt_time, fName
		);
		dbAdapter.close();
		return id;
	}
	
}
