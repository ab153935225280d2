package com.evdelio.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdelio.android.R;
import com.evdelio.android.entities.Station;
import com.evdelio.android.entities.Stations;
import com.evdelio.android.service.JangoProxy;
import com.evdelio.android.util.DialogItem;
import com.evdelio.android.util.DialogItemAdapter;
import com.evdelio.android.util.IAsyncTaskRunnable;
import com.evdelio.android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the user's stations, lets the user tune, rename or delete them, and offers two sort
 * orders. Both adapters are backed by the same sortedStations list, so switching between normal
 * and delete mode only swaps the adapter and never copies data.
 */
public class YourStationsActivity extends ServiceClientActivity {

	private ImageButton btnOptions;

	private ListView lstStations;

	private LinearLayout deleteOverlay, loadingOverlay;
	private Button btnDelete, btnCancelDelete;
	private ImageView loadingImage;

	/**
	 * Holds the server order of the stations and is the source for the "sort by date" option. It
	 * stays null until loadStations() succeeds, so the sort and delete paths expect a load to have
	 * finished first.
	 */
	private ArrayList<Station> Stations = null;
	private ArrayList<Station> sortedStations = new ArrayList<Station>();
	private ArrayList<Station> selectedStations = new ArrayList<Station>();

	private YourStationsAdapter stationAdapter;

	private YourStationsDeleteAdapter deleteStationAdapter;

	private ArrayAdapter<Station> currentAdapter;

	/**
	 * Holds the list position of the item that was long-pressed. The tune and rename dialog
	 * actions use it to place the spinner, because the dialogs only get the Station and not its
	 * position.
	 */
	private int renameItemPosition;

	private Station currentStation = null;

