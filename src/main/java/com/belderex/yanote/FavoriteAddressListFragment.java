/*
 * Shows the stored favorite addresses in a searchable list, loads them off the main thread through
 * a CursorLoader over DatabaseAdapter, and tells the host activity when a row is tapped. A long
 * press opens a contextual action mode in which one row at a time can be chosen, either to rename
 * it through a dialog whose answer returns via onAddText or to remove it. The search text, the
 * chosen position and the chosen record id survive recreation through the saved state. Every
 * change to the data or the filter restarts the same loader, and its new cursor is swapped into
 * the adapter.
 */
package com.belderex.yanote;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.belderex.yanote.database.DatabaseAdapter;
import com.belderex.yanote.dialog.EditTextDialogFragment;
import com.belderex.yanote.utils.MixUtils;

public class FavoriteAddressListFragment extends ListFragment implements AbsListView.MultiChoiceModeListener, LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, EditTextDialogFragment.OnAddTextListener {
	/**
	 * The host activity must implement this; onAttach throws a ClassCastException when it does
	 * not.
	 */
	public interface OnAddressLineSelectedListener {
		public void onAddressSelected(String title, LatLng location, double radius);
	}
	
	private final static String KEY_CHECKED_POSITION = "key_checked_position";
	private final static String KEY_RECORD_ID = "key_record_id";
	private final static String KEY_SEARCH_TEXT = "key_search_text";
	
	public static int ID_LOADER_FAVORITE_ADDRESSES = 0;
	
	private DatabaseAdapter mDbAdapter;
	private ListCursorAdapter mCursorAdapter;
	private OnAddressLineSelectedListener mListener;
	/**
	 * Position of the single row selected in action mode, INVALID_POSITION when none;
	 * onDestroyActionMode resets it.
	 */
	private int mCheckedPosition = ListView.INVALID_POSITION;
	private String mSearchText;
	/**
	 * Row id of the selected record, used by delete and rename; ending the action mode does not
	 * clear it.
	 */
	private long mRecordId;
	private MenuItem mSearchViewMenuItem;
	private SearchView mSearchView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created here, before onActivityCreated starts the loader that queries through it;
		// onDestroy closes it.
		mDbAdapter = new DatabaseAdapter();
		
		if (savedInstanceState != null) {
			mCheckedPosition = savedInstanceState.getInt(KEY_CHECKED_POSITION);
			mRecordId = savedInstanceState.getLong(KEY_RECORD_ID);
			mSearchText = savedInstanceState.getString(KEY_SEARCH_TEXT);
		}
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mDbAdapter.close();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String[] from = new String[] {"title", "address", "radius"};
		int[] to = new int[] {R.id.tvTitle, R.id.tvAddress, R.id.tvRadius};
		
		mCursorAdapter = new ListCursorAdapter(getActivity(), R.layout.fragment_favorite_address_list_item, null, from, to);
		setListAdapter(mCursorAdapter);

		ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(this);
		
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		
		// 5 dp of side padding converted to pixels for this screen; with clipping off, rows scroll
		// under the padding instead of being cut at it.
		int p = (int) MixUtils.dipToPixels(getActivity(), 5);
		listView.setPadding(p, 0, p, 0);
		listView.setClipToPadding(false);
		
