/*
 * Robolectric tests for importing tasks from ".yanote" exchange files. The round-trip test saves a
 * reminder with a picture through DatabaseAdapter and exports it with ShareAdapter.shareTasks. It
 * then opens the exported file in MainActivity through ACTION_VIEW, either as the file Uri or as a
 * content Uri served by AttachmentProvider. The rule tests call readData directly on files that
 * view() writes to the external cache. They check the latest toast and use count() to confirm the
 * tasks table stays empty.
 */
package com.belderex.yanote.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.belderex.yanote.MainActivity;
import com.belderex.yanote.ReadOnlyProvider;
import com.belderex.yanote.database.DatabaseAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareAdapterTest {

	/**
	 * JSON without its opening brace or version, so callers choose the header: "{\"version\":1," +
	 * TASKS is a complete file, while "{" + TASKS starts with device_id and has no version.
	 */
	private static final String TASKS = "\"device_id\":\"x\",\"tasks_array\":[{\"title\":\"A\"}]}";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Test input: serves the external cache's files by name, as a mail app serves an attachment. */
	public static class AttachmentProvider extends ReadOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			// The display name is the Uri's last segment, so the importer sees the exported file's
			// own name.
			c.addRow(new Object[] {uri.getLastPathSegment()});
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Names resolve only against the external cache, the same directory view() writes to.
			File file = new File(getContext().getExternalCacheDir(), uri.getLastPathSegment());
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	/** A shared 15-minute reminder opened by ACTION_VIEW is added with its picture and the same alarm_time. */
	@Test
	public void sharedTaskOpenedInMainActivityIsAdded() throws Exception {
		openSharedTask(false);
	}

	/** The same file opened from a content Uri (a mail attachment) is read through its provider. */
	@Test
	public void sharedTaskFromContentUriIsAdded() throws Exception {
		Robolectric.setupContentProvider(AttachmentProvider.class, "attachments");
		openSharedTask(true);
	}

	private void openSharedTask(boolean fromProvider) throws Exception {
		File picture = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "p.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A real 8x8 PNG, so the imported copy can be compared byte for byte.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// 24 * 3600 * 1000 = 86,400,000 ms puts the task one day ahead, and the alarm is 900,000
		// ms (15 minutes) before it.
		long taskTime = System.currentTimeMillis() + 24 * 3600 * 1000;
		long alarmTime = taskTime - 15 * 60 * 1000;
		DatabaseAdapter db = new DatabaseAdapter();
		// Id 1 here is the id passed to shareTasks below.
		db.tableTasks_AddNewRecord(1, true, "Dentist", taskTime, 2, alarmTime, "", 0, 0, 0, false, 0, "", 0,
				picture.getAbsolutePath());
		db.close();
		Intent send = new ShareAdapter(app).shareTasks(new long[] {1});
		Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
		if (fromProvider) {
			file = Uri.parse("content://attachments/" + file.getLastPathSegment());
		}

		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, file)).setup();
		// Runs work posted to the main looper, such as the import and its toast, before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Tasks added", ShadowToast.getTextOfLatestToast());
		Cursor rows = rows();
		// The original row plus the imported one.
		assertEquals(2, rows.getCount());
		rows.moveToFirst();
		assertEquals("Dentist", rows.getString(rows.getColumnIndex("title")));
		// The import keeps the stored alarm_time rather than deriving a new one from the task
		// time.
		assertEquals(alarmTime, rows.getLong(rows.getColumnIndex("alarm_time")));
		String copy = rows.getString(rows.getColumnIndex("picture_file_name"));
		// The first row must be the imported one, because its picture path differs from the
		// original while its bytes match.
		assertNotEquals(picture.getAbsolutePath(), copy);
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(copy).toPath()));
		rows.close();
	}

	/** Rule: readData takes only names ending in ".yanote" (case-sensitive) and ignores the rest silently. */
	@Test
	public void otherExtensionsAreIgnored() throws Exception {
		// "exchange.YANOTE" is rejected too, so the extension match is case-sensitive.
		for (String name : new String[] {"exchange.txt", "exchange", "exchange.YANOTE"}) {
			new ShareAdapter(app).readData(view(name, "{\"version\":1," + TASKS));
		}
		// Null means no toast was shown at all.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, count());
	}

	/** Rule: another version or a header out of order shows its error and adds nothing. */
	@Test
	public void wrongVersionOrFormatAddsNothing() throws Exception {
		new ShareAdapter(app).readData(view("a.yanote", "{\"version\":2," + TASKS));
		assertEquals("Unsupported file version", ShadowToast.getTextOfLatestToast());
		new ShareAdapter(app).readData(view("b.yanote", "{" + TASKS));
		assertEquals("Wrong file format", ShadowToast.getTextOfLatestToast());
		// Clears b's "Wrong file format" toast, so the next assertion can only pass on c's own
		// message.
		ShadowToast.reset();
		// Version first but no device_id, which still counts as a wrong format.
		new ShareAdapter(app).readData(view("c.yanote", "{\"version\":1,\"tasks_array\":[{\"title\":\"A\"}]}"));
		assertEquals("Wrong file format", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count());
	}

	private Intent view(String name, String json) throws Exception {
		File file = new File(app.getExternalCacheDir(), name);
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
	}

	private static int count() {
		Cursor rows = rows();
		int count = rows.getCount();
		rows.close();
		return count;
	}

	private static Cursor rows() {
		DatabaseAdapter db = new DatabaseAdapter();
		Cursor rows = db.tableTasks_FetchAllRecords(0, "", 0);
		db.close();
		return rows;
	}
}
