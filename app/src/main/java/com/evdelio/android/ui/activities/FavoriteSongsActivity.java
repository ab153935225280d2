package com.evdelio.android.ui.activities;

import a9.FavoriteSongsAdapter;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import b9.ConfirmDialog;
import b9.SongInfoFragment;
import b9.FavoriteSongBottomDialog;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.FavoriteSong;
import com.evdelio.android.core.entities.xml.FavoriteSongsResponse;
import com.evdelio.android.core.entities.xml.StationResponse;
import com.evdelio.android.service.JangoApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.views.NowPlayingView;

import d9.Logger;

import u8.SessionManager;

/**
 * Screen listing the user's favorite songs, backed by state.user.FavoriteSongs; every row action
 * goes through a bottom sheet.
 */
public class FavoriteSongsActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener,
        FavoriteSongsAdapter.FavoriteSongActionListener,
        FavoriteSongBottomDialog.FavoriteSongBottomDialogListener {

    private FavoriteSong selectedSong;
    private SwipeRefreshLayout swipeRefresh;
    protected AppBarLayout appBar;
    protected CollapsingToolbarLayout collapsingToolbar;
    protected RecyclerView songList;
    protected NowPlayingView nowPlaying;

    protected FavoriteSongsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance with an uninitialized session builds no views, so every field below
        // stays null for this instance.
        if (savedInstanceState != null
                && !SessionManager.getInstance().isInitialized()) {
            return;
        }

        setContentView(R.layout.activity_favorite_songs);

        appBar = (AppBarLayout) findViewById(R.id.appbar);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        nowPlaying = (NowPlayingView) findViewById(R.id.now_playing);

        // toolbar is inherited from BaseActivity and has to be assigned before setSupportActionBar
        // uses it.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        collapsingToolbar.setTitle(getString(R.string.favorite_songs));

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(this);

        setupRecyclerView();

        setupCommonViews();
    }

    /**
     * The listener holds this song, so the delete acts on this song even if selectedSong changes
     * later.
     */
    private void showDeleteConfirm(FavoriteSong song) {
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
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
        songList = (RecyclerView) findViewById(R.id.favorite_songs);
        songList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts from the shared session list; the two are kept in step by hand on
        // refresh and delete.
        adapter = new FavoriteSongsAdapter(state.user.FavoriteSongs, R.layout.item_favorite_song, this);
        songList.setAdapter(adapter);
    }

    /**
     * Pull-to-refresh handler; both outcomes stop the spinner, otherwise it keeps spinning.
     */
    protected void loadFavoriteSongs() {
        Logger.log("Loading favorite songs");
        JangoApiClient.getInstance().getFavoriteSongs(new JangoApiClient.ApiCallback<FavoriteSongsResponse>() {

            @Override
            public void onError(String errorMessage, int errorCode) {
                swipeRefresh.setRefreshing(false);
                Logger.log("Error getting favorite songs (" + errorMessage + " - " + errorCode + ")");

                // A null message from the API leaves only the generic text.
                errorMessage = "Error loading favorite songs" + (errorMessage != null ? "(" + errorMessage + ")" : "");

                if (FavoriteSongsActivity.this.inForeground) Snackbar.make(FavoriteSongsActivity.this.rootView, errorMessage, Snackbar.LENGTH_LONG).V();
            }

            @Override
            public void onSuccess(FavoriteSongsResponse response) {
                swipeRefresh.setRefreshing(false);
                adapter.clearItems();
                adapter.addItems(state.user.FavoriteSongs);
                adapter.l();
            }
        });
    }

    @Override
    public void onRefresh() {
        loadFavoriteSongs();
    }

    @Override
    public void onSongOptionsClicked(FavoriteSong song, int position) {
        // selectedSong is stored because onActionSelected receives only the action name, not the
        // song.
        selectedSong = song;
        FavoriteSongBottomDialog bottomDialog = new FavoriteSongBottomDialog(song);
        bottomDialog.show(getSupportFragmentManager(), "favoriteSongsBottomDialog");
    }

    @Override
    public void onSongClicked(FavoriteSong song, int position) {
        selectedSong = song;
        FavoriteSongBottomDialog bottomDialog = new FavoriteSongBottomDialog(song);
        bottomDialog.show(getSupportFragmentManager(), "favoriteSongsBottomDialog");
    }

    @Override
    public void onActionSelected(String action) {
        if (action.equals("youtube")) {
            startYoutubeVideo(selectedSong);
        } else if (action.equals("tune")) {
            tuneIntoSongRadio(selectedSong);
        } else if (action.equals("delete")) {
            showDeleteConfirm(selectedSong);
        }
    }

    private void startYoutubeVideo(final FavoriteSong song) {
        Logger.log("Start youtube video '" + song.Name + "'");

        // A song without a video id shows an error instead of opening the info fragment.
        if (song.youtubeVideoId == null) {
            showError("This video is not available");
            return;
        }

        String.format("%s - %s", song.artistName, song.Name);
        SongInfoFragment songInfoFragment = new SongInfoFragment(song);
        FragmentTransaction transaction = getSupportFragmentManager().p();
        transaction.w(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The fragment is added over the whole content view and put on the back stack, so Back
        // closes it.
        transaction.b(android.R.id.content, songInfoFragment).g(null).i();
    }

    private void tuneIntoSongRadio(final FavoriteSong song) {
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
                JangoFirebaseMessagingService.logEvent(FavoriteSongsActivity.this, "tunedIntoStation", data);

                hideProgress();

                /* Go into the player */
                startActivity(new Intent(FavoriteSongsActivity.this, PlayerActivity.class));
                // Finishing removes this screen from the back stack, so Back from the player does
                // not return here.
                finish();
            }
        });
    }

}
