/*
 * Drives the stations screen from one shared list. loadStations runs when the service starts and
 * on each later resume: it shows a placeholder spinner row, fetches the stations and copies them
 * into sortedStations, and scrolling to the bottom fetches further pages. A click tunes a station
 * through playStation, which opens PlayerActivity and closes this screen; a long press offers tune
 * or rename, and the options dialog sorts the list or enters delete mode. Deletion sends one
 * request per selected station in turn and then removes them locally. The spinner is a single row
 * chosen by stationAdapter's isLoading, loadingPosition and loadingMessageId, which each operation
 * sets before it notifies.
 */
package com.evdelio.android.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.core.entities.xml.Stations;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.fragments.AlertDialogFragment;
import com.evdelio.android.ui.fragments.EditTextDialogFragment;
import com.evdelio.android.ui.fragments.SingleChoiceListDialogFragment;
import com.evdelio.android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the user's stations, lets the user tune, rename or delete them, and offers two sort
 * orders. Both adapters are backed by the same sortedStations list, so switching between normal
 * and delete mode only swaps the adapter and never copies data.
 */
public class StationsActivity extends BaseActivity {

	private ImageButton btnOptions;

	private ListView lstStations;

	/**
	 * The two overlays are shown one at a time; setDeleteMode and deleteStations switch between
	 * them.
	 */
	private LinearLayout deleteOverlay, loadingOverlay;
	private Button btnDelete, btnCancelDelete;
	private ImageView loadingImage;

	/**
	 * Holds the server order of the stations (session.user.Stations) and is the source for the
	 * "sort by date" option. It stays null until loadStations() succeeds, so the sort and delete
	 * paths expect a load to have finished first.
	 */
	private ArrayList<Station> Stations = null;
	/**
	 * The list both adapters display. Adapter positions index straight into it, and it is only
	 * cleared and refilled, never replaced.
	 */
	private ArrayList<Station> sortedStations = new ArrayList<Station>();
	/**
	 * Stations ticked in delete mode, in the order they were ticked. deleteStation walks this list
	 * by index, and onStationsDeleted removes each entry from the lists.
	 */
	private ArrayList<Station> selectedStations = new ArrayList<Station>();

	private YourStationsAdapter stationAdapter;

	private YourStationsDeleteAdapter deleteStationAdapter;

	/**
	 * The adapter for the current mode, set only in setDeleteMode; loadStations may show
	 * stationAdapter in its place while a load runs.
	 */
	private ArrayAdapter<Station> currentAdapter;

	/**
	 * Holds the list position of the item that was long-pressed. The tune and rename dialog
	 * actions use it to place the spinner, because the dialogs only get the Station and not its
	 * position.
	 */
	private int renameItemPosition;

	/**
	 * Snapshot of session.currentStation taken in each loadStations. Rows compare ids with it
	 * without regard to case, so ids AB1 and ab1 count as the same station.
	 */
	private Station currentStation = null;

