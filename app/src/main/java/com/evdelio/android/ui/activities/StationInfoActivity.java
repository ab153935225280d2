/*
 * Shows a station's details in a tabbed pager with an info page, a related-stations page and, when
 * songs exist, a top songs page. onCreate takes the station information out of the session and
 * finishes if there is none, then builds the pages. onResume binds the data into the views each
 * time the screen returns. Picking a related station fetches its information through apiClient,
 * rebuilds the pages and rebinds. The tune button starts the station and opens the player. Song
 * taps either play a YouTube video or toggle the favorite flag.
 */
package com.evdelio.android.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.materialviewpager.MaterialViewPager;
import com.github.florent37.materialviewpager.MaterialViewPagerHelper;
import com.github.florent37.materialviewpager.header.HeaderDesign;
import com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.Artist;
import com.evdelio.android.core.entities.xml.Genre;
import com.evdelio.android.core.entities.xml.Rating;
import com.evdelio.android.core.entities.xml.RawXmlResponse;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.core.entities.xml.StationInformation;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.adapters.GapAboveFirstItemDecoration;
import com.evdelio.android.ui.adapters.StationsRecyclerViewAdapter;
import com.evdelio.android.ui.adapters.TopSongsRecyclerViewAdapter;
import com.evdelio.android.ui.adapters.ViewPagerAdapter;
import com.evdelio.android.ui.fragments.YoutubePlayerFragment;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

import java.util.ArrayList;

/**
 * Acts as the listener for the top songs adapter, so song and favorite taps on that page arrive in
 * onSongClicked and onFavoriteClicked.
 */
public class StationInfoActivity extends BaseActivity implements TopSongsRecyclerViewAdapter.Listener {

    /**
     * The station now on screen; loadStation replaces it, and bindStationInfo, the header drawable
     * and the click handlers all read it.
     */
    protected StationInformation stationInfo;
    /**
     * The StationInformation whose header image load was last started; it stops repeated
     * bindStationInfo calls from starting a second load for the same object.
     */
    private StationInformation pendingStationInfo;

