package com.evdelio.android.ui.activities;

import a9.SongListAdapter;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import b9.ConfirmDialog;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.BannedSongsResponse;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.StationResponse;
import com.evdelio.android.service.JangoApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.views.NowPlayingView;

import d9.Logger;

import u8.SessionManager;

/**
 * Screen listing the user's banned songs, backed by the session's state.user.BannedSongs list;
 * rows can be tuned into as radio or deleted after confirmation.
 */
public class BannedSongsActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener,
        SongListAdapter.SongActionListener {

    private Song selectedSong;
    private SwipeRefreshLayout swipeRefresh;
    protected AppBarLayout appBar;
    protected CollapsingToolbarLayout collapsingToolbar;
    protected RecyclerView songList;
    protected NowPlayingView nowPlaying;

    protected SongListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance with an uninitialized session builds no views, so every field below
        // stays null for this instance.
        if (savedInstanceState != null
                && !SessionManager.getInstance().isInitialized()) {
            return;
        }

        setContentView(R.layout.activity_banned_songs);

        appBar = (AppBarLayout) findViewById(R.id.appbar);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        nowPlaying = (NowPlayingView) findViewById(R.id.now_playing);

        // toolbar is inherited from BaseActivity and has to be assigned before setSupportActionBar
        // uses it.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        collapsingToolbar.setTitle(getString(R.string.banned_songs));

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(this);

        setupRecyclerView();

        // Runs last, after all layout views are bound.
        setupCommonViews();
    }

    /**
     * The listener holds this song, so the delete acts on the row that opened the dialog even if
     * selectedSong changes later.
     */
    private void showDeleteConfirm(Song song) {
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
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
        songList = (RecyclerView) findViewById(R.id.banned_songs);
        songList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts from the shared session list; the two are kept in step by hand on
        // refresh and delete.
        adapter = new SongListAdapter(state.user.BannedSongs, R.layout.item_banned_song, this);
        songList.setAdapter(adapter);
    }

    /**
     * Pull-to-refresh handler; both outcomes stop the spinner, otherwise it keeps spinning.
     */
    protected void loadBannedSongs() {
        Logger.log("Loading banned songs");
        JangoApiClient.getInstance().getBannedSongs(new JangoApiClient.ApiCallback<BannedSongsResponse>() {

            @Override
            public void onError(String errorMessage, int errorCode) {
                swipeRefresh.setRefreshing(false);
                Logger.log("Error getting banned songs (" + errorMessage + " - " + errorCode + ")");

                // A null message from the API leaves only the generic text.
                errorMessage = "Error loading banned songs" + (errorMessage != null ? "(" + errorMessage + ")" : "");

                // The snackbar is shown only while the activity is in the foreground.
                if (BannedSongsActivity.this.inForeground) Snackbar.make(BannedSongsActivity.this.rootView, errorMessage, Snackbar.LENGTH_LONG).V();
            }

            @Override
            public void onSuccess(BannedSongsResponse response) {
                swipeRefresh.setRefreshing(false);
                adapter.clearItems();
                adapter.addItems(state.user.BannedSongs);
                adapter.l();
            }
        });
    }

    @Override
    public void onRefresh() {
        loadBannedSongs();
    }

    @Override
    public void onTuneClicked(Song song, int position) {
        selectedSong = song;
        tuneIntoSongRadio(song);
    }

    @Override
    public void onDeleteClicked(Song song, int position) {
        selectedSong = song;
        showDeleteConfirm(song);
    }

    private void tuneIntoSongRadio(final Song song) {
        Logger.log("Tune into song radio '" + song.Name + "'");

        // Songs with no radio id cannot be tuned into; this returns quietly, with no message to
        // the user.
        if (song.radioSongId == null) {
            Logger.log("radioSongId not found");
            return;
        }

        showProgress();

        /* Tune into the song's radio station */
        apiClient.tuneIntoStation(null, null, null, song.radioSongId, new JangoApiClient.ApiCallback<StationResponse>() {
            @Override
            public void onError(String message, int errorCode) {
                Logger.log("Error tuning into station (" + message + " - " + errorCode + ")");
                hideProgress();
                showError(message);
            }

            @Override
            public void onSuccess(StationResponse response) {
                Bundle data = new Bundle();
                // radioSongId must be a decimal integer string, or parseInt throws here after the
                // tune has already succeeded.
                data.putInt("stationId", Integer.parseInt(song.radioSongId));
                data.putInt("extend_session", 1);
                JangoFirebaseMessagingService.logEvent(BannedSongsActivity.this, "tunedIntoStation", data);

                hideProgress();

                /* Go into the player */
                startActivity(new Intent(BannedSongsActivity.this, PlayerActivity.class));
                // Finishing removes this screen from the back stack, so Back from the player does
                // not return here.
                finish();
            }
        });
    }
}