	private boolean deleteEnabled = false;
	/**
	 * Written by the delete task's callbacks and read by the list click handlers, which block
	 * clicks while a delete is running.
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
		setContentView(R.layout.your_stations);

		btnOptions = (ImageButton) findViewById(R.id.btn_options);
		lstStations = (ListView) findViewById(R.id.stations);

		deleteOverlay = (LinearLayout) findViewById(R.id.delete_overlay);
		loadingOverlay = (LinearLayout) findViewById(R.id.loading_overlay);
		loadingImage = (ImageView) findViewById(R.id.loading_icon);

		btnDelete = (Button) findViewById(R.id.btn_delete);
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

						ImageView checkbox = (ImageView) view.findViewById(R.id.icon);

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
					Log.e("YourStationsActivity.lstStations.onItemClick()", ex);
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

					if (!deleteEnabled) {
						renameItemPosition = position;
						showStationOperationsDialog(station);
					}
				} catch (Exception ex) {
					Log.e("YourStationsActivity.lstStations.onItemClick()", ex);
				}

				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
	}

	/**
	 * OnResume event
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (isServiceStarted) {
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
	 * onCreateDialog event
	 */
	@Override
	protected Dialog onCreateDialog(int id, final Bundle args) {
		// The superclass gets the first chance to build the dialog. Only ids it does not handle
		// fall through to the cases below.
		Dialog dialog = super.onCreateDialog(id, args);

		if (dialog == null) {

			AlertDialog.Builder builder;
			AlertDialog alertDialog;

			switch (id) {

			// your stations options
			case 8:

				final DialogItem[] items = {
						// labels and drawables are initialized here
						new DialogItem(getString(R.string.sort_stations_by_date), R.drawable.ic_dialog_sort_date), new DialogItem(getString(R.string.sort_stations_a_z), R.drawable.ic_dialog_sort_az), new DialogItem(getString(R.string.delete_stations), R.drawable.ic_dialog_delete), };

				final ListAdapter adapter = new DialogItemAdapter(this, items);

				builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.manage_your_stations);

				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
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
								Log.e("YourStationsActivity.onCreateDialog.onClick()", ex);
							}

							break;
						case 1:
							try {
								// Sorts by the natural ordering of Station. The server order in
								// Stations is left as it was, so the "by date" option can restore
								// it.
								Collections.sort(sortedStations);
								currentAdapter.notifyDataSetChanged();
							} catch (Exception ex) {
								Log.e("YourStationsActivity.onCreateDialog.onClick()", ex);
							}

							break;
						case 2:

							try {
								setDeleteMode(true);
							} catch (Exception ex) {
								Log.e("YourStationsActivity.onCreateDialog.onClick()", ex);
							}
							break;
						}
					}
				});

				alertDialog = builder.create();

				dialog = alertDialog;

				break;

			// delete station confirmation
			case 9:

				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.confirm_delete_station).setCancelable(true).setTitle(R.string.delete_station).setPositiveButton(R.string.delete_station, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteStations();
					}
				}).setNegativeButton(R.string.cancel, null);

				alertDialog = builder.create();

				dialog = alertDialog;

				break;

			// operations on a single station
			case 10:

				// The station comes from the args Bundle that showStationOperationsDialog() passes
				// in.
				final Station stationOps = args.getParcelable("station");

				final DialogItem[] itemsOps = {
						// labels and drawables are initialized here
						new DialogItem(getString(R.string.tune_station), R.drawable.ic_dialog_play), new DialogItem(getString(R.string.rename_station), R.drawable.ic_dialog_rename), };

				final ListAdapter adapterOps = new DialogItemAdapter(this, itemsOps);

				builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.select_an_option);

				builder.setAdapter(adapterOps, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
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
								Log.e("YourStationsActivity.onCreateDialog.onClick()", ex);
							}

							break;
						case 1:
							try {
								showNewStationNameDialog(stationOps);
							} catch (Exception ex) {
								Log.e("YourStationsActivity.onCreateDialog.onClick()", ex);
							}

							break;
						}
					}
				});

				alertDialog = builder.create();

				dialog = alertDialog;

				break;

			// new station name
			case 11:

				final Station stationRename = args.getParcelable("station");

				final EditText txtNewStation = new EditText(this);
				txtNewStation.setText("");
				// Uses setRawInputType, so the keyboard gets the text class and the
				// sentence-capitalisation hint.
				txtNewStation.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				txtNewStation.setHint(R.string.enter_the_new_name);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.rename_station).setView(txtNewStation).setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						renameStation(stationRename, txtNewStation.getText().toString());
					}
				}).setNegativeButton(R.string.cancel, null).create();

				break;
			default:
				break;
			}

		}

		return dialog;
	}

	/**
	 * Loads stations
	 */
	protected void loadStations() {
		backgroundTask = new BackgroundTask(new IAsyncTaskRunnable() {

			@Override
			public void onPreExecute() {

				sortedStations.clear();
				// Adds a placeholder row with id "-1" so the list has a position 0 where the
				// loading spinner can be drawn before any real station exists.
				sortedStations.add(new Station("-1", ""));

				stationAdapter.isLoading = true;
				stationAdapter.loadingPosition = 0;
				stationAdapter.loadingMessageId = R.string.loading_stations;

				// During the load the list always uses stationAdapter, even in delete mode,
				// because only that adapter draws the spinner. onPostExecute puts back
				// currentAdapter.
				lstStations.setAdapter(stationAdapter);

				stationAdapter.notifyDataSetChanged();
			}

			@Override
			public int run() {

				try {

					JangoProxy.trackPageView("YourStations_JRA");

					// This runs on the background thread and writes currentStation, which the
					// click handlers and getView() read on the UI thread.
					currentStation = jangoService.GetCurrentStation();

					if (isUserAuthenticated()) {
						Stations stations = jangoService.GetYourStations();

						if (stations != null && stations.errorCode == 0) {
							Stations = stations.StationList;
						} else {
							// When the fetch fails, the placeholder row stays in sortedStations
							// and onPostExecute leaves stationAdapter in place. Only the spinner
							// state is cleared.
							return 5;
						}

					} else {
						// A user who is not signed in sees only the current station. If the
						// service returns no current station, the list holds a single null entry,
						// and getView() draws nothing for it.
						Stations = new ArrayList<Station>();
						Stations.add(currentStation);
					}

					// sortedStations is rebuilt on the background thread, while the adapter is
					// only notified later in onPostExecute.
					sortedStations.clear();
					for (Station station : Stations) {
						sortedStations.add(station);
					}

					return 0;

				} catch (RemoteException ex) {
					Log.e("YourStationsActivity.onServiceStarted(): Error getting stations", ex);
					return 5;
				}
			}

			@Override
			public void onPostExecute(int errorCode) {

				stationAdapter.isLoading = false;

				if (errorCode == 0) {
					lstStations.setAdapter(currentAdapter);
					currentAdapter.notifyDataSetChanged();
				}
			}

		});

		backgroundTask.setActivity(this);
		backgroundTask.setProgressDialogVisible(false);
		backgroundTask.execute();
	}

	/**
	 * Shows Options dialog
	 */
	protected void showOptionsDialog() {
		try {
			showDialogCompat(8, null);
		} catch (Exception ex) {
			Log.e("YourStationsActivity.showOptionsDialog(): Unable to show dialog", ex);
		}
	}

	/**
	 * Shows station operations dialog
	 */
	protected void showStationOperationsDialog(Station station) {
		try {
			Bundle args = new Bundle();
			args.putParcelable("station", station);

			showDialogCompat(10, args);
		} catch (Exception ex) {
			Log.e("YourStationsActivity.showStationOperationsDialog(): Unable to show dialog", ex);
		}
	}

	/**
	 * Shows rename station dialog
	 */
	protected void showNewStationNameDialog(Station station) {
		try {
			Bundle args = new Bundle();
			args.putParcelable("station", station);

			showDialogCompat(11, args);
		} catch (Exception ex) {
			Log.e("YourStationsActivity.showNewStationNameDialog(): Unable to show dialog", ex);
		}
	}

	/**
	 * Renames a station
	 */
	protected void renameStation(final Station station, final String newName) {

		if (station == null || newName == null) {
			return;
		}

		Log.d("YourStationsActivity.renameStation(): [" + station.Name + "] >> [" + newName + "]");

		// A name that is empty after trimming is rejected with a toast and no request is sent. A
		// non-blank name is sent exactly as typed, including any leading or trailing spaces.
		if (newName.trim().length() <= 0) {
			showToast(R.string.the_station_name_is_required);
		} else {
			backgroundTask = new BackgroundTask(new IAsyncTaskRunnable() {

				@Override
				public void onPreExecute() {
					// The new name is applied locally before the server confirms it, and nothing
					// rolls it back if the rename fails.
					station.Name = newName;

					stationAdapter.isLoading = true;
					stationAdapter.loadingPosition = renameItemPosition;
					stationAdapter.loadingMessageId = R.string.wait_a_moment;

					currentAdapter.notifyDataSetChanged();
				}

				@Override
				public int run() {
					try {
						if (jangoService.renameStation(station.Id, newName))
							return 0;
					} catch (RemoteException ex) {
						Log.e("YourStationsActivity.renameStation(): Error renaming station", ex);
					}

					return 37;
				}

				@Override
				public void onPostExecute(int errorCode) {
					stationAdapter.isLoading = false;
					currentAdapter.notifyDataSetChanged();

					if (errorCode != 0) {
						showToast(R.string.there_was_an_error_processing_your_request_try_again_later);
					}
				}
			});

			backgroundTask.setActivity(this);
			backgroundTask.setProgressDialogVisible(false);
			backgroundTask.execute();
		}

	}

	/**
	 * Plays a station
	 * 
	 * @param station
	 *            Station to be played
	 */
	protected void playStation(final Station station) {

		if (station == null) {
			return;
		}

		Log.d("YourStationsActivity.playStation(): Station = [" + station.Name + "]");

		backgroundTask = new BackgroundTask(new IAsyncTaskRunnable() {

			@Override
			public void onPreExecute() {
				currentAdapter.notifyDataSetChanged();
			}

			@Override
			public int run() {
				try {
					// The return value of CreateTuneStation is passed on as the error code, and 0
					// means the station was tuned. Because the list is never refreshed after the
					// tune, the spinner row keeps showing after a failed tune until the next
					// refresh.
					return jangoService.CreateTuneStation(station.Id, null, null);
				} catch (RemoteException ex) {
					Log.e("YourStationsActivity.playStation(): Error tuning station", ex);
					return 14;
				}
			}

			@Override
			public void onPostExecute(int errorCode) {
				stationAdapter.isLoading = false;

				if (errorCode == 0) {
					// On success this opens the player and closes this screen, so it does not stay
					// on the back stack.
					startActivity(new Intent(YourStationsActivity.this, PlayerActivity.class));
					YourStationsActivity.this.finish();
				}
			}
		});

		backgroundTask.setActivity(this);
		backgroundTask.setProgressDialogVisible(false);
		backgroundTask.execute();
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
			deleteOverlay.setVisibility(View.VISIBLE);
			loadingOverlay.setVisibility(View.GONE);
		} else {
			currentAdapter = stationAdapter;
			deleteOverlay.setVisibility(View.GONE);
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
		if (selectedStations.size() <= 0) {
			showToast(R.string.you_must_select_at_least_one_station);
		} else {
			Log.d("YourStationsActivity.deleteSelectedStations(): selectedStations.size() = " + selectedStations.size());

			try {
				showDialogCompat(9, null);
			} catch (Exception ex) {
				Log.e("YourStationsActivity.deleteSelectedStations(): Unable to show dialog", ex);
			}
		}
	}

	/**
	 * Deletes selected stations
	 */
	protected void deleteStations() {
		backgroundTask = new BackgroundTask(new IAsyncTaskRunnable() {

			@Override
			public void onPreExecute() {
				isDeleting = true;
				deleteOverlay.setVisibility(View.GONE);
				loadingOverlay.setVisibility(View.VISIBLE);

				AnimationDrawable loadAnimation = (AnimationDrawable) loadingImage.getDrawable();
				loadAnimation.start();
			}

			@Override
			public int run() {
				try {
					boolean isSuccess = true;
					for (Station station : selectedStations) {
						// Every selected station is tried even after one fails. A single failure
						// turns the whole batch into error code 28.
						if (jangoService.DeleteStation(station) != 0) {
							isSuccess = false;
						}
					}

					if (isSuccess)
						return 0;
				} catch (RemoteException ex) {
					Log.e("YourStationsActivity.deleteSelectedStations(): Error deleting station", ex);
				}

				return 28;
			}

			@Override
			public void onPostExecute(int errorCode) {

				isDeleting = false;

				// All selected stations are removed from the local lists whatever the result was,
				// even those the server did not delete. This relies on Station equality, just as
				// the contains and remove calls on selectedStations do.
				for (Station station : selectedStations) {
					Stations.remove(station);
					sortedStations.remove(station);
				}

				String message;

				if (errorCode == 0) {
					message = getString(R.string.selected_stations_deleted);
				} else {
					message = getString(R.string.there_was_an_error_during_the_operation);
				}

				// This switches back to the normal adapter and hides both overlays before the
				// result toast is shown.
				setDeleteMode(false);

				showToast(message);

			}
		});

		backgroundTask.setActivity(this);
		backgroundTask.setProgressDialogVisible(false);
		backgroundTask.execute();
	}

	/* Adapter class to display your stations */
	private class YourStationsAdapter extends ArrayAdapter<Station> {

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

				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.list_item_icon_left, null);
				}

				TextView stationName = (TextView) v.findViewById(R.id.item_name);
				ImageView icon = (ImageView) v.findViewById(R.id.icon);

				// The position is checked against the size because the backing list can change on
				// the loading thread between notifications.
				if (position < items.size()) {
					station = items.get(position);
				}

				// The spinner row replaces that row's station text until isLoading is cleared.
				if (isLoading && position == loadingPosition) {

					stationName.setText(loadingMessageId);
					icon.setImageResource(R.drawable.loading);

					AnimationDrawable loadAnimation = (AnimationDrawable) icon.getDrawable();
					loadAnimation.start();

				} else {
					if (station != null) {
						stationName.setText(station.Name);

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
				Log.e("YourStationsActivity.YourStationsAdapter.getView(): items.size(): " + items.size() + "  position: " + position, ex);
			}

			return v;
		}

	}

	/* Adapter class to display your stations in delete mode */
	private class YourStationsDeleteAdapter extends ArrayAdapter<Station> {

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

				if (position < items.size()) {
					station = items.get(position);
				}

				if (station != null) {

					TextView stationName = (TextView) v.findViewById(R.id.item_name);
					ImageView icon = (ImageView) v.findViewById(R.id.icon);

					stationName.setText(station.Name);

					// The tuned station shows the tuned icon and never a checkbox, which matches
					// the click handler that refuses to select it.
					if (currentStation != null && station.Id.equalsIgnoreCase(currentStation.Id)) {
						icon.setImageResource(R.drawable.ic_tuned_station);
					} else {
						if (selectedStations.contains(station)) {
							icon.setImageResource(R.drawable.checkbox_checked);
						} else {
							icon.setImageResource(R.drawable.checkbox_unchecked);
						}
					}
				}
			} catch (Exception ex) {
				Log.e("YourStationsActivity.YourStationsDeleteAdapter.getView(): items.size(): " + items.size() + "  position: " + position, ex);
			}

			return v;
		}

	}

}
