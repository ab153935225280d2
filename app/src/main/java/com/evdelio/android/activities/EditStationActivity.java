/*
 * Lets the user view the current station's mix, search artists and add their stations to the mix,
 * and pick one of three mdc values with toggle buttons that act as a group. Each user action shows
 * a progress dialog and calls jangoService. Replies arrive later as queued intents, and
 * processQueuedIntent dispatches them by action name. It then replaces the shared `stations` list,
 * and updateStationsList copies that list into the adapter. Search results and the station mix
 * share that one list, so collapsing the search view reloads the mix to restore it. Typing in the
 * search view goes through a Handler delay before the service is queried.
 */
package com.evdelio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.entities.xml.Artist;
import com.evdelio.android.entities.xml.Station;
import com.evdelio.android.entities.xml.StationMix;
import com.evdelio.android.fragments.AlertDialogFragment;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

public class EditStationActivity extends BaseActivity implements AlertDialogFragment.AlertDialogListener {

	protected ListView stationsListView;
	/**
	 * Backs both the mix and the search results. Mix replies replace it outright and search
	 * replies refill it in place. Item clicks index into it, so it must stay in the same order as
	 * the adapter's rows.
	 */
	protected ArrayList<Station> stations = new ArrayList<Station>();
	protected EditStationAdapter stationsAdapter;
	/**
	 * Station chosen by a row tap or by its add button. The retry dialog reuses it, and the toast
	 * uses its name once the add succeeds.
	 */
	protected Station selectedStation;
	protected ToggleButton mdcPopularButton;
	protected ToggleButton mdcEvenMixButton;
	protected ToggleButton mdcWideVarietyButton;
	/**
	 * Value sent by updateMdc; it is copied into session.User.mdc only after the service confirms
	 * the change.
	 */
	protected String selectedMdc;
	protected SearchView searchView;
	protected String queryText;
	protected View backgroundView;

	protected ArrayList<Station> searchResults;
	public boolean inSearchMode;

