package com.belderex.yanote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.belderex.yanote.database.DatabaseAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the screens in the tests as a user would, and reads stored tasks back.
 */
final class UiDriver {

	private UiDriver() {
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts an editor for the record, or for a new task when id is 0. */
	static <T extends Activity> T open(Class<T> editor, long id) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), editor);
		if (id > 0) {
			in.putExtra(TaskActivity.EXTRA_RECORD_ID, id);
		}
		T a = Robolectric.buildActivity(editor, in).setup().get();
		idle();
		return a;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Clicks a button of the dialog shown last. */
	static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	static Cursor row(long id) {
		DatabaseAdapter db = new DatabaseAdapter();
		Cursor c = db.tableTasks_FetchRecord(id);
		c.moveToFirst();
		db.close();
		return c;
	}
}
