/*
 * Shows the user's favorite and banned songs in two RecyclerViews, switched by a two-tab TabLayout
 * where tab 1 is banned songs and any other index is favorites. onCreate builds the views and
 * seeds both adapters from the song lists on session.user. It then selects the requested tab,
 * which shows the matching list and starts an ApiClient load if that list was never marked loaded;
 * a swipe reloads the visible list. Favorite rows open a bottom sheet whose choice acts on
 * selectedSong, and banned rows tune into a song radio. Deletes pass through a confirm dialog and
 * the API, and only a success removes the song from both the adapter and the session list.
 */
package com.evdelio.android.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.BannedSong;
import com.evdelio.android.core.entities.xml.BannedSongs;
import com.evdelio.android.core.entities.xml.FavoriteSong;
import com.evdelio.android.core.entities.xml.FavoriteSongs;
import com.evdelio.android.core.entities.xml.RawXmlResponse;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.adapters.BannedSongsRecyclerViewAdapter;
import com.evdelio.android.ui.adapters.FavoriteSongsRecyclerViewAdapter;
import com.evdelio.android.ui.fragments.AlertDialogFragment;
import com.evdelio.android.ui.fragments.FavoriteSongsBottomDialogFragment;
import com.evdelio.android.ui.fragments.YoutubePlayerFragment;
import com.evdelio.android.ui.views.NowPlayingView;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

/**
 * Activity showing favorites and banned songs
 */