    protected MaterialViewPager materialViewPager;
    protected StationsRecyclerViewAdapter stationsAdapter;
    protected TopSongsRecyclerViewAdapter topSongsAdapter;
    protected TextView descriptionView;
    protected TextView artistsView;
    protected View tuneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If finish() was already requested during super.onCreate, no views are set up.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_stationinfo);

        this.setTitle("");

        applySystemBarInsets(R.id.main_content);

        materialViewPager = findViewById(R.id.materialViewPager);
        final ViewGroup oldContent = findViewById(R.id.header_content);

        setSupportActionBar(materialViewPager.getToolbar());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The genre's information is used before the station's when both have it.
        final Genre currentGenre = session.currentGenre;
        final Station station = session.station;

        if (currentGenre != null && currentGenre.stationInformation != null) {
            stationInfo = currentGenre.stationInformation;
            // The field is cleared once taken, so a later opening of this screen without fresh
            // data finds nothing and closes at once.
            currentGenre.stationInformation = null;
        } else if (station != null && station.stationInformation != null) {
            stationInfo = station.stationInformation;
            station.stationInformation = null;
        }

        if (stationInfo == null) {
            Log.debug("No station info, closing");
            finish();
            return;
        }

        // Runs only after stationInfo is known to be non-null, because the page builders read its
        // songs.
        setupViewPager();
    }

    @Override
    public void onResume() {
        super.onResume();

        // bindStationInfo depends on descriptionView, artistsView, tuneButton and stationsAdapter,
        // which setupViewPager creates in onCreate.
        bindStationInfo(stationInfo);
    }

    /**
     * Builds two pages, or three when stationInfo.songs is non-empty. Calling it again creates new
     * page views and replaces the view fields and adapters.
     */
    private void setupViewPager() {
        ArrayList<ViewPagerAdapter.ViewPagerItem> items = new ArrayList<>();

        items.add(new ViewPagerAdapter.ViewPagerItem(getString(R.string.title_info), createInfoView()));
        items.add(new ViewPagerAdapter.ViewPagerItem(getString(R.string.title_stations), createStationsView()));

        if (stationInfo.songs != null && stationInfo.songs.size() > 0) {
            items.add(new ViewPagerAdapter.ViewPagerItem(getString(R.string.title_top25songs), createTopSongsView()));
        }

        final ViewPagerAdapter adapter = new ViewPagerAdapter(items);

        materialViewPager.getViewPager().setAdapter(adapter);
        // Every page gets the same accent colour, and the drawable is rebuilt on each call. This
        // lets notifyHeaderChanged pick up an image that has arrived since the last call.
        materialViewPager.setMaterialViewPagerListener(new MaterialViewPager.Listener() {
            @Override
            public HeaderDesign getHeaderDesign(int page) {
                return HeaderDesign.fromColorResAndDrawable(R.color.accent, getHeaderDrawable(StationInfoActivity.this));
            }
        });

        // The offscreen limit equals the page count, so all pages are kept alive while swiping and
        // the views held in fields stay attached.
        materialViewPager.getViewPager().setOffscreenPageLimit(materialViewPager.getViewPager().getAdapter().getCount());
        materialViewPager.getPagerTitleStrip().setViewPager(materialViewPager.getViewPager());
        materialViewPager.getPagerTitleStrip().setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
        // The tab strip draws no indicator or underline, and its tabs are transparent over the
        // accent background.
        materialViewPager.getPagerTitleStrip().setIndicatorHeight(0);
        materialViewPager.getPagerTitleStrip().setUnderlineHeight(0);
        materialViewPager.getPagerTitleStrip().setTabBackground(android.R.color.transparent);
    }

    /**
     * Static bridge used by the anonymous pager listener to reach the private
     * createHeaderDrawable.
     */
    static Drawable getHeaderDrawable(StationInfoActivity stationInfoActivity) {
        return stationInfoActivity.createHeaderDrawable();
    }

    private View createInfoView() {
        final View infoView = getLayoutInflater().inflate(R.layout.stationinfo_info, null);
        final CardView card = infoView.findViewById(R.id.contentCard);

        final NestedScrollView scrollView = infoView.findViewById(R.id.scrollView);
        // Registering the scroll view lets the pager header collapse and expand as this page
        // scrolls.
        MaterialViewPagerHelper.registerScrollView(this, scrollView);

        final LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // Converts 16 dp to pixels; the same value is used for all four sides of both text views.
        final int padding = dpToPx(16);
        descriptionView = new TextView(this);
        descriptionView.setPadding(padding, padding, padding, padding);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descriptionView.setLinksClickable(true);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        contentLayout.addView(descriptionView);

        // Inflated against contentLayout so it gets LinearLayout layout params, but not attached
        // here; it is added explicitly below, between the description and the artists.
        tuneButton = getLayoutInflater().inflate(R.layout.section_button, contentLayout, false);

        tuneButton.setOnClickListener(this::onTuneButtonClicked);

        contentLayout.addView(tuneButton);

        artistsView = new TextView(this);
        artistsView.setPadding(padding, padding, padding, padding);
        artistsView.setLinksClickable(true);
        artistsView.setMovementMethod(LinkMovementMethod.getInstance());
        contentLayout.addView(artistsView);

        card.addView(contentLayout);

        return infoView;
    }

    /**
     * Uses the station's bitmap when one is present, otherwise the bundled placeholder header.
     */
    private Drawable createHeaderDrawable() {
        if (stationInfo != null && stationInfo.image != null) {
            Log.debug("stationInfo.Image found");

            return new BitmapDrawable(getResources(), stationInfo.image);
        } else {
            Log.debug("stationInfo not found. Using placeholder");
            return ResourcesCompat.getDrawable(getResources(), R.drawable.header_bg, null);
        }
    }

    private void onTuneButtonClicked(View view) {
        tuneToStation();
    }

    public View createTopSongsView() {
        final View view = getLayoutInflater().inflate(R.layout.stationinfo_recyclerview, null);
        final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new MaterialViewPagerHeaderDecorator());
        // Adds a 20 dp gap in the divider colour above the first row; the stations page uses the
        // same decoration.
        recyclerView.addItemDecoration(new GapAboveFirstItemDecoration(ContextCompat.getColor(this, R.color.dialog_divider), dpToPx(20)));

        // The adapter is given stationInfo.songs directly, and this activity receives its song and
        // favorite callbacks.
        topSongsAdapter = new TopSongsRecyclerViewAdapter(stationInfo.songs, R.layout.item_top_songs, this);
        recyclerView.setAdapter(topSongsAdapter);

        MaterialViewPagerHelper.registerRecyclerView(this, recyclerView);

        return view;
    }

    private View createStationsView() {
        final View stationsView = getLayoutInflater().inflate(R.layout.stationinfo_recyclerview, null);
        final RecyclerView recyclerView = stationsView.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.addItemDecoration(new MaterialViewPagerHeaderDecorator());

        recyclerView.setHasFixedSize(true);

        // Starts empty; bindStationInfo fills it from the current stationInfo.stations.
        stationsAdapter = new StationsRecyclerViewAdapter(new ArrayList<>());
        stationsAdapter.setFlatCards(true);

        recyclerView.addItemDecoration(new GapAboveFirstItemDecoration(ContextCompat.getColor(this, R.color.dialog_divider), dpToPx(20)));

        stationsAdapter.setListener(new StationsRecyclerViewAdapter.Listener() {
            @Override
            public void onItemClicked(View view, int position) {
                try {
                    Log.debug("Station " + position + " selected");

                    // The row position indexes stationInfo.stations, matching the order
                    // bindStationInfo added them to the adapter. Any exception, such as an
                    // out-of-range index, is only logged.
                    final Station station = stationInfo.stations.get(position);

                    loadStation(station);

                } catch (Exception ex) {
                    Log.errorWithThrowable("Error getting station", ex);
                }
            }

            @Override
            public void onItemCheckedChanged(CompoundButton button, boolean isChecked, int position) {
            }
        });

        recyclerView.setAdapter(stationsAdapter);

        MaterialViewPagerHelper.registerRecyclerView(this, recyclerView);

        return stationsView;
    }

    /**
     * The result is dropped if the activity is closing or gone, or if another station has been
     * bound since the load started. The bitmap itself is not used here; the header is redrawn
     * through createHeaderDrawable, which reads stationInfo.image.
     */
    private void onHeaderImageLoaded(StationInformation stationInfo, Bitmap bitmap) {
        if (!isFinishing() && !isDestroyed() && stationInfo == this.stationInfo) {
            materialViewPager.notifyHeaderChanged();
        }
    }

    private void loadHeaderImage(StationInformation stationInfo) {
        // A load starts only when the object has no image and is not the one already requested.
        // Binding a different StationInformation object starts a new load.
        if (stationInfo.image == null && stationInfo != pendingStationInfo) {
            pendingStationInfo = stationInfo;

            stationInfo.loadImage(b -> onHeaderImageLoaded(stationInfo, b));
        }

    }

    /**
     * Copies the station's name, blurb, artists and related stations into the page views. Each
     * call replaces the previous content, so it is safe to repeat from onResume and after
     * loadStation.
     */
    private void bindStationInfo(StationInformation info) {
        Log.debug("Update station info");

        this.stationInfo = info;

        final TextView stationNameLabel = findViewById(R.id.textStationName);
        stationNameLabel.setText(info.name);

        String blurb = StringHelper.normalize(info.blurb);

        StringBuilder artist = new StringBuilder();
        String separator = "";
        // Joins artist names with commas; for example, names A, B and C become "A, B, C", and an
        // empty list gives an empty string.
        for (Artist a : info.artists) {
            artist.append(separator);
            artist.append(a.Name);
            separator = ", ";
        }

        descriptionView.setText(StringHelper.htmlToSpanned(blurb != null ? blurb : ""));
        // The joined names are formatted into the h2_artists string resource, then the HTML is
        // converted to styled text.
        artistsView.setText(StringHelper.htmlToSpanned(getString(R.string.h2_artists, artist)));

        // Clearing before adding replaces the list rather than appending to the previous station's
        // entries.
        stationsAdapter.clearStations();
        stationsAdapter.addStations(info.stations);
        stationsAdapter.notifyDataSetChanged();

        // Redraws the header at once with either the existing image or the placeholder;
        // loadHeaderImage may refresh it again later.
        materialViewPager.notifyHeaderChanged();

        loadHeaderImage(info);

        // Hide 'Tune' button if we're on the same station
        final Station station = session.currentStation;

        // Ids are compared ignoring case; the button is hidden only when the session's current
        // station is this one.
        if (station != null && station.Id.equalsIgnoreCase(info.id)) {
            tuneButton.setVisibility(View.GONE);
        } else {
            tuneButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null station is ignored. Otherwise a loading screen is shown, and each callback hides it
     * again.
     */
    protected void loadStation(final Station station) {
        if (station == null) {
            return;
        }

        showLoadingScreen();

        Log.debug("Loading station information");

        apiClient.getStationInfo(station.Id, null, new ApiClient.ResponseListener<StationInformation>() {
            @Override
            public void onFailure(String message, int responseCode) {
                Log.debug("Error getting station info (" + message + " - " + responseCode + ")");

                hideLoadingScreen();

                showMessageDialog(message);
            }

            @Override
            public void onSuccess(StationInformation stationInfo) {
                final Bundle bundle = new Bundle();
                // The station id is parsed as an integer for the analytics bundle; a non-numeric
                // id throws NumberFormatException here.
                bundle.putInt("stationId", Integer.parseInt(station.Id));
                JangoFirebaseMessagingService.logAnalyticsEvent(StationInfoActivity.this, "stationInformation", bundle);

                hideLoadingScreen();

                // Assigned before setupViewPager, because the page builder decides from
                // stationInfo.songs whether to add a top songs page.
                StationInfoActivity.this.stationInfo = stationInfo;
                // The pages are rebuilt so the top songs tab matches the fetched station.
                setupViewPager();
                // Falls back to the image URL of the station row that was tapped when the fetched
                // information has none.
                if (stationInfo.imageUrl == null) {
                    stationInfo.imageUrl = station.imageUrl;
                }
                showStationInfo(StationInfoActivity.this, stationInfo);
            }
        });
    }

    public void tuneToStation() {
        showLoadingScreen();

        if (stationInfo == null) {
            return;
        }

        Log.debug("Tune user station '" + stationInfo.name + "'");

        // On success the player is opened with startPlayer set. This screen then finishes, so
        // going back does not return to it.
        apiClient.startStation(stationInfo.id, null, null, new ApiClient.ResponseListener<Song>() {
            @Override
            public void onFailure(String message, int responseCode) {
                Log.debug("Error tuning into station (" + message + " - " + responseCode + ")");

                hideLoadingScreen();

                showMessageDialog(message);
            }

            @Override
            public void onSuccess(Song song) {
                final Bundle bundle = new Bundle();
                bundle.putInt("stationId", Integer.parseInt(stationInfo.id));
                bundle.putInt("extend_session", 1);
                JangoFirebaseMessagingService.logAnalyticsEvent(StationInfoActivity.this, "tunedIntoStation", bundle);

                hideLoadingScreen();

                startActivity(new Intent(StationInfoActivity.this, PlayerActivity.class).putExtra("startPlayer", true));
                finish();
            }
        });
    }

    /**
     * Static bridge used from the anonymous API callback to rebind the freshly fetched station.
     */
    static void showStationInfo(StationInfoActivity activity, StationInformation stationInfo) {
        activity.bindStationInfo(stationInfo);
    }

    @Override
    public void onSongClicked(Song song, int position) {
        // A YouTube video plays only when the setting is enabled and the song has a video id; any
        // other tap is handled as a favorite toggle.
        if (session.getSettings().youtubeSupportEnabled && song.youtubeVideoId != null) {
            Log.debug("Start youtube video '" + song.Name + "'");

            final String description = String.format("%s - %s", song.Artist.Name, song.Name);
            YoutubePlayerFragment.showPlayer(this, song);
        } else {
            onFavoriteClicked(song, position);
        }
    }

    /**
     * Rates the song 1 when it is not a favorite, and deletes the favorite when it is. Only a
     * successful response flips isFavorite and redraws the row at position; failures are just
     * logged and leave the flag unchanged.
     */
    @Override
    public void onFavoriteClicked(final Song song, final int position) {
        if (!song.isFavorite) {
            apiClient.rateSong(1, null, song.Id, false, new ApiClient.ResponseListener<Rating>() {
                @Override
                public void onFailure(String message, int responseCode) {
                    Log.debug("Error rating song (" + message + " - " + responseCode + ")");
                }

                @Override
                public void onSuccess(Rating rating) {
                    Log.debug("Song '" + song.Name + "' added to favorites");

                    song.isFavorite = true;

                    topSongsAdapter.notifyItemChanged(position);
                }
            });
        } else {
            apiClient.deleteFavoriteSong(song.Id, new ApiClient.ResponseListener<RawXmlResponse>() {
                @Override
                public void onFailure(String message, int responseCode) {
                    Log.debug("Error deleting song (" + message + " - " + responseCode + ")");
                }

                @Override
                public void onSuccess(RawXmlResponse response) {
                    Log.debug("Song '" + song.Name + "' removed to favorites");

                    song.isFavorite = false;

                    topSongsAdapter.notifyItemChanged(position);
                }
            });
        }
    }
}