	/**
	 * True while the delete adapter and its overlay are in use.
	 */
	private boolean deleteEnabled = false;
	/**
	 * Written by the delete callbacks and read by the list click handlers, which block clicks
	 * while a delete is running.
	 */
	private volatile boolean isDeleting = false;
	/**
	 * Nothing in this class ever sets this to true, so onServiceStarted() loads the stations every
	 * time it fires.
	 */
	private boolean isStationsLoaded = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stations);

		btnOptions = findViewById(R.id.btn_options);
		lstStations = findViewById(R.id.stations);

		deleteOverlay = findViewById(R.id.delete_overlay);
		loadingOverlay = (LinearLayout) findViewById(R.id.loading_overlay);
		loadingImage = findViewById(R.id.loading_icon);

		btnDelete = findViewById(R.id.btn_delete);
		btnCancelDelete = (Button) findViewById(R.id.btn_cancel_delete);

		// handler for the Options button
		btnOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showOptionsDialog();
			}
		});

		// handler for the Delete button
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteSelectedStations();
			}
		});

		// handler for the Cancel Delete button
		btnCancelDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setDeleteMode(false);
			}
		});

		// Both adapters wrap the same sortedStations instance, so every clear, add, sort or remove
		// on it shows up in whichever adapter is current.
		stationAdapter = new YourStationsAdapter(this, R.layout.list_item_icon_left, sortedStations);
		deleteStationAdapter = new YourStationsDeleteAdapter(this, R.layout.list_item_icon_left, sortedStations);

		selectedStations.clear();
		// Sets currentAdapter to stationAdapter before any background task or click handler
		// dereferences it.
		setDeleteMode(false);

		// handler for clicking on a list item
		lstStations.setClickable(true);
		lstStations.setFocusable(true);
		// Outside delete mode a click tunes the station; inside it, a click toggles the row's
		// tick.
		lstStations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				try {

					// don't execute click action if we are currently loading the stations
					if (currentAdapter == stationAdapter && stationAdapter.isLoading)
						return;

					// don't execute click action if we are currently deleting stations
					if (deleteEnabled && isDeleting)
						return;

					if (sortedStations == null)
						return;

					// The position maps straight into sortedStations because the current adapter
					// is backed by that same list.
					Station station = sortedStations.get(position);

					// ignore station if it is currently tuned
					if (currentStation != null) {
						// The station that is already tuned cannot be tuned again or selected for
						// deletion.
						if (station.Id.equalsIgnoreCase(currentStation.Id))
							return;
					}

					if (!deleteEnabled) {

						// The spinner fields are set before playStation(), because its
						// onPreExecute only calls notifyDataSetChanged() and relies on these
						// values already being in place.
						stationAdapter.isLoading = true;
						stationAdapter.loadingPosition = position;
						stationAdapter.loadingMessageId = R.string.loading_station;

						playStation(station);

					} else {
						// getChildAt() takes an index among the visible children, not an adapter
						// position. For example, position 12 with first visible 10 gives child 2.
						// A row scrolled off screen returns null, and the click is then ignored.
						View view = lstStations.getChildAt(position - lstStations.getFirstVisiblePosition());

						if (view == null) {
							return;
						}

						ImageView checkbox = view.findViewById(R.id.icon);

						// The checkbox image is changed directly on the row view so the list does
						// not need a full refresh. The delete adapter rebuilds the same state from
						// selectedStations whenever the row is redrawn.
						if (selectedStations.contains(station)) {
							checkbox.setImageResource(R.drawable.checkbox_unchecked);
							selectedStations.remove(station);
						} else {
							checkbox.setImageResource(R.drawable.checkbox_checked);
							selectedStations.add(station);
						}
					}
				} catch (Exception ex) {
					// Any exception here, such as an index out of range after the list changed, is
					// logged, and the click is ignored.
					Log.e("StationsActivity.lstStations.onItemClick()", ex);
				}

			}
		});

		// handler for long click event on a list item
		lstStations.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parentView, View childView, int position, long id) {
				try {
					// don't execute click action if we are currently loading the stations
					if (currentAdapter == stationAdapter && stationAdapter.isLoading)
						return false;

					// don't execute click action if we are currently deleting stations
					if (deleteEnabled && isDeleting)
						return false;

					if (sortedStations == null)
						return false;

					Station station = sortedStations.get(position);

					// renameItemPosition is saved only here, so the tune and rename actions in the
					// dialog always refer to the last long-pressed row.
					if (!deleteEnabled) {
						renameItemPosition = position;
						showStationOperationsDialog(station);
						return true;
					}
				} catch (Exception ex) {
					Log.e("StationsActivity.lstStations.onItemClick()", ex);
				}

				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		// The next page of stations is loaded when the list is scrolled to its last row.
		lstStations.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires on every scroll callback while the last row is visible. Example: first
				// visible 10, 8 visible and 18 in total gives 18 >= 18. The isLoading check keeps
				// it from paging during a load, tune or rename, and isHasMore stops it at the end.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& !stationAdapter.isLoading && apiClient.isHasMore())
					loadMoreStations();
			}
		});
	}

	/**
	 * OnResume event
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (jangoService != null) {
			// Stations are reloaded on every resume once the service is connected. The first load
			// comes from onServiceStarted() instead.
			loadStations();
		}
	}

	/**
	 * onServiceStarted event
	 */
	@Override
	public void onServiceStarted() {
		super.onServiceStarted();

		if (!isStationsLoaded) {
			loadStations();
		}
	}

	/**
	 * Loads stations
	 */
	protected void loadStations() {
		sortedStations.clear();
		// Adds a placeholder row with id "-1" so the list has a position 0 where the loading
		// spinner can be drawn before any real station exists.
		sortedStations.add(new Station("-1", ""));

		// The spinner is drawn at row 0, the placeholder, with the loading-stations message.
		stationAdapter.isLoading = true;
		stationAdapter.loadingPosition = 0;
		stationAdapter.loadingMessageId = R.string.loading_stations;

		// During the load the list always uses stationAdapter, even in delete mode, because only
		// that adapter draws the spinner. onStationsLoaded puts back currentAdapter.
		lstStations.setAdapter(stationAdapter);

		stationAdapter.notifyDataSetChanged();

		// Logged on every load, and so on every resume.
		JangoFirebaseMessagingService.logAnalyticsEvent(this, "YourStations_JRA", null);

		// The tuned station is read before the request, so both adapters can mark it as soon as
		// the list appears.
		currentStation = session.currentStation;

		if (session.isLoggedIn()) {
			// Both callbacks end in onStationsLoaded, which is what clears the spinner.
			apiClient.loadStations(new ApiClient.ResponseListener<Stations>() {
				@Override
				public void onSuccess(Stations stations) {
					// ApiClient keeps the loaded stations in session.user.Stations.
					Stations = session.user.Stations;
					onStationsLoaded(0);
				}

				@Override
				public void onFailure(String errorMessage, int errorCode) {
					Log.e("StationsActivity.loadStations(): Error getting stations (" + errorMessage + " - " + errorCode + ")");
					// When the fetch fails, the placeholder row stays in sortedStations and
					// stationAdapter stays in place. Only the spinner state is cleared.
					onStationsLoaded(5);
				}
			});
		} else {
			// A user who is not signed in sees only the current station. If there is no current
			// station, the list holds a single null entry, and getView() draws nothing for it.
			Stations = new ArrayList<Station>();
			Stations.add(currentStation);
			onStationsLoaded(0);
		}
	}

	/**
	 * Zero means success and copies Stations into sortedStations. Any other code only clears
	 * isLoading, without notifying or restoring currentAdapter, so the rows already drawn stay as
	 * they are until the next redraw.
	 */
	protected void onStationsLoaded(int errorCode) {

		if (errorCode == 0) {
			sortedStations.clear();
			// The stations are copied, not aliased, so sorting sortedStations leaves the server
			// order in Stations untouched.
			for (Station station : Stations) {
				sortedStations.add(station);
			}
		}

		stationAdapter.isLoading = false;

		if (errorCode == 0) {
			// Setting the adapter again brings back the delete adapter if delete mode was on when
			// the load began.
			lstStations.setAdapter(currentAdapter);
			currentAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Loads the next page of stations and appends it to the list
	 */
	protected void loadMoreStations() {
		// Unlike loadStations, paging shows no spinner, and a failure is only logged, so the list
		// stays as it was.
		apiClient.loadMoreStations(new ApiClient.ResponseListener<Stations>() {
			@Override
			public void onSuccess(Stations stations) {
				// A null result means that no page was requested: none is left or one is already
				// on its way.
				if (stations != null) {
					// The list is refilled in the order of session.user.Stations, so an earlier A
					// to Z sort is lost once a page loads.
					Stations = session.user.Stations;
					sortedStations.clear();
					for (Station station : Stations) {
						sortedStations.add(station);
					}
					currentAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(String errorMessage, int errorCode) {
				Log.e("StationsActivity.loadMoreStations(): Error getting stations (" + errorMessage + " - " + errorCode + ")");
			}
		});
	}

	/**
	 * Shows Options dialog
	 */
	protected void showOptionsDialog() {
		// The switch cases 0, 1 and 2 in the listener follow the order of these items, so
		// reordering the labels means reordering the cases.
		try {
			// your stations options
			final CharSequence[] items = {
					// labels are initialized here
					getString(R.string.sort_stations_by_date), getString(R.string.sort_stations_a_z), getString(R.string.delete_stations), };

			SingleChoiceListDialogFragment.createWithItemArray(getString(R.string.manage_your_stations), 0, items, new SingleChoiceListDialogFragment.SingleChoiceListDialogListener() {
				public void onItemSelected(SingleChoiceListDialogFragment dialog, int item) {
					switch (item) {
					case 0:
						try {
							// Copies the server order back from Stations, which undoes an
							// earlier A to Z sort. This throws if Stations is still null, and
							// the exception is only logged.
							sortedStations.clear();
							for (Station station : Stations) {
								sortedStations.add(station);
							}
							currentAdapter.notifyDataSetChanged();
						} catch (Exception ex) {
							Log.e("StationsActivity.showOptionsDialog.onItemSelected()", ex);
						}

						break;
					case 1:
						try {
							// Sorts by the natural ordering of Station. The server order in
							// Stations is left as it was, so the "by date" option can restore
							// it.
							Collections.sort(sortedStations);
							// notifyDataSetChanged is enough here because the sort changes the
							// backing list in place.
							currentAdapter.notifyDataSetChanged();
						} catch (Exception ex) {
							Log.e("StationsActivity.showOptionsDialog.onItemSelected()", ex);
						}

						break;
					case 2:

						try {
							setDeleteMode(true);
						} catch (Exception ex) {
							Log.e("StationsActivity.showOptionsDialog.onItemSelected()", ex);
						}
						break;
					}
				}
			}).show(getSupportFragmentManager(), "stationsOptions");
		} catch (Exception ex) {
			Log.e("StationsActivity.showOptionsDialog(): Unable to show dialog", ex);
		}
	}

	/**
	 * Shows station operations dialog
	 */
	protected void showStationOperationsDialog(final Station stationOps) {
		try {
			// operations on a single station
			final CharSequence[] itemsOps = {
					// labels are initialized here
					getString(R.string.tune_station), getString(R.string.rename_station), };

			// Cases 0 and 1 follow the order of the two labels in itemsOps.
			SingleChoiceListDialogFragment.createWithItemArray(getString(R.string.select_an_option), 0, itemsOps, new SingleChoiceListDialogFragment.SingleChoiceListDialogListener() {
				public void onItemSelected(SingleChoiceListDialogFragment dialog, int item) {
					switch (item) {
					case 0:
						try {

							stationAdapter.isLoading = true;
							// Uses the position saved by the long press, because this dialog
							// only knows the Station.
							stationAdapter.loadingPosition = renameItemPosition;
							stationAdapter.loadingMessageId = R.string.loading_station;

							playStation(stationOps);

						} catch (Exception ex) {
							Log.e("StationsActivity.showStationOperationsDialog.onItemSelected()", ex);
						}

						break;
					case 1:
						try {
							showNewStationNameDialog(stationOps);
						} catch (Exception ex) {
							Log.e("StationsActivity.showStationOperationsDialog.onItemSelected()", ex);
						}

						break;
					}
				}
			}).show(getSupportFragmentManager(), "stationOperations");
		} catch (Exception ex) {
			Log.e("StationsActivity.showStationOperationsDialog(): Unable to show dialog", ex);
		}
	}

	/**
	 * Shows rename station dialog
	 */
	protected void showNewStationNameDialog(final Station stationRename) {
		try {
			// new station name; the dialog's text field takes text with sentence capitalisation
			EditTextDialogFragment.createWithResources(R.string.rename_station, R.string.enter_the_new_name, true, 0, "", R.string.submit, R.string.cancel, new EditTextDialogFragment.EditTextDialogListener() {
				public void onPositiveClick(EditTextDialogFragment dialog, String value) {
					// The typed value goes to renameStation unchanged; the blank check happens
					// there.
					renameStation(stationRename, value);
				}

				public void onNegativeClick(EditTextDialogFragment dialog, String value) {
				}
			}).show(getSupportFragmentManager(), "newStationName");
		} catch (Exception ex) {
			Log.e("StationsActivity.showNewStationNameDialog(): Unable to show dialog", ex);
		}
	}

	/**
	 * Renames a station
	 */
	protected void renameStation(final Station station, final String newName) {

		// A null station or name is ignored without a toast.
		if (station == null || newName == null) {
			return;
		}

		Log.d("StationsActivity.renameStation(): [" + station.Name + "] >> [" + newName + "]");

		// A name that is empty after trimming is rejected with a toast and no request is sent. A
		// non-blank name is sent exactly as typed, including any leading or trailing spaces.
		if (newName.trim().length() <= 0) {
			showToast(R.string.the_station_name_is_required);
		} else {
			// The new name is applied locally before the server confirms it, and nothing rolls it
			// back if the rename fails.
			station.Name = newName;

			stationAdapter.isLoading = true;
			// The spinner is placed on the row that was long-pressed, with a wait message.
			stationAdapter.loadingPosition = renameItemPosition;
			stationAdapter.loadingMessageId = R.string.wait_a_moment;

			currentAdapter.notifyDataSetChanged();

			// The request carries both the station and the new name, although by now the station
			// already holds that name.
			apiClient.renameStation(station, newName, new ApiClient.ResponseListener<Station>() {
				@Override
				public void onSuccess(Station renamedStation) {
					// Success and failure both clear the spinner and redraw; only a failure shows
					// a toast.
					stationAdapter.isLoading = false;
					currentAdapter.notifyDataSetChanged();
				}

				@Override
				public void onFailure(String errorMessage, int errorCode) {
					Log.e("StationsActivity.renameStation(): Error renaming station (" + errorMessage + " - " + errorCode + ")");
					stationAdapter.isLoading = false;
					currentAdapter.notifyDataSetChanged();

					showToast(R.string.there_was_an_error_processing_your_request_try_again_later);
				}
			});
		}

	}

	/**
	 * Plays a station
	 * 
	 * @param station
	 *            Station to be played
	 */
	protected void playStation(final Station station) {

		// A null station is ignored before any request or redraw.
		if (station == null) {
			return;
		}

		Log.d("StationsActivity.playStation(): Station = [" + station.Name + "]");

		// This redraw shows the spinner row that the caller prepared.
		currentAdapter.notifyDataSetChanged();

		apiClient.startStation(station.Id, null, null, new ApiClient.ResponseListener<Song>() {
			@Override
			public void onSuccess(Song song) {
				stationAdapter.isLoading = false;

				// On success this opens the player and closes this screen, so it does not stay on
				// the back stack.
				startActivity(new Intent(StationsActivity.this, PlayerActivity.class).putExtra("startPlayer", true));
				StationsActivity.this.finish();
			}

			@Override
			public void onFailure(String errorMessage, int errorCode) {
				Log.e("StationsActivity.playStation(): Error tuning station (" + errorMessage + " - " + errorCode + ")");
				// Because the list is not refreshed after a failed tune, the spinner row keeps
				// showing until the next refresh.
				stationAdapter.isLoading = false;
			}
		});
	}

	/**
	 * Toggles delete mode
	 * 
	 * @param delete
	 *            Argument specifying if delete mode should be enabled or disabled
	 */
	protected void setDeleteMode(boolean delete) {
		deleteEnabled = delete;

		if (delete) {
			currentAdapter = deleteStationAdapter;
			// Entering delete mode always starts with no stations selected. Leaving it does not
			// clear the selection, but the next entry will.
			selectedStations.clear();
			// The delete overlay is shown and the loading overlay hidden; deleteStations later
			// swaps them.
			deleteOverlay.setVisibility(View.VISIBLE);
			loadingOverlay.setVisibility(View.GONE);
		} else {
			currentAdapter = stationAdapter;
			deleteOverlay.setVisibility(View.GONE);
			// Both overlays are hidden when leaving delete mode, which is how onStationsDeleted
			// removes the loading overlay.
			loadingOverlay.setVisibility(View.GONE);
		}

		// The adapter is swapped on the ListView itself, so the rows are inflated again with the
		// right icon set for the new mode.
		lstStations.setAdapter(currentAdapter);
		currentAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows confirmation dialog
	 */
	protected void deleteSelectedStations() {
		// An empty selection only shows a toast, and the screen stays in delete mode.
		if (selectedStations.size() <= 0) {
			showToast(R.string.you_must_select_at_least_one_station);
		} else {
			Log.d("StationsActivity.deleteSelectedStations(): selectedStations.size() = " + selectedStations.size());

			try {
				// delete station confirmation
				AlertDialogFragment.createFromResourcesWithButtons(R.string.delete_station, R.string.confirm_delete_station, 0, R.string.delete_station, R.string.cancel, new AlertDialogFragment.AlertDialogAdapter() {
					@Override
					public void onPositiveButtonClick(AlertDialogFragment dialog) {
						deleteStations();
					}
				}).show(getSupportFragmentManager(), "deleteStationConfirmation");
			} catch (Exception ex) {
				Log.e("StationsActivity.deleteSelectedStations(): Unable to show dialog", ex);
			}
		}
	}

	/**
	 * Deletes selected stations
	 */
	protected void deleteStations() {
		// isDeleting is set before the first request, so list clicks are ignored for the whole
		// batch.
		isDeleting = true;
		deleteOverlay.setVisibility(View.GONE);
		loadingOverlay.setVisibility(View.VISIBLE);

		// The cast requires the loading image to hold an AnimationDrawable.
		AnimationDrawable loadAnimation = (AnimationDrawable) loadingImage.getDrawable();
		loadAnimation.start();

		// The chain starts at index 0 and assumes success until a request fails.
		deleteStation(0, true);
	}

	/**
	 * Deletes the selected stations one after another, starting at index
	 */
	protected void deleteStation(final int index, final boolean isSuccess) {
		// Each callback starts the next request, so only one delete is in flight at a time.
		// Example with three stations where the second fails: index 0 succeeds, index 1 fails and
		// passes false, index 2 runs, and index 3 ends the chain with code 28.
		if (index >= selectedStations.size()) {
			onStationsDeleted(isSuccess ? 0 : 28);
			return;
		}

		// Stations are deleted on the server by id, in the order they were ticked.
		apiClient.deleteStation(selectedStations.get(index).Id, new ApiClient.ResponseListener<Stations>() {
			@Override
			public void onSuccess(Stations stations) {
				deleteStation(index + 1, isSuccess);
			}

			@Override
			public void onFailure(String errorMessage, int errorCode) {
				Log.e("StationsActivity.deleteSelectedStations(): Error deleting station (" + errorMessage + " - " + errorCode + ")");
				// Every selected station is tried even after one fails. A single failure turns the
				// whole batch into error code 28.
				deleteStation(index + 1, false);
			}
		});
	}

	/**
	 * Whatever the code, the screen leaves delete mode; the code only picks which message is
	 * shown.
	 */
	protected void onStationsDeleted(int errorCode) {

		// Cleared first, so clicks work again even before the lists are updated.
		isDeleting = false;

		// All selected stations are removed from the local lists whatever the result was, even
		// those the server did not delete. This relies on Station equality, just as the contains
		// and remove calls on selectedStations do.
		for (Station station : selectedStations) {
			// When signed in, Stations is the same list object as session.user.Stations, so this
			// removal also changes the session's list.
			Stations.remove(station);
			sortedStations.remove(station);
		}

		String message;

		if (errorCode == 0) {
			message = getString(R.string.selected_stations_deleted);
		} else {
			message = getString(R.string.there_was_an_error_during_the_operation);
		}

		// This switches back to the normal adapter and hides both overlays before the result
		// toast is shown.
		setDeleteMode(false);

		// The message is already a string here, so showToastMessage is used instead of showToast
		// with a resource id.
		showToastMessage(message);

	}

	/* Adapter class to display your stations */
	private class YourStationsAdapter extends ArrayAdapter<Station> {

		/**
		 * The same list object as sortedStations, so size and get here see every change the
		 * activity makes.
		 */
		private ArrayList<Station> items;

		/**
		 * These fields are written by click handlers and task callbacks, and getView() reads them
		 * to decide which single row shows the spinner and message.
		 */
		public volatile boolean isLoading;
		public volatile int loadingPosition;
		public volatile int loadingMessageId;

		/**
		 * Constructor for the YourStations Adapter
		 * 
		 * @param context
		 * @param textViewResourceId
		 * @param items
		 */
		public YourStationsAdapter(Context context, int textViewResourceId, ArrayList<Station> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/**
		 * Called in order to create a view for an item of the list
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			Station station = null;

			try {

				// A row is inflated only when the ListView has none to recycle; inflating with a
				// null parent means the layout's root parameters are not applied.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.list_item_icon_left, null);
				}

				TextView stationName = v.findViewById(R.id.item_name);
				ImageView icon = v.findViewById(R.id.icon);

				// The position is checked against the size because the backing list can change on
				// the loading thread between notifications.
				if (position < items.size()) {
					station = items.get(position);
				}

				// The spinner row replaces that row's station text until isLoading is cleared.
				if (isLoading && position == loadingPosition) {

					// setText with an int takes a string resource id, here the message chosen by
					// whoever started the operation.
					stationName.setText(loadingMessageId);
					icon.setImageResource(R.drawable.loading);

					// The cast requires R.drawable.loading to be an AnimationDrawable; starting it
					// makes the spinner turn.
					AnimationDrawable loadAnimation = (AnimationDrawable) icon.getDrawable();
					loadAnimation.start();

				} else {
					if (station != null) {
						stationName.setText(station.Name);

						// The tuned station gets its own icon, and every other row shows the play
						// icon.
						if (currentStation != null) {
							if (station != null && station.Id.equalsIgnoreCase(currentStation.Id)) {
								icon.setImageResource(R.drawable.ic_tuned_station);
							} else {
								icon.setImageResource(R.drawable.ic_play);
							}
						} else {
							icon.setImageResource(R.drawable.ic_play);
						}
					}
				}

			} catch (Exception ex) {
				// A failure while binding one row is logged with the list size and position, and
				// the row is returned as far as it was filled.
				Log.e("StationsActivity.YourStationsAdapter.getView(): items.size(): " + items.size() + "  position: " + position, ex);
			}

			return v;
		}

	}

	/* Adapter class to display your stations in delete mode */
	private class YourStationsDeleteAdapter extends ArrayAdapter<Station> {

		/**
		 * The same list object as sortedStations, just as in the normal adapter.
		 */
		private ArrayList<Station> items;

		/**
		 * Constructor for the YourStations Delete Adapter
		 * 
		 * @param context
		 * @param textViewResourceId
		 * @param items
		 */
		public YourStationsDeleteAdapter(Context context, int textViewResourceId, ArrayList<Station> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/**
		 * Called in order to create a view for an item of the list
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			Station station = null;

			try {

				LayoutInflater vi;

				if (v == null) {
					vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.list_item_icon_left, null);
				}

				// The same bounds check as in the normal adapter, since both read one list.
				if (position < items.size()) {
					station = items.get(position);
				}

				// Nothing is bound for a null entry or for a position past the end of the list.
				if (station != null) {

					TextView stationName = v.findViewById(R.id.item_name);
					ImageView icon = v.findViewById(R.id.icon);

					stationName.setText(station.Name);

					// The tuned station shows the tuned icon and never a checkbox, which matches
					// the click handler that refuses to select it.
					if (currentStation != null && station.Id.equalsIgnoreCase(currentStation.Id)) {
						icon.setImageResource(R.drawable.ic_tuned_station);
					} else {
						// The checkbox state is rebuilt from selectedStations on every redraw, so
						// a row scrolled away and back keeps its tick.
						if (selectedStations.contains(station)) {
							icon.setImageResource(R.drawable.checkbox_checked);
						} else {
							icon.setImageResource(R.drawable.checkbox_unchecked);
						}
					}
				}
			} catch (Exception ex) {
				Log.e("StationsActivity.YourStationsDeleteAdapter.getView(): items.size(): " + items.size() + "  position: " + position, ex);
			}

			return v;
		}

	}

}