public class MySongsActivity extends NavigationDrawerActivity implements SwipeRefreshLayout.OnRefreshListener, 
	FavoriteSongsRecyclerViewAdapter.Listener, BannedSongsRecyclerViewAdapter.Listener, FavoriteSongsBottomDialogFragment.ItemClickListener {
	protected AppBarLayout appBarLayout;
	protected TabLayout tabLayout;
	private SwipeRefreshLayout swipeRefreshLayout;
	protected NowPlayingView nowPlayingView;
	protected RecyclerView favoriteSongsView;
	protected FavoriteSongsRecyclerViewAdapter favoriteSongsAdapter;
	private TextView emptyText;
	protected RecyclerView bannedSongsView;
	protected BannedSongsRecyclerViewAdapter bannedSongsAdapter;
	/**
	 * Set by both favorite click handlers and read when the bottom sheet reports a choice; it is
	 * never cleared, so it keeps the last tapped song.
	 */
	private FavoriteSong selectedSong; // current selected song

	/**
	 * Open alert dialog to delete banned Song
	 */
	private void confirmDeleteBannedSong(final BannedSong bannedSong) {
		AlertDialogFragment alertDialog = AlertDialogFragment.createWithButtons(
			getString(R.string.alert_message_confirm_delete, bannedSong.Name),
			getString(R.string.alert_message_cancel_delete),
			R.drawable.ic_action_navigation_check,
			getString(R.string.alert_button_yes),
				getString(R.string.alert_button_close),
			new AlertDialogFragment.AlertDialogAdapter() {

				@Override
				public void onPositiveButtonClick(AlertDialogFragment dialog) {
					Log.debug("Delete selected song");

					// Nothing changes locally until the server answers; on failure the error type
					// string becomes the dialog message and the row stays.
					apiClient.deleteBannedSong(bannedSong.Id, new ApiClient.ResponseListener<RawXmlResponse>() {
						@Override
						public void onFailure(String errorType, int statusCode) {
							Log.debug("Error deleting song ("+errorType+" - "+statusCode+")");
							showMessageDialog(errorType);
						}

						@Override
						public void onSuccess(RawXmlResponse response) {
							bannedSongsAdapter.removeItem(bannedSong);
							// The adapter and the shared BannedSongs list are separate
							// collections, so a deleted song must be removed from both or it
							// returns on the next setItems.
							session.user.BannedSongs.remove(bannedSong);
							// updateEmptyView looks at the adapter of whichever tab is selected
							// now, not necessarily the list that just shrank.
							updateEmptyView();
						}
					});
				}

				@Override
				public void onNegativeButtonClick(AlertDialogFragment dialog) {
					Log.debug("Delete song canceled");
				}
			}
		);
		alertDialog.show(getSupportFragmentManager(), "deleteBannedSong");
	}

	/**
	 * Open alert dialog to delete favorite Song
	 */
	private void confirmDeleteFavoriteSong(final FavoriteSong favoriteSong) {
		AlertDialogFragment alertDialog = AlertDialogFragment.createWithButtons(
			getString(R.string.alert_message_confirm_delete, favoriteSong.Name),
			getString(R.string.alert_message_cancel_delete),
			R.drawable.ic_action_navigation_check,
			getString(R.string.alert_button_yes),
				getString(R.string.alert_button_close),
			new AlertDialogFragment.AlertDialogAdapter() {

				@Override
				public void onPositiveButtonClick(AlertDialogFragment dialog) {
					Log.debug("Delete selected song");

					// Deletes by the song's Id, and as with banned songs the local lists change
					// only inside onSuccess.
					apiClient.deleteFavoriteSong(favoriteSong.Id, new ApiClient.ResponseListener<RawXmlResponse>() {
						@Override
						public void onFailure(String errorType, int statusCode) {
							Log.debug("Error deleting song (" + errorType + " - " + statusCode + ")");
							showMessageDialog(errorType);
						}

						@Override
						public void onSuccess(RawXmlResponse response) {
							favoriteSongsAdapter.removeItem(favoriteSong);
							session.user.FavoriteSongs.remove(favoriteSong);
							updateEmptyView();
						}
					});
				}

				@Override
				public void onNegativeButtonClick(AlertDialogFragment dialog) {
					Log.debug("Delete song canceled");
				}
			}
		);
		alertDialog.show(getSupportFragmentManager(), "deleteFavoriteSong");
	}

	/**
	 * Setup favorite songs and banned songs recycler views
	 */
	private void setupRecyclerViews() {
		favoriteSongsView = findViewById(R.id.favorite_songs);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		favoriteSongsView.setLayoutManager(linearLayoutManager);
		// The adapters are seeded from the shared song lists, so rows already loaded appear at
		// once before any refresh finishes; a list not loaded yet starts empty.
		if (session.user.FavoriteSongs == null) session.user.FavoriteSongs = new ArrayList<>();
		favoriteSongsAdapter = new FavoriteSongsRecyclerViewAdapter(session.user.FavoriteSongs, R.layout.favorite_song_item, this);
		favoriteSongsView.setAdapter(favoriteSongsAdapter);

		bannedSongsView = findViewById(R.id.banned_songs);
		linearLayoutManager = new LinearLayoutManager(this);
		bannedSongsView.setLayoutManager(linearLayoutManager);
		// A null list is replaced on session.user itself, not only for the adapter, so the remove
		// calls in the delete handlers never run on null.
		if (session.user.BannedSongs == null) session.user.BannedSongs = new ArrayList<>();
		bannedSongsAdapter = new BannedSongsRecyclerViewAdapter(session.user.BannedSongs, R.layout.banned_song_item, this);
		bannedSongsView.setAdapter(bannedSongsAdapter);
	}

	/**
	 * Create an intent for this activity
	 */
	public static Intent createIntent(Context context, int tabIndex) {
		// onCreate and onNewIntent read this extra; 1 opens banned songs and any other value opens
		// favorites.
		Intent intent = new Intent(context, MySongsActivity.class);
		return intent.putExtra("tab", tabIndex);
	}
	
	/**
	 * Check if banned tab is selected
	 */
	private boolean isBannedTabSelected() {
		// Returns false while tabLayout is still null, so callers then treat favorites as the
		// current list.
		return (tabLayout != null && tabLayout.getSelectedTabPosition() == 1);
	}
	
	/**
	 * Select a tab
	 * Initialize if necessary
	 */
	private void selectTab(int index) {
		// Any index other than 1 becomes 0. Selecting a tab that is not yet selected fires
		// onTabSelected, which shows the list. An already selected tab fires no selection callback
		// (only the empty onTabReselected), so the else branch shows the list directly. The else
		// branch also covers a null tab, showing whatever tab is selected.
		TabLayout.Tab tab = tabLayout.getTabAt(index == 1 ? 1 : 0);
		if (tab != null && !tab.isSelected())
			tab.select();
		else {
			
			// show list for tab
			showListForTab(tabLayout.getSelectedTabPosition());
		}
	}
	
	/**
	 * Show list for tab
	 */
	private void showListForTab(int tabIndex) {
		// Example: tabIndex 1 hides favorites, shows banned songs, and sets the banned empty text.
		// Any other value does the reverse.
		boolean showBannedSongs = (tabIndex == 1);
		favoriteSongsView.setVisibility(showBannedSongs ? View.GONE : View.VISIBLE);
		bannedSongsView.setVisibility(showBannedSongs ? View.VISIBLE : View.GONE);
		emptyText.setText(showBannedSongs ? R.string.no_banned_songs : R.string.no_favorite_songs);
		updateEmptyView();
		
		// load if not already loaded
		if (!ApiClient.getInstance().isLoaded(showBannedSongs ? "banned_songs" : "favorite_songs")) {
			// A direct call to onRefresh gets no spinner from a swipe gesture, so it is started
			// here; both load callbacks turn it off again.
			swipeRefreshLayout.setRefreshing(true);
			onRefresh();
		}
	}
	
	/**
	 * Play youtube video for favorite song
	 */
	private void playYoutubeVideo(FavoriteSong favoriteSong) {
		Log.debug("Start youtube video '"+favoriteSong.Name+"'");
		
		// Needs both the youtube setting and a video id on the song; if either is missing a fixed
		// message is shown.
		if (session.getSettings().youtubeSupportEnabled && favoriteSong.youtubeVideoId != null) {
			YoutubePlayerFragment.showPlayer(this, favoriteSong);
		}
		else
			showMessageDialog("This video is not available");
	}
	
	/**
	 * Tune into radio from song
	 */
	private void tuneIntoSongRadio(final String radioSongId, String songLabel) {
		Log.debug("Tune into song radio '"+songLabel+"'");
		
		// A song without a radio id is ignored apart from the log line, and no loading screen
		// appears.
		if (radioSongId == null) {
			Log.debug("radioSongId not found");
			return;
		}
		
		showLoadingScreen();
		
		apiClient.requestStationSong(null, null, null, radioSongId, new ApiClient.ResponseListener<Song>() {
			@Override
			public void onFailure(String errorType, int statusCode) {
				Log.debug("Error tuning into station ("+errorType+" - "+statusCode+")");
				hideLoadingScreen();
				showMessageDialog(errorType);
			}

			@Override
			public void onSuccess(Song song) {
				Bundle bundle = new Bundle();
				// radioSongId must be a decimal integer string here, because it is parsed for the
				// analytics bundle.
				bundle.putInt("stationId", Integer.parseInt(radioSongId));
				bundle.putInt("extend_session", 1);
				JangoFirebaseMessagingService.logAnalyticsEvent(MySongsActivity.this, "tunedIntoStation", bundle);

				hideLoadingScreen();
				// Finishing after starting PlayerActivity removes this screen, so going back from
				// the player does not return here.
				Intent intent = new Intent(MySongsActivity.this, PlayerActivity.class).putExtra("startPlayer", true);
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * Check empty views and update text
	 */
	private void updateEmptyView() {
		// Chooses the list by the selected tab, so it is correct only after the tab state matches
		// what is shown.
		RecyclerView.Adapter adapter = isBannedTabSelected() ? bannedSongsAdapter : favoriteSongsAdapter;
		emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onRefresh() {
		// Reloads only the list of the visible tab; the other list keeps its rows and loaded flag.
		if (isBannedTabSelected())
			loadBannedSongs();
		else
			loadFavoriteSongs();
	}
	
	@Override
	public void onButtonClick(BannedSong bannedSong, int position) {
		confirmDeleteBannedSong(bannedSong);
	}

	/**
	 * Load banned songs
	 */
	protected void loadBannedSongs() {
		Log.debug("Loading banned songs");

		// onSuccess does not read the response object; it rebuilds the adapter from
		// session.user.BannedSongs.
		ApiClient.getInstance().loadBannedSongs(new ApiClient.ResponseListener<BannedSongs>() {
			@Override
			public void onFailure(String errorType, int statusCode) {
				swipeRefreshLayout.setRefreshing(false);

				Log.debug("Error getting banned songs (" + errorType + " - " + statusCode + ")");

				// show error snackbar if the activity is resumed
				String errorMessage = "Error loading banned songs" + (errorType != null ? "("+errorType+")" : "");
				// When the activity is not resumed the failure is only logged, because no snackbar
				// is shown.
				if (resumed)
					Snackbar.make(coordinatorLayout, errorMessage, Snackbar.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(BannedSongs response) {
				// Once marked, showListForTab stops loading this list on its own, and only a swipe
				// reloads it.
				ApiClient.getInstance().markLoaded("banned_songs");
				swipeRefreshLayout.setRefreshing(false);

				// Clearing before setItems keeps rows from being added twice, and
				// notifyDataSetChanged makes the RecyclerView redraw every row.
				bannedSongsAdapter.clear();
				bannedSongsAdapter.setItems(session.user.BannedSongs);
				bannedSongsAdapter.notifyDataSetChanged();

				updateEmptyView();
			}
		});
	}

	/**
	 * Load favorite songs
	 */
	protected void loadFavoriteSongs() {
		Log.debug("Loading favorite songs");

		ApiClient.getInstance().loadFavoriteSongs(new ApiClient.ResponseListener<FavoriteSongs>() {
			@Override
			public void onFailure(String errorType, int statusCode) {
				swipeRefreshLayout.setRefreshing(false);

				Log.debug("Error getting favorite songs ("+errorType+" - "+statusCode+")");

				// show error snackbar if the activity is resumed
				String errorMessage = "Error loading favorite songs" + (errorType != null ? "(" + errorType + ")" : "");
				if (resumed)
					Snackbar.make(coordinatorLayout, errorMessage, Snackbar.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(FavoriteSongs response) {
				// Same steps as the banned load: mark the list loaded, stop the spinner, rebuild
				// the rows from session.user.FavoriteSongs, and update the empty text.
				ApiClient.getInstance().markLoaded("favorite_songs");
				swipeRefreshLayout.setRefreshing(false);

				favoriteSongsAdapter.clear();
				favoriteSongsAdapter.setItems(session.user.FavoriteSongs);
				favoriteSongsAdapter.notifyDataSetChanged();

				updateEmptyView();
			}
		});
	}
	
	@Override
	public void onRowClick(FavoriteSong favoriteSong, int position) {
		// Remembered so that the bottom sheet's later onItemSelected callback knows which song to
		// act on.
		selectedSong = favoriteSong;
		FavoriteSongsBottomDialogFragment bottomDialogFragment = new FavoriteSongsBottomDialogFragment(selectedSong);
		bottomDialogFragment.show(getSupportFragmentManager(), "favoriteSongsBottomDialog");
	}
	@Override
	public void onItemSelected(String item) {
		// Item strings other than youtube, tune and delete are ignored, and so is any choice made
		// while no song is selected.
		if(selectedSong != null) {
			if(item.equals("youtube")) {
				playYoutubeVideo(selectedSong);
				return;
			}
			if(item.equals("tune")) {
				tuneIntoSongRadio(selectedSong.radioSongId, selectedSong.Name);
				return;
			}
			if(item.equals("delete")) {
				confirmDeleteFavoriteSong(selectedSong);
			}
		}
	}
	@Override
	public void onButtonClick(FavoriteSong favoriteSong, int position) {
		// The row's button opens the same bottom sheet as a tap on the row, with the same
		// selectedSong handling.
		selectedSong = favoriteSong;
		FavoriteSongsBottomDialogFragment favoriteSongsBottomDialogFragment = new FavoriteSongsBottomDialogFragment(favoriteSong);
		favoriteSongsBottomDialogFragment.show(getSupportFragmentManager(), "favoriteSongsBottomDialog");
	}

	@Override
	public void onRowClick(BannedSong bannedSong, int position) {
		// Tapping a banned row tunes into its song radio at once, without a menu; only the row's
		// button asks to delete.
		tuneIntoSongRadio(bannedSong.radioSongId, bannedSong.Name);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isFinishing())
			return;
		
		// Saved state takes priority over the launch extra, so a recreated activity keeps the tab
		// the user was on instead of the one it was started with.
		int tabIndex = savedInstanceState != null ? savedInstanceState.getInt("tab", 0) : getIntent().getIntExtra("tab", 0);
		setContentView(R.layout.activity_my_songs);
		appBarLayout = findViewById(R.id.app_bar_layout);
		swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
		nowPlayingView = findViewById(R.id.player_view);
		emptyText = findViewById(R.id.empty_text);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.my_songs_page_title));
		swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
		swipeRefreshLayout.setOnRefreshListener(this);
		// Both adapters must exist before a tab is selected, because showListForTab and
		// updateEmptyView use both lists.
		setupRecyclerViews();
		
		// setup tabs
		tabLayout = findViewById(R.id.tab_layout);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				showListForTab(tab.getPosition());
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		// select tab after list views are initialized
		selectTab(tabIndex);
		
		// Runs last. It also assigns the inherited coordinatorLayout that the load error snackbars
		// need.
		setupNavigationDrawer();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// An intent without a tab extra leaves the current tab as it is.
		if (intent.hasExtra("tab"))
			selectTab(intent.getIntExtra("tab", 0));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saved under the same "tab" key that onCreate reads back.
		if (tabLayout != null)
			outState.putInt("tab", tabLayout.getSelectedTabPosition());
	}
}
