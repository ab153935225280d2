/*
 * Shows the banned songs as a pull-to-refresh list. onCreate inflates the layout, wires the
 * toolbar and refresh listener, then builds the adapter over the session list. A pull reloads from
 * the server and refills the adapter from the session list. A row tap tunes into the song's radio
 * and moves to the player. The row button opens a confirm dialog, and its listener and callback
 * perform the delete and update this screen.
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
import com.evdelio.android.core.entities.xml.BannedSong;
import com.evdelio.android.core.entities.xml.BannedSongs;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.adapters.BannedSongsRecyclerViewAdapter;
import com.evdelio.android.ui.fragments.AlertDialogFragment;
import com.evdelio.android.ui.views.NowPlayingView;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

/**
 * Screen listing the user's banned songs, backed by the session's user.BannedSongs list;
 * rows can be tuned into as radio or deleted after confirmation.
 */
public class BannedSongsActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener,
        BannedSongsRecyclerViewAdapter.Listener {

    private BannedSong selectedSong;
    private SwipeRefreshLayout swipeRefresh;
    protected AppBarLayout appBar;
    protected CollapsingToolbarLayout collapsingToolbar;
    protected RecyclerView songList;
    protected NowPlayingView nowPlaying;
    protected Toolbar toolbar;

    /**
     * Protected, so BannedSongDeleteCallback in the same package can remove a row after a
     * successful delete.
     */
    protected BannedSongsRecyclerViewAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is recreated from saved state and the session is no longer logged in,
        // setup stops here. The layout is then not set, and the views and adapter stay null.
        if (savedInstanceState != null
                && !AppSession.getInstance().isLoggedIn()) {
            return;
        }

        setContentView(R.layout.activity_banned_songs);

        appBar = findViewById(R.id.appbar);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);

        swipeRefresh = findViewById(R.id.swipe_refresh_layout);

        nowPlaying = findViewById(R.id.now_playing);

        // toolbar has to be assigned before setSupportActionBar uses it.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        collapsingToolbar.setTitle(getString(R.string.banned_songs));

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(this);

        setupRecyclerView();
    }

    /**
     * The dialog title carries the song's name. The BannedSongDeleteListener holds this activity
     * and the song, so the positive button can send the delete and its callback can update this
     * screen.
     */
    private void showDeleteConfirm(BannedSong song) {
        AlertDialogFragment confirmDialog = AlertDialogFragment.createWithButtons(
                getString(R.string.delete_string, song.Name),
                getString(R.string.are_you_sure),
                R.drawable.ic_warning,
                getString(R.string.delete),
                getString(R.string.cancel),
                new BannedSongDeleteListener(this, song)
        );

        confirmDialog.show(getSupportFragmentManager(), "deleteBannedSong");
    }

    private void setupRecyclerView() {
        songList = findViewById(R.id.banned_songs);
        songList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts from the shared session list; the two are kept in step by hand on
        // refresh and delete. A list not loaded yet starts empty.
        if (session.user.BannedSongs == null) session.user.BannedSongs = new ArrayList<>();
        // This activity is passed as the click listener, so row taps arrive in onRowClick and
        // button taps in onButtonClick.
        adapter = new BannedSongsRecyclerViewAdapter(session.user.BannedSongs, R.layout.banned_song_item, this);
        songList.setAdapter(adapter);
    }

    /**
     * Only onRefresh calls this. The spinner is stopped on either outcome. On success the response
     * object is not read: the adapter is cleared and refilled from session.user.BannedSongs, so it
     * shows whatever the session holds when the reply arrives.
     */
    protected void loadBannedSongs() {
        Log.debug("Loading banned songs");
        ApiClient.getInstance().loadBannedSongs(new ApiClient.ResponseListener<BannedSongs>() {

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                swipeRefresh.setRefreshing(false);
                Log.debug("Error getting banned songs (" + errorMessage + " - " + errorCode + ")");

                // Example: a message of "timeout" gives "Error loading banned songs(timeout)",
                // while a null message gives only the fixed text.
                errorMessage = "Error loading banned songs" + (errorMessage != null ? "(" + errorMessage + ")" : "");

                // The snackbar appears only while the activity is resumed, so a reply that arrives
                // after the user has left is only logged.
                if (BannedSongsActivity.this.resumed) Snackbar.make(BannedSongsActivity.this.findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(BannedSongs response) {
                swipeRefresh.setRefreshing(false);
                adapter.clear();
                adapter.addItems(session.user.BannedSongs);
                // Rebinds every visible row after the refill.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRefresh() {
        loadBannedSongs();
    }

    /**
     * A row tap goes straight to the song's radio, with no menu in between.
     */
    @Override
    public void onRowClick(BannedSong song, int position) {
        selectedSong = song;
        tuneIntoSongRadio(song);
    }

    /**
     * The row's button leads only to the delete confirmation.
     */
    @Override
    public void onButtonClick(BannedSong song, int position) {
        selectedSong = song;
        showDeleteConfirm(song);
    }

    /**
     * A song without a radioSongId is dropped after a log line, and the user sees no message.
     * Otherwise a loading screen covers the request, and both outcomes hide it before showing an
     * error or leaving.
     */
    private void tuneIntoSongRadio(final BannedSong song) {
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
                JangoFirebaseMessagingService.logAnalyticsEvent(BannedSongsActivity.this, "tunedIntoStation", data);

                hideLoadingScreen();

                /* Go into the player */
                startActivity(new Intent(BannedSongsActivity.this, PlayerActivity.class).putExtra("startPlayer", true));
                // finish removes this screen, so Back from the player does not return to the
                // banned list.
                finish();
            }
        });
    }
}
