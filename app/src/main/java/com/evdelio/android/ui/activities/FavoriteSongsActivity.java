/*
 * Shows the favorite songs as a pull-to-refresh list. onCreate sets up the views and builds the
 * adapter over the session list. A pull reloads from the server and refills the adapter from that
 * list. A row tap or button tap stores the song and opens a bottom sheet. The sheet's chosen
 * action comes back through onItemSelected, which plays the song's video, tunes into its radio, or
 * asks to delete it. Deletion runs through FavoriteSongDeleteListener and
 * FavoriteSongDeleteCallback, which reach back into this activity's adapter and session.
 */
package com.evdelio.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.xml.FavoriteSong;
import com.evdelio.android.core.entities.xml.FavoriteSongs;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.adapters.FavoriteSongsRecyclerViewAdapter;
import com.evdelio.android.ui.fragments.AlertDialogFragment;
import com.evdelio.android.ui.fragments.FavoriteSongsBottomDialogFragment;
import com.evdelio.android.ui.fragments.YoutubePlayerFragment;
import com.evdelio.android.ui.views.NowPlayingView;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

/**
 * Screen listing the user's favorite songs, backed by session.user.FavoriteSongs; every row action
 * goes through a bottom sheet.
 */
public class FavoriteSongsActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener,
        FavoriteSongsRecyclerViewAdapter.Listener,
        FavoriteSongsBottomDialogFragment.ItemClickListener {

    /**
     * Holds the song whose bottom sheet was opened last. Every action chosen in onItemSelected
     * applies to it.
     */
    private FavoriteSong selectedSong;
    private SwipeRefreshLayout swipeRefresh;
    protected AppBarLayout appBar;
    protected CollapsingToolbarLayout collapsingToolbar;
    protected RecyclerView songList;
    protected NowPlayingView nowPlaying;
    protected Toolbar toolbar;

    /**
     * Protected, so FavoriteSongDeleteCallback in the same package can remove a row after a delete
     * succeeds.
     */
    protected FavoriteSongsRecyclerViewAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation from saved state with the session logged out, setup stops here, and the
        // views and adapter stay null.
        if (savedInstanceState != null
                && !AppSession.getInstance().isLoggedIn()) {
            return;
        }

        setContentView(R.layout.activity_favorite_songs);

        appBar = findViewById(R.id.appbar);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);

        swipeRefresh = findViewById(R.id.swipe_refresh_layout);

        nowPlaying = findViewById(R.id.now_playing);

        // toolbar has to be assigned before setSupportActionBar uses it.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        collapsingToolbar.setTitle(getString(R.string.favorite_songs));

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(this);

        setupRecyclerView();
    }

    /**
     * The listener holds this activity and the song. A confirmed delete can then update this
     * screen's adapter and the session list once the server replies.
     */
    private void showDeleteConfirm(FavoriteSong song) {
        AlertDialogFragment confirmDialog = AlertDialogFragment.createWithButtons(
                getString(R.string.delete_string, song.Name),
                getString(R.string.are_you_sure),
                R.drawable.ic_warning,
                getString(R.string.delete),
                getString(R.string.cancel),
                new FavoriteSongDeleteListener(this, song)
        );

        confirmDialog.show(getSupportFragmentManager(), "deleteFavoriteSong");
    }

    private void setupRecyclerView() {
        songList = findViewById(R.id.favorite_songs);
        songList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts from the shared session list; the two are kept in step by hand on
        // refresh and delete. A list not loaded yet starts empty.
        if (session.user.FavoriteSongs == null) session.user.FavoriteSongs = new ArrayList<>();
        // This activity is the click listener, so taps come back to onRowClick and onButtonClick.
        adapter = new FavoriteSongsRecyclerViewAdapter(session.user.FavoriteSongs, R.layout.favorite_song_item, this);
        songList.setAdapter(adapter);
    }

    /**
     * Only onRefresh calls this. The spinner stops on either outcome. On success the response is
     * not read: the adapter is cleared and refilled from session.user.FavoriteSongs as it stands
     * when the reply arrives.
     */
    protected void loadFavoriteSongs() {
        Log.debug("Loading favorite songs");
        ApiClient.getInstance().loadFavoriteSongs(new ApiClient.ResponseListener<FavoriteSongs>() {

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                swipeRefresh.setRefreshing(false);
                Log.debug("Error getting favorite songs (" + errorMessage + " - " + errorCode + ")");

                // Example: "timeout" becomes "Error loading favorite songs(timeout)", and a null
                // message leaves only the fixed text.
                errorMessage = "Error loading favorite songs" + (errorMessage != null ? "(" + errorMessage + ")" : "");

                // Shown only while resumed, so a reply after the user has left is only logged.
                if (FavoriteSongsActivity.this.resumed) Snackbar.make(FavoriteSongsActivity.this.findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(FavoriteSongs response) {
                swipeRefresh.setRefreshing(false);
                adapter.clear();
                adapter.addItems(session.user.FavoriteSongs);
                // Rebinds every visible row after the refill.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRefresh() {
        loadFavoriteSongs();
    }

    @Override
    public void onButtonClick(FavoriteSong song, int position) {
        // selectedSong is stored because onItemSelected receives only the action name, not the
        // song.
        selectedSong = song;
        // A new sheet is built for each tap, holding the tapped song.
        FavoriteSongsBottomDialogFragment bottomDialog = new FavoriteSongsBottomDialogFragment(song);
        bottomDialog.show(getSupportFragmentManager(), "favoriteSongsBottomDialog");
    }

    /**
     * A row tap behaves exactly like the row's button: it stores the song and opens the same
     * bottom sheet.
     */
    @Override
    public void onRowClick(FavoriteSong song, int position) {
        selectedSong = song;
        FavoriteSongsBottomDialogFragment bottomDialog = new FavoriteSongsBottomDialogFragment(song);
        bottomDialog.show(getSupportFragmentManager(), "favoriteSongsBottomDialog");
    }

    @Override
    public void onItemSelected(String action) {
        // Actions are matched by exact name: "youtube", "tune" and "delete". Any other name does
        // nothing.
        if (action.equals("youtube")) {
            startYoutubeVideo(selectedSong);
        } else if (action.equals("tune")) {
            tuneIntoSongRadio(selectedSong);
        } else if (action.equals("delete")) {
            showDeleteConfirm(selectedSong);
        }
    }

    /**
     * Logs the song, then either shows an error dialog or hands the song to YoutubePlayerFragment.
     */
    private void startYoutubeVideo(final FavoriteSong song) {
        Log.debug("Start youtube video '" + song.Name + "'");

        // A song without a video id shows an error instead of opening the player fragment.
        if (song.youtubeVideoId == null) {
            showMessageDialog("This video is not available");
            return;
        }

        String.format("%s - %s", song.artistName, song.Name);
        // The player fragment is added over the whole content view and put on the back stack, so
        // Back closes it.
        YoutubePlayerFragment.showPlayer(this, song);
    }

    /**
     * A song without a radioSongId is dropped after a log line, and the user sees no message.
     * Otherwise a loading screen covers the request, and both outcomes hide it before showing an
     * error or leaving.
     */
    private void tuneIntoSongRadio(final FavoriteSong song) {
        Log.debug("Tune into song radio '" + song.Name + "'");

        if (song.radioSongId == null) {
            Log.debug("radioSongId not found");
            return;
        }

        showLoadingScreen();

        /* Tune into the song's radio station */
        apiClient.requestStationSong(null, null, null, song.radioSongId, new ApiClient.ResponseListener<Song>() {
            @Override
            public void onFailure(String message, int errorCode) {
                Log.debug("Error tuning into station (" + message + " - " + errorCode + ")");
                hideLoadingScreen();
                showMessageDialog(message);
            }

            @Override
            public void onSuccess(Song response) {
                Bundle data = new Bundle();
                // radioSongId must be a decimal integer string for parseInt. For example, "42" is
                // logged as stationId 42.
                data.putInt("stationId", Integer.parseInt(song.radioSongId));
                data.putInt("extend_session", 1);
                JangoFirebaseMessagingService.logAnalyticsEvent(FavoriteSongsActivity.this, "tunedIntoStation", data);

                hideLoadingScreen();

                /* Go into the player */
                startActivity(new Intent(FavoriteSongsActivity.this, PlayerActivity.class).putExtra("startPlayer", true));
                // finish removes this screen, so Back from the player does not return to the
                // favorites list.
                finish();
            }
        });
    }

}