	private MenuItem searchMenuItem;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_station);

		mdcPopularButton = (ToggleButton)findViewById(R.id.mdc_popular);
		mdcEvenMixButton = (ToggleButton)findViewById(R.id.mdc_even_mix);
		mdcWideVarietyButton = (ToggleButton)findViewById(R.id.mdc_wide_variety);

		stationsListView = (ListView)findViewById(R.id.stations_list);
		backgroundView = findViewById(R.id.background);

		// The adapter gets its own empty list rather than `stations`, so clearing the adapter in
		// updateStationsList never empties the list it is copying from.
		stationsAdapter = new EditStationAdapter(this, R.layout.edit_station_list_item, new ArrayList<Station>());
		stationsListView.setAdapter(stationsAdapter);

		stationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				// Positions match `stations` because updateStationsList copies it into the adapter
				// in order.
				selectedStation = stations.get(position);
				addStation();
			}

		});


		// Clicking a ToggleButton flips its own checked state, and each listener unchecks the
		// other two so one shows as checked. The service reply later re-syncs all three from
		// session.User.mdc.
		mdcPopularButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("Set mdc to Popular");
				selectedMdc = "3";
				mdcEvenMixButton.setChecked(false);
				mdcWideVarietyButton.setChecked(false);
				updateMdc();
			}
		});

		mdcEvenMixButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("Set mdc to Even Mix");
				selectedMdc = "2";
				mdcPopularButton.setChecked(false);
				mdcWideVarietyButton.setChecked(false);
				updateMdc();
			}
		});

		mdcWideVarietyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("Set mdc to Wide Variety");
				selectedMdc = "1";
				mdcPopularButton.setChecked(false);
				mdcEvenMixButton.setChecked(false);
				updateMdc();
			}
		});
		// Reads session.currentStation.Name, so the session must already hold a current station
		// when this activity is created.
		updateActionBar();
	}

	@Override
	public void onServiceStarted() {
		// The mix is requested here rather than in onCreate because the call goes through
		// jangoService, which is usable once the service has started.
		super.onServiceStarted();

		// load the station mix
		loadStationMix();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getString(R.string.enter_any_artist));

		searchMenuItem = menu.add(0, R.id.search, 0, R.string.search).setIcon(R.drawable.ic_actionbar_search);
		MenuItemCompat.setActionView(searchMenuItem, searchView);

		// Expanding shows the background overlay. Collapsing hides it and reloads the mix, because
		// search replies overwrite `stations` with artist stations.
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				Log.d("onMenuItemActionExpand");
				backgroundView.setVisibility(View.VISIBLE);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				Log.d("onMenuItemActionCollapse");
				backgroundView.setVisibility(View.GONE);

				// reset the station mix when search is collapsed
				loadStationMix();

				return true;
			}
		});

		// COLLAPSE_ACTION_VIEW lets the search view fold back to its icon, which fires the
		// collapse listener above.
		MenuItemCompat.setShowAsAction(searchMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				Log.d("onQueryTextSubmit: " + query);

				// Submitting also goes through the delay handler, so the search runs after
				// Constants.AUTOCOMPLETE_DELAY and replaces any search still pending from typing.
				queryText = query.trim();
				postSearchArtistHandler();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				Log.d("onQueryTextChange: " + newText);

				// The overlay shows only while the query is empty, so tapping it can collapse the
				// search.
				if (newText.length() > 0) {
					Log.d("backgroundView disabled (" + newText.length() + ")");
					backgroundView.setVisibility(View.GONE);
				} else {
					Log.d("backgroundView enabled (" + newText.length() + ")");
					backgroundView.setVisibility(View.VISIBLE);
				}

				queryText = newText.trim();

				// Example: typing "ab " trims to "ab" of length 2, which schedules a search only
				// if Constants.AUTOCOMPLETE_MIN_LENGTH is 2 or less.
				if (queryText != null && queryText.length() >= Constants.AUTOCOMPLETE_MIN_LENGTH) {
					postSearchArtistHandler();
				}

				return true; // doing this rather than letting Android handle it
			}

		});

		return true;
	}

	private void updateActionBar() {
		getSupportActionBar().setLogo(R.drawable.no_image);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(session.currentStation.Name);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	protected void loadStationMix() {
		try {
			showProgressDialog();
			jangoService.stationMix(session.currentStation.Id);
		} catch (RemoteException e) {
			Log.e("Error loading station mix", e);
		}
	}

	protected void updateStationsList() {
		backgroundView.setVisibility(View.GONE);
		// Checked states come from the session, not from the clicked button, so the toggles show
		// what the server last confirmed. A value other than "1", "2" or "3" leaves all three
		// unchecked.
		mdcPopularButton.setChecked(session.User.mdc.equals("3"));
		mdcEvenMixButton.setChecked(session.User.mdc.equals("2"));
		mdcWideVarietyButton.setChecked(session.User.mdc.equals("1"));

		// The adapter is emptied and refilled from `stations` so its rows follow the latest reply
		// in the same order.
		stationsAdapter.clear();
		for (Station station : stations)
			stationsAdapter.add(station);

		stationsAdapter.notifyDataSetChanged();
	}

	/**
	 * Created with the activity, so it posts to the main thread's looper and searchRunnable runs
	 * on the UI thread.
	 */
	private Handler searchHandler = new Handler();
	private Runnable searchRunnable = new Runnable() {
		public void run() {
			searchStations();
		}
	};

	/**
	 * Removing the pending runnable before posting means a burst of keystrokes yields one search,
	 * using whatever queryText holds AUTOCOMPLETE_DELAY after the last keystroke.
	 */
	private void postSearchArtistHandler() {
		searchHandler.removeCallbacks(searchRunnable);
		searchHandler.postDelayed(searchRunnable, Constants.AUTOCOMPLETE_DELAY);
	}

	protected void searchStations() {
		Log.d("Search stations: " + queryText);
		// The flag is set even when the query is empty and no request is sent.
		inSearchMode = true;
		try {
			if (queryText != null && queryText.length() > 0) {
				jangoService.searchArtist(queryText); // only call service if there is a query
			}
		} catch (RemoteException e) {
			Log.e("Error searching stations", e);
		}
	}

	protected void addStation() {
		// A null selection, such as from a row whose position was past the adapter's list, sends
		// nothing and shows no progress dialog.
		if (selectedStation != null) {
			try {
				showProgressDialog();
				jangoService.addStationToMix(selectedStation.Id);
			} catch (RemoteException e) {
				Log.e("Error adding station", e);
			}
		}
	}

	protected void updateMdc() {
		try {
			showProgressDialog();
			jangoService.updateMdc(selectedMdc);
		} catch (RemoteException e) {
			Log.e("Error setting mdc", e);
		}
	}

	/**
	 * Handles at most one queued reply per call, checked in a fixed order: station mix, artist
	 * search, added to mix, then mdc update. Each branch returns after its reply, and every branch
	 * hides the progress dialog its request showed.
	 */
	@Override
	protected synchronized void processQueuedIntent() {
		Intent intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_STATION_MIX");
		if (intent != null) {
			Intent theIntent = intent;

			hideProgressDialog();
			Log.d(theIntent.getAction());

			if (theIntent.hasExtra("error")) {
				Log.d("Search station stations error: " + theIntent.getStringExtra("error"));
				showIntentErrorMessage(theIntent, EditStationActivity.this);
			} else if (theIntent.hasExtra("results")) {
				StationMix stationMix = theIntent.getParcelableExtra("results");
				// Replaces the list reference with the reply's list. The adapter keeps its
				// separate copy until updateStationsList refills it.
				stations = stationMix.StationsList;
				updateStationsList();
			}

			return;
		}

		intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_SEARCH_ARTIST");
		if (intent != null) {
			Intent theIntent = intent;

			hideProgressDialog();
			Log.d(theIntent.getAction());

			// A search error is only logged, so the list keeps its previous rows.
			if (theIntent.hasExtra("error")) {
				Log.d("Search artist error: " + theIntent.getStringExtra("error"));
			} else if (theIntent.hasExtra("results")) {
				ArrayList<Artist> artists = theIntent.getParcelableArrayListExtra("results");
				// Each artist becomes a Station carrying only its station id and name, which is
				// enough for a row and for addStation.
				stations.clear();
				for (Artist artist : artists) {
					Station station = new Station();
					station.Id = artist.StationId;
					station.Name = artist.Name;
					stations.add(station);
				}
				updateStationsList();
			}

			return;
		}

		intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_ADDED_TO_MIX");
		if (intent != null) {
			Intent theIntent = intent;

			hideProgressDialog();
			Log.d(theIntent.getAction());

			if (theIntent.hasExtra("error")) {
				Log.d("Error adding station to mix: " + theIntent.getStringExtra("error"));
				showIntentErrorMessage(theIntent, this);
			} else {
				// Without an error the reply is read as carrying results. The session's current
				// station takes each of Id and Name only when the reply supplies it.
				StationMix stationMix = theIntent.getParcelableExtra("results");
				stations = stationMix.StationsList;

				if (stationMix.currentStation != null && stationMix.currentStation.Id != null) {
					session.currentStation.Id = stationMix.currentStation.Id;
				}
				if (stationMix.currentStation != null && stationMix.currentStation.Name != null) {
					session.currentStation.Name = stationMix.currentStation.Name;
				}

				// updateActionBar runs before the toast so the title shows any renamed current
				// station. The toast names selectedStation, the station whose add produced this
				// reply.
				updateActionBar();
				updateStationsList();
				showToast(getString(R.string.station_will_play_more_often, selectedStation.Name));
			}

			return;
		}

		intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_MDC_UPDATED");
		if (intent != null) {
			Intent theIntent = intent;

			hideProgressDialog();
			Log.d(theIntent.getAction());

			if (theIntent.hasExtra("error")) {
				Log.d("Error s: " + theIntent.getStringExtra("error"));
				showIntentErrorMessage(theIntent, this);
			} else {
				// Only now does the session take the new value, and updateStationsList then
				// re-syncs the three toggles from it.
				session.User.mdc = selectedMdc;
				updateStationsList();
			}

		}

	}

	/**
	 * Retries the request whose reply action equals the dialog's tag, reusing selectedStation or
	 * selectedMdc as last set.
	 */
	@Override
	public void onDialogPositiveClick(AlertDialogFragment dialog) {
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_STATION_MIX"))
			loadStationMix();

		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_ADDED_TO_MIX"))
			addStation();

		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_MDC_UPDATED"))
			updateMdc();
	}

	@Override
	public void onDialogNegativeClick(AlertDialogFragment dialog) {

	}

	/**
	 * Collapsing the search item fires onMenuItemActionCollapse, which hides the overlay and
	 * reloads the mix.
	 */
	public void backgroundClicked(View view) {
		Log.d("backgroundClicked");
		MenuItemCompat.collapseActionView(searchMenuItem);
	}

	/**
	 * Builds rows that show a station name and an add button wired to the activity's addStation.
	 */
	private class EditStationAdapter extends ArrayAdapter<Station> {

		private int layoutResourceId;
		/**
		 * The same list the superclass was given, kept here for the bounds check in getView.
		 */
		private ArrayList<Station> stations;

		public EditStationAdapter(Context context, int layoutResourceId, ArrayList<Station> stations) {
			super(context, layoutResourceId, stations);
			this.layoutResourceId = layoutResourceId;
			this.stations = stations;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			try {
				StationViewHolder viewHolder;

				// A recycled row already carries its holder as its tag, so findViewById runs only
				// for newly inflated rows.
				if (row == null) {
					LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = inflater.inflate(layoutResourceId, null);

					viewHolder = new StationViewHolder();
					viewHolder.stationName = (TextView)row.findViewById(R.id.station_name);
					viewHolder.addButton = (ImageButton)row.findViewById(R.id.add);

					row.setTag(viewHolder);
				} else
					viewHolder = (StationViewHolder)row.getTag();

				// A position past the list yields null, which leaves the name unset and makes the
				// add button do nothing.
				final Station clickedStation = (position < stations.size()) ? stations.get(position) : null;

				// The listener is set on every bind because recycled rows would otherwise keep the
				// closure of the station they showed before.
				viewHolder.addButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						selectedStation = clickedStation;
						addStation();
					}

				});

				if (clickedStation != null)
					viewHolder.stationName.setText(clickedStation.Name);
			} catch (Exception ex) {
				// Any failure while binding is logged with the list size and position, and the row
				// is returned as it stands.
				Log.e("stations.size(): " + stations.size() + "  position: " + position, ex);
			}

			return row;
		}

		// caches the row's child views so they are looked up only once
		class StationViewHolder {
			TextView stationName;
			ImageButton addButton;
		}

	}

}