		// run query in background
		getLoaderManager().initLoader(ID_LOADER_FAVORITE_ADDRESSES, null, this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_favorite_address_list, menu);
        mSearchViewMenuItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) mSearchViewMenuItem.getActionView();
        // Puts a search text restored from saved state into the newly created search view.
        setSearchText(mSearchText);
		mSearchView.setOnQueryTextListener(this);		
	}

	private void setSearchText(final String s) {
		if (!TextUtils.isEmpty(s)) {
			// A non-empty query needs the search field expanded to be seen; an empty one leaves it
			// collapsed.
			mSearchViewMenuItem.expandActionView();
		}
		// The query is set on a later pass of the view's message queue, after the expand above;
		// submit is false, so onQueryTextSubmit is not called.
		mSearchView.post(new Runnable() {			
			@Override
			public void run() {
				mSearchView.setQuery(s, false);
				mSearchView.clearFocus();
			}
		});
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnAddressLineSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnAddressLineSelectedListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		mListener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(KEY_CHECKED_POSITION, mCheckedPosition);
		outState.putLong(KEY_RECORD_ID, mRecordId);
		outState.putString(KEY_SEARCH_TEXT, mSearchText);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The listener is null while the fragment is detached, so clicks are then ignored.
		if (mListener != null) {
			Cursor c = (Cursor) mCursorAdapter.getItem(position);
			
			// The address column, not the title, is passed to the listener as its first argument.
			String address = c.getString(c.getColumnIndex("address"));
			double latitude = c.getDouble(c.getColumnIndex("latitude"));
			double longitude = c.getDouble(c.getColumnIndex("longitude"));
			double radius = c.getDouble(c.getColumnIndex("radius"));
			
			mListener.onAddressSelected(address, new LatLng(latitude, longitude), radius);
		}
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		if (checked) {
			// Unchecking the previous row keeps the selection to one item; the unchecked callback
			// this causes fails the outer test and changes nothing.
			if (mCheckedPosition != ListView.INVALID_POSITION) {
				getListView().setItemChecked(mCheckedPosition, false);
			}
	 		mCheckedPosition = position;
			mRecordId = id;
		}
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.action_edit:{
			showEditTitleDialog();
			break;
		}
		
		case R.id.action_remove:{
			// Deletes by the kept record id, then restarts the loader so the list is queried again
			// without that row.
			mDbAdapter.tableFavoriteAddresses_DeleteRecord(mRecordId);
			getLoaderManager().restartLoader(ID_LOADER_FAVORITE_ADDRESSES, null, this);
			handled = true;
			break;
		}
		}
		
		return handled;
	}
	
	private void showEditTitleDialog() {
		// Reads the row at the position stored when a row was checked in the action mode.
		Cursor c = (Cursor) mCursorAdapter.getItem(mCheckedPosition);
		
		String title = c.getString(c.getColumnIndex("title"));
		String address = c.getString(c.getColumnIndex("address"));
		double latitude = c.getDouble(c.getColumnIndex("latitude"));
		double longitude = c.getDouble(c.getColumnIndex("longitude"));
		double radius = c.getDouble(c.getColumnIndex("radius"));

		// Example: address "Park Road", latitude 55.75, longitude 37.62, radius 150.9 give a black
		// "Park Road" line, then in gray a small "(55.75;37.62)" and "R:150m", since the int cast
		// drops the fraction.
		String s = "<font color='black'>" + address + "</font><br/>" + 
					 "<font color='gray'>" + 
					 	"<small><small>" + "(" + latitude + ";" + longitude + ")" + "</small></small> " + 
					 	"R:" + (int) radius + "m" +
					"</font>";
		Spanned message = Html.fromHtml(s);
		
		EditTextDialogFragment dialog = EditTextDialogFragment.newInstance(
				getString(R.string.title_dialog_favorite_address_new_name), 
				message, 
				title, 
				getString(R.string.hint_dialog_favorite_address_name));
		
		// With this fragment as target, the dialog delivers its result to onAddText, which matches
		// the "title_edit" tag given to show.
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "title_edit");
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.fragment_favorite_address_list_action_mode, menu);
		
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// With the position cleared, the first check in the next action mode has no earlier row to
		// uncheck.
		mCheckedPosition = ListView.INVALID_POSITION;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returns false because the menu needs no change after onCreateActionMode inflated it.
		return false;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader keeps the filter it is given, so a new search text takes effect only through
		// restartLoader.
		FavoriteAddressesLoader loader = new FavoriteAddressesLoader(getActivity(), mDbAdapter, mSearchText);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor leaves the old cursor open; the CursorLoader closes the one it delivered
		// before.
		mCursorAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor stops the adapter from using one the loader is about to close.
		mCursorAdapter.swapCursor(null);
	}
	
	static class FavoriteAddressesLoader extends CursorLoader {
		private DatabaseAdapter mDbAdapter;
		private String mCurFilter;

		public FavoriteAddressesLoader(Context context, DatabaseAdapter dbAdapter, String curFilter) {
			super(context);
			this.mDbAdapter = dbAdapter;
			this.mCurFilter = curFilter;
		}
		
		@Override
		public Cursor loadInBackground() {
			Cursor cursor = mDbAdapter.tableFavoriteAddresses_FetchAllRecords(mCurFilter);
			return cursor;
		}
	}	
	
	private class ListCursorAdapter extends SimpleCursorAdapter {
		public ListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			// The content observer flag makes the adapter watch its cursor for content changes.
			super(context, layout, c, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String sTitle;
			String sAddress;
			String sRadius;
			
			sTitle = cursor.getString(cursor.getColumnIndex("title"));
			sAddress = cursor.getString(cursor.getColumnIndex("address"));
			// The radius is read as a long, so a fractional part is dropped before formatting;
			// bindView fills all three views itself rather than relying on the from/to mapping.
			double radius = cursor.getLong(cursor.getColumnIndex("radius"));
			sRadius = MixUtils.formatDist(radius);
			
			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			TextView tvAddress = (TextView) view.findViewById(R.id.tvAddress);
			TextView tvRadius = (TextView) view.findViewById(R.id.tvRadius);
			
			tvTitle.setText(sTitle);
			tvAddress.setText(sAddress);
			tvRadius.setText(sRadius);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		mSearchText = newText;
		// Called on every edit of the query, so each keystroke queries the table again.
		getLoaderManager().restartLoader(ID_LOADER_FAVORITE_ADDRESSES, null, this);
		return true;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning true consumes the submit; onQueryTextChange has already filtered the list.
		return true;
	}

	@Override
	public void onAddText(String tag, String text) {
		// Only the rename dialog uses this tag; the new title goes to the record whose id was kept
		// from the action mode, and the list reloads.
		if (tag.equals("title_edit")) {
			mDbAdapter.tableFavoriteAddresses_SetTitle(mRecordId, text);
			
			getLoaderManager().restartLoader(ID_LOADER_FAVORITE_ADDRESSES, null, this);
		}
	}

	@Override
	public void onDialogCancel(String tag) {
		// do nothing
	}
}
