/*
 * Lets the user pick a point on a Google map by tapping it, by choosing a geocoded suggestion in
 * the address field, or from a point passed in the starting intent. The point is drawn with a
 * circle whose radius comes from the seek bar, and the menu's accept action returns the address
 * text, point and radius as the activity result. State is shared through mLocation, mRadius and
 * mFavoritesRecordId, and the two async tasks read it from their callbacks. The seek bar writes
 * mRadius on the UI thread while DrawCircleOnMapAsync polls it and mIsRadiusTracking from a worker
 * thread. Code that sets the address text detaches the field's adapter first, because the text
 * watcher clears the point only while an adapter is attached.
 */
package com.belderex.yanote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belderex.yanote.database.DatabaseAdapter;
import com.belderex.yanote.dialog.EditTextDialogFragment;
import com.belderex.yanote.utils.MixUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PickOnMapActivity extends FragmentActivity implements GoogleMap.OnMapClickListener,
		EditTextDialogFragment.OnAddTextListener
{
	private static final String TAG = "PickOnMapActivity";

	/**
	 * Keys for onSaveInstanceState; KEY_CENTER_POINT is written only when a point is selected, so
	 * onCreate checks containsKey before reading it.
	 */
	private static final String KEY_CENTER_POINT = "key_center_point";
	private static final String KEY_RADIUS = "key_radius";
	private static final String KEY_FAVORITES_RECORD_ID = "key_favorites_record_id";

	/**
	 * Written by saveSelectedLocation each time showPoint draws a point.
	 */
	private static final String PREF_MAP_SELECTED_LATITUDE = "pref_map_selected_latitude";
	private static final String PREF_MAP_SELECTED_LONGITUDE = "pref_map_selected_longitude";

	/**
	 * The same keys are read from the starting intent in onCreate and written into the result
	 * intent on accept.
	 */
	public static final String EXTRA_ADDRESS = "extra_address";
	public static final String EXTRA_LOCATION = "extra_location";
	public static final String EXTRA_RADIUS = "extra_radius";

	// в dp
	private final float MAP_PADDING_TOP = 90;
	private final float MAP_PADDING_BOTTOM = 70;

	private GoogleMap mMap;
	private ImageButton mBtnTaskLocation;
	private AutoCompleteTextView mEditAddress;
	private CheckBox mCheckBoxFavorite;
	private SeekBar mSeekBar;
	private TextView mThumbLabel;

	/**
	 * Null means no point is chosen; the location button and favorite checkbox are hidden whenever
	 * it is null.
	 */
	private LatLng mLocation;
	/**
	 * Radius in meters, as CircleOptions.radius takes it; volatile because DrawCircleOnMapAsync
	 * reads it on a worker thread while onProgressChanged writes it on the UI thread.
	 */
	private volatile double mRadius;
	private AutoCompleteAdapter mEditAddressAdapter;
	private int mCircleStrokeColor;

	/**
	 * Zero means the current point and radius are not stored as a favorite; otherwise it holds the
	 * id from the database insert in onAddText, and the checkbox is enabled only while it is zero.
	 */
	protected long mFavoritesRecordId = 0;
	/**
	 * Polled by the DrawCircleOnMapAsync loop; clearing it in onStopTrackingTouch ends that loop
	 * after its current sleep.
	 */
	protected volatile boolean mIsRadiusTracking;// показывает двигается ли SeekBar(AsyncTask)

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_on_map);
		mMap =
				((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

		mThumbLabel = (TextView) findViewById(R.id.view2);
		mBtnTaskLocation = (ImageButton) findViewById(R.id.ibTaskLocation);
		mEditAddress = (AutoCompleteTextView) findViewById(R.id.editAddress);
		mCheckBoxFavorite = (CheckBox) findViewById(R.id.cbFavorite);
		mSeekBar = (SeekBar) findViewById(R.id.sbRadius);

		mCircleStrokeColor = getResources().getColor(R.color.geo_task_circle_stroke_color);

		mThumbLabel.setVisibility(View.INVISIBLE);

		// Padding constants are in dp and converted to pixels, e.g. density 2.0 gives 180 px top
		// and 140 px bottom.
		float density = getResources().getDisplayMetrics().density;
		mMap.setPadding(0, (int) (MAP_PADDING_TOP * density),
				0, (int) (MAP_PADDING_BOTTOM * density));

		mMap.setMyLocationEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(true);
		mMap.setOnMapClickListener(this);

		// Three start cases: restoring after recreation, opened with an existing point in the
		// extras, or opened fresh.
		if (savedInstanceState != null)
		{
			mRadius = savedInstanceState.getDouble(KEY_RADIUS);
			mFavoritesRecordId = savedInstanceState.getLong(KEY_FAVORITES_RECORD_ID);
			if (savedInstanceState.containsKey(KEY_CENTER_POINT))
			{
				mLocation = savedInstanceState.getParcelable(KEY_CENTER_POINT);
				showPoint(mLocation, mRadius);
			}
		}
		else
		{
			Bundle bundle = getIntent().getExtras();
			if (bundle != null)
			{
				// The text is set before the adapter and text watcher are attached, so it neither
				// starts a geocoder lookup nor clears the point.
				mEditAddress.setText(bundle.getString(EXTRA_ADDRESS));
				mLocation = bundle.getParcelable(EXTRA_LOCATION);
				mRadius = bundle.getDouble(EXTRA_RADIUS);
				// The seek bar listener is not registered yet, so this setProgress does not
				// overwrite mRadius through onProgressChanged.
				mSeekBar.setProgress(MixUtils.getPointsFromExp(mRadius));

				showPoint(mLocation, mRadius);
				moveCameraToLocation(mLocation);
			}
			else
			{
				// A fresh start uses the radius of seek bar position 0 and selects no point; the
				// camera only moves to the last known fix.
				mRadius = MixUtils.getExpFromPoints(0);
				Location lastKnownLocation = getLastKnownLocation();
				if (lastKnownLocation != null)
				{
					moveCameraToLocation(new LatLng(lastKnownLocation.getLatitude(),
							lastKnownLocation.getLongitude()));
				}
			}
		}

		mBtnTaskLocation.setVisibility(mLocation == null ? View.GONE : View.VISIBLE);
		// A restored nonzero record id means the shown point is already saved, so the checkbox
		// stays disabled.
		mCheckBoxFavorite.setEnabled(mFavoritesRecordId == 0);
		mCheckBoxFavorite.setVisibility(mLocation == null ? View.GONE : View.VISIBLE);

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Any radius change makes a saved favorite stale, so the record id is reset, the
				// checkbox re-enabled and unchecked, and the final circle drawn.
				mIsRadiusTracking = false;
				mThumbLabel.setVisibility(View.INVISIBLE);

				if (mLocation != null)
				{
					mFavoritesRecordId = 0;
					mCheckBoxFavorite.setEnabled(true);
					mCheckBoxFavorite.setChecked(false);
					showPoint(mLocation, mRadius);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				mIsRadiusTracking = true;
				mThumbLabel.setVisibility(View.VISIBLE);
				// Places the label over the thumb at once, before any progress change arrives.
				showRadius(mSeekBar.getProgress());
				if (mLocation != null)
				{
					// Redraws the circle at intervals while the thumb is dragged; the task ends
					// when mIsRadiusTracking turns false.
					new DrawCircleOnMapAsync().execute();
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Fires for programmatic changes too, so mRadius always follows the seek bar
				// position.
				mRadius = MixUtils.getExpFromPoints(progress);
				showRadius(progress);
			}
		});

		mBtnTaskLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (mLocation != null)
				{
					mMap.animateCamera(CameraUpdateFactory.newLatLng(mLocation));
				}
			}
		});

		mEditAddressAdapter = new AutoCompleteAdapter(this);
		if (mLocation != null)
		{
			// With a point present, the adapter is attached after a delay so that text set or
			// restored while it is null, such as the field's saved text restored after onCreate,
			// neither starts a lookup nor clears the point through the watcher below.
			setAdapterDelayed(200);
		}
		else
		{
			mEditAddress.setAdapter(mEditAddressAdapter);
		}

		mEditAddress.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// A text change with the adapter attached is treated as the user typing a new
				// address, so the selected point and drawing are discarded.
				if (mLocation != null && mEditAddress.getAdapter() != null)
				{
					mMap.clear();
					setCenterPoint(null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		mEditAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				showAddress(((TextView) view).getText(), position);
			}
		});

		mCheckBoxFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (mFavoritesRecordId == 0)
				{
					// The dialog shows the address text, the coordinates and the radius truncated
					// to whole meters, e.g. 1234.7 shows as R:1234m; the "add_favorite" tag routes
					// its result to onAddText or onDialogCancel.
					EditTextDialogFragment dialog =
							EditTextDialogFragment.newInstance(
									getString(R.string.title_dialog_favorite_address_add),
									Html.fromHtml("<font color='black'>"
											+ mEditAddress.getText().toString()
											+ "</font>" + "<br/>"
											+ "<font color='gray'><small><small>" + "("
											+ mLocation.latitude + ";"
											+ mLocation.longitude + ")"
											+ "</small></small>" + " R:" + (int) mRadius
											+ "m" + "</font>"), null,
									getString(R.string.hint_dialog_favorite_address_name));
					dialog.show(getSupportFragmentManager(), "add_favorite");
				}
			}
		});
	}

	// добавляем адаптер для пинок в mEditAddress
	@SuppressLint("HandlerLeak")
	private void setAdapterDelayed(int delay)
	{
		// Detaching first means text changes made before the delayed message arrives do not
		// trigger suggestions or clear the point.
		mEditAddress.setAdapter(null);
		mEditAddress.requestFocus();

		// Created on the UI thread, so the handler runs on its looper and attaches the adapter
		// there after the delay.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				((AutoCompleteTextView) msg.obj).setAdapter(mEditAddressAdapter);
			}
		};
		Message msg = handler.obtainMessage();
		msg.obj = mEditAddress;
		handler.sendMessageDelayed(msg, delay);
	}

	protected void showAddress(CharSequence addr, int position)
	{
		hideSoftInput();

		// The position indexes the adapter's current suggestion list, so the Address is read
		// before the field is changed.
		AutoCompleteAdapter adapter = (AutoCompleteAdapter) mEditAddress.getAdapter();
		Address address = adapter.getItem(position);

		// The adapter is detached while setting the text, so no new lookup starts and the text
		// watcher keeps the point.
		mEditAddress.setAdapter(null);
		mEditAddress.setText(addr);
		mEditAddress.setAdapter(adapter);

		// Resets the favorite state and shows the controls; drawing and camera movement follow
		// separately.
		setCenterPoint(new LatLng(address.getLatitude(), address.getLongitude()));

		showPoint(mLocation, mRadius);
		mMap.animateCamera(CameraUpdateFactory.newLatLng(mLocation));
	}

	/**
	 * Only records the point and updates the controls; callers draw it themselves with showPoint.
	 */
	public void setCenterPoint(LatLng centerPoint)
	{
		mLocation = centerPoint;

		mFavoritesRecordId = 0;
		mCheckBoxFavorite.setEnabled(true);

		if (centerPoint == null)
		{
			mCheckBoxFavorite.setVisibility(View.GONE);
			mBtnTaskLocation.setVisibility(View.GONE);
		}
		else
		{
			mCheckBoxFavorite.setVisibility(View.VISIBLE);
			mBtnTaskLocation.setVisibility(View.VISIBLE);
			mCheckBoxFavorite.setChecked(false);
		}
	}

	private void showPoint(LatLng point, double radius)
	{
		// Coordinates are stored as floats, so they keep less precision than the doubles in
		// LatLng.
		saveSelectedLocation((float) point.latitude, (float) point.longitude);

		// Clearing first keeps exactly one circle and one marker on the map.
		mMap.clear();

		mMap.addCircle(getCircleOptions(point, radius));
		mMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)).position(
						point));
	}

	/**
	 * 
	 * Is hides Soft Input
	 */
	private void hideSoftInput()
	{
		View view = getCurrentFocus();
		if (view != null)
		{
			InputMethodManager imm =
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Walks the enabled providers from last to first and returns the first non-null fix without
	 * comparing age or accuracy; returns null if none has one.
	 */
	private Location getLastKnownLocation()
	{
		LocationManager locationManager =
				(LocationManager) getSystemService(LOCATION_SERVICE);
		List<String> providers = locationManager.getProviders(true);
		Location l = null;
		for (int i = providers.size() - 1; i >= 0; i--)
		{
			l = locationManager.getLastKnownLocation(providers.get(i));
			if (l != null)
				break;
		}
		return l;
	}

	private void moveCameraToLocation(LatLng lastKnownLocation)
	{
		// Jumps to zoom 10 around the point, then animates to zoom 13 over 2000 ms.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastKnownLocation, 10));
		mMap.animateCamera(CameraUpdateFactory.zoomTo(13), 2000,
				new GoogleMap.CancelableCallback() {
					@Override
					public void onFinish()
					{
					}

					@Override
					public void onCancel()
					{
					}
				});
	}

	public CircleOptions getCircleOptions(final LatLng latlng, double radius)
	{
		CircleOptions co = new CircleOptions();
		co.center(latlng);
		co.radius(radius);
		co.strokeColor(mCircleStrokeColor);
		// Stroke width is in screen pixels.
		co.strokeWidth(7);

		return co;
	}

	/**
	 * 
	 * показывает mThumbLabel
	 * 
	 * @param progress
	 *            - seekBar progress
	 */
	protected void showRadius(int progress)
	{
		// The label text comes from mRadius, which onProgressChanged has already updated, not from
		// progress.
		mThumbLabel.setText(MixUtils.formatDist((int) mRadius));
		// Thumb offset on the track, e.g. width 500, thumb offset 25, max 100, progress 40 gives
		// (500 - 50) * 40 / 100 = 180, so the label's center sits at seekBarX + 180 + 25; integer
		// division truncates.
		int val =
				(mSeekBar.getWidth() - 2 * mSeekBar.getThumbOffset()) * progress
						/ mSeekBar.getMax();

		int[] seekBarLocation = new int[2];
		mSeekBar.getLocationOnScreen(seekBarLocation);

		mThumbLabel.setX(seekBarLocation[0] + val + mSeekBar.getThumbOffset()
				- mThumbLabel.getWidth() / 2);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (mLocation != null)
		{
			outState.putParcelable(KEY_CENTER_POINT, mLocation);
		}
		outState.putDouble(KEY_RADIUS, mRadius);
		outState.putLong(KEY_FAVORITES_RECORD_ID, mFavoritesRecordId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_pick_on_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle presses on the action bar items
		boolean retVal = true;
		switch (item.getItemId())
		{
		case R.id.action_accept:
			// Accepting needs a selected point; otherwise a toast is shown and the activity stays
			// open.
			if (mLocation == null)
			{
				showPointNotExistError();
			}
			else
			{
				Intent data = new Intent();
				// Returns whatever text the field holds, which may be a suggestion, a
				// reverse-geocoded address or text from the intent.
				data.putExtra(EXTRA_ADDRESS, mEditAddress.getText().toString());
				data.putExtra(EXTRA_LOCATION, mLocation);
				data.putExtra(EXTRA_RADIUS, mRadius);
				setResult(RESULT_OK, data);
				finish();
			}
			break;

		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	private void showPointNotExistError()
	{
		Toast.makeText(this,
				this.getResources().getString(R.string.error_point_not_exist),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onMapClick(LatLng point)
	{
		Log.d(TAG, "onMapClick");

		// The point is set before the reverse lookup starts; the lookup result later replaces the
		// field text with the adapter detached, so the point survives.
		setCenterPoint(point);

		new NameFromLocationAsync().execute(point);

		showPoint(point, mRadius);
		mMap.animateCamera(CameraUpdateFactory.newLatLng(mLocation));
	}

	private void saveSelectedLocation(float latitude, float longitude)
	{
		// commit writes synchronously on the calling thread.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = sp.edit();
		editor.putFloat(PREF_MAP_SELECTED_LATITUDE, latitude);
		editor.putFloat(PREF_MAP_SELECTED_LONGITUDE, longitude);
		editor.commit();
	}

	/**
	 * Items are Address objects fetched by the filter; the -1 resource id is not used because
	 * getView inflates its own row view.
	 */
	private class AutoCompleteAdapter extends ArrayAdapter<Address> implements Filterable
	{
		private LayoutInflater mInflater;
		private Geocoder mGeocoder;
		private StringBuilder mSb = new StringBuilder();

		public AutoCompleteAdapter(Context context)
		{
			super(context, -1);
			mInflater = LayoutInflater.from(context);
			mGeocoder = new Geocoder(context);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView tv;

			if (convertView != null)
			{
				tv = (TextView) convertView;
			}
			else
			{
				tv =
						(TextView) mInflater.inflate(
								android.R.layout.simple_dropdown_item_1line, parent, false);
			}
			tv.setText(createFormattedAddressFromAddress(getItem(position)));
			return tv;
		}

		private String createFormattedAddressFromAddress(Address address)
		{
			// The builder is reused between calls, so its content is reset first.
			mSb.setLength(0);
			// getMaxAddressLineIndex() is the last index, so the count is one more
			int addressLineSize = address.getMaxAddressLineIndex() + 1;
			for (int i = 0; i < addressLineSize; i++)
			{
				mSb.append(address.getAddressLine(i));
				if (i != addressLineSize - 1)
				{
					mSb.append(", ");
				}
			}
			return mSb.toString();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Filterable#getFilter()
		 */
		@Override
		public Filter getFilter()
		{
			Filter myFilter = new Filter() {
				/*
				 * (non-Javadoc)
				 * 
				 * @see android.widget.Filter#convertResultToString(java.lang.Object)
				 */
				@Override
				public CharSequence convertResultToString(Object resultValue)
				{
					// The widget writes this first address line into the field when a suggestion
					// is chosen; showAddress then replaces it with the full joined text.
					return resultValue == null ? "" : ((Address) resultValue)
							.getAddressLine(0);
				}

				/*
				 * (non-Javadoc)
				 * 
				 * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
				 */
				@Override
				protected FilterResults performFiltering(CharSequence constraint)
				{
					// Runs on a filter worker thread; at most 5 matches, and a null constraint or
					// an IOException gives an empty list.
					List<Address> addressList = null;

					if (constraint != null)
					{
						try
						{
							addressList =
									mGeocoder.getFromLocationName(constraint.toString(), 5);
						}
						catch (IOException e)
						{
						}
					}
					if (addressList == null)
					{
						addressList = new ArrayList<Address>();
					}

					FilterResults filterResults = new FilterResults();
					filterResults.values = addressList;
					filterResults.count = addressList.size();

					return filterResults;
				}

				/*
				 * (non-Javadoc)
				 * 
				 * @see android.widget.Filter#publishResults(java.lang.CharSequence,
				 * android.widget.Filter.FilterResults)
				 */
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results)
				{
					// Runs on the UI thread; an empty result invalidates the data set so no stale
					// suggestions remain.
					clear();
					for (Address address : (List<Address>) results.values)
					{
						add(address);
					}
					if (results.count > 0)
					{
						notifyDataSetChanged();
					}
					else
					{
						notifyDataSetInvalidated();
					}
				}
			};
			return myFilter;
		}
	}

	/**
	 * Reverse-geocodes one point into the address field, with its lines joined by ", "; when the
	 * lookup fails or finds nothing the text stays unchanged.
	 */
	public class NameFromLocationAsync extends AsyncTask<LatLng, Void, List<Address>>
	{
		private StringBuilder mSb = new StringBuilder();
		private boolean mIsStopped;

		public NameFromLocationAsync()
		{
			mIsStopped = false;
		}

		@Override
		protected List<Address> doInBackground(LatLng... params)
		{
			Geocoder gc = new Geocoder(PickOnMapActivity.this);

			List<Address> addresses;
			try
			{
				addresses =
						gc.getFromLocation(params[0].latitude,
								params[0].longitude, 1);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				addresses = null;
			}
			return addresses;
		}

		@Override
		protected void onPostExecute(List<Address> addresses)
		{
			// mIsStopped is set only by stop(); the adapter is detached while the text is set so
			// the point is kept and no lookup starts.
			if (!mIsStopped && addresses != null && !addresses.isEmpty())
			{
				mEditAddress.setAdapter(null);
				mEditAddress.setText(createFormattedAddressFromAddress(addresses.get(0)));
				mEditAddress.setAdapter(mEditAddressAdapter);
			}
		}

		public void stop()
		{
			mIsStopped = true;
		}

		private String createFormattedAddressFromAddress(Address address)
		{
			mSb.setLength(0);
			// getMaxAddressLineIndex() is the last index, so the count is one more
			int addressLineSize = address.getMaxAddressLineIndex() + 1;
			for (int i = 0; i < addressLineSize; i++)
			{
				mSb.append(address.getAddressLine(i));
				if (i != addressLineSize - 1)
				{
					mSb.append(", ");
				}
			}
			return mSb.toString();
		}
	}

	@Override
	public void onAddText(String tag, String text)
	{
		// Saves the dialog's name with the field text, point and radius; the returned id is kept
		// and saved with instance state, so the checkbox stays disabled after recreation.
		if (tag.equals("add_favorite"))
		{
			DatabaseAdapter dbAdapter = new DatabaseAdapter();
			mCheckBoxFavorite.setEnabled(false);

			mFavoritesRecordId =
					dbAdapter
							.tableFavoriteAddresses_AddNewRecord(
									text,
									mEditAddress.getText().toString(),
									mLocation.latitude,
									mLocation.longitude,
									mRadius);

			dbAdapter.close();
		}
	}

	@Override
	public void onDialogCancel(String tag)
	{
		// The click already checked the box before the dialog opened, so cancelling unchecks it.
		if (tag.equals("add_favorite"))
		{
			mCheckBoxFavorite.setChecked(false);
		}
	}

	/**
	 * 
	 * перерисовывает круг и маркер уже во время скроллинга SeekBar
	 * 
	 */
	public class DrawCircleOnMapAsync extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Radius seen at the start of the current 200 ms interval.
		 */
		double radius;

		// wait
		// check if radius is same
		// true: on progress_update
		@Override
		protected Void doInBackground(Void... params)
		{
			// Each pass sleeps 200 ms and redraws only when the radius moved less than 20 m during
			// the sleep, e.g. 1000 to 1015 redraws but 1000 to 1100 waits; it runs at least once
			// and repeats while tracking lasts.
			do
			{
				radius = mRadius;
				try
				{
					Thread.sleep(200);

					if ((int) Math.abs(radius - mRadius) < 20)
					{
						publishProgress();
					}

				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			while (mIsRadiusTracking);

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			// Runs on the UI thread and draws with the latest mLocation and mRadius, not the
			// snapshot.
			showPoint(mLocation, mRadius);
		}

	}
}
