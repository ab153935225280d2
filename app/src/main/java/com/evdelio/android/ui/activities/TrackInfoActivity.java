/*
 * Shows details about the artist of the session's current song as swipeable tabs under a
 * collapsing header, with a tab only for data the artist actually has. onCreate checks that a
 * current song and artist exist, sets the layout and the pager's toolbar, then calls
 * setupViewPager. setupViewPager builds one page per available field through the create*View
 * helpers and installs them all in a ViewPagerAdapter. Each page registers its scrolling view with
 * MaterialViewPagerHelper so the header follows its scroll. Taps lead to ApiClient calls (report
 * the song, open a similar station, toggle a top song's favorite state), and each callback updates
 * the UI.
 */
package com.evdelio.android.ui.activities;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.materialviewpager.MaterialViewPager;
import com.github.florent37.materialviewpager.MaterialViewPagerHelper;
import com.github.florent37.materialviewpager.header.HeaderDesign;
import com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.Preferences;
import com.evdelio.android.core.entities.xml.Artist;
import com.evdelio.android.core.entities.xml.ExplicitFilter;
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
import com.evdelio.android.ui.fragments.AlertDialogFragment;
import com.evdelio.android.ui.fragments.YoutubePlayerFragment;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

import java.util.ArrayList;

/**
 * Acts as the listener for the top songs list, so song and favorite taps from that adapter come
 * back to onSongClicked and onFavoriteClicked.
 */
public class TrackInfoActivity extends BaseActivity implements TopSongsRecyclerViewAdapter.Listener {

    /**
     * Holds the toolbar, header, pager and tab strip. It is found in onCreate before
     * setupViewPager, which depends on it.
     */
    protected MaterialViewPager materialViewPager;

    /**
     * Set only when the top songs tab is built. The favorite callbacks use it to redraw a row, and
     * they are reached only through this adapter's listener.
     */
    private TopSongsRecyclerViewAdapter topSongsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops here if the base class already began finishing during super.onCreate, so no layout
        // is set up for a closing activity.
        if (isFinishing()) {
            return;
        }

        // Every tab and the header read session.currentSong.Artist, so without both there is
        // nothing to show. The screen closes instead of failing later on a null reference.
        if (session.currentSong == null ||
                session.currentSong.Artist == null) {
            Log.debug("No current song, closing");
            finish();
            return;
        }

        setContentView(R.layout.activity_track_info);
        // The toolbar carries no title; the names are shown in the artistName and songName views
        // filled in setupViewPager.
        setTitle("");

        applySystemBarInsets(R.id.materialViewPager);

        materialViewPager = findViewById(R.id.materialViewPager);
        // The toolbar belongs to the pager, so this runs after the lookup above.
        // getSupportActionBar returns the action bar only after this call.
        setSupportActionBar(materialViewPager.getToolbar());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupViewPager();
    }

    /**
     * Tabs are added in a fixed order: lyrics, Twitter, decades, origin, bio, similar stations,
     * top songs, report. Each is added only when its field is non-null and non-empty, and the
     * report tab only when its preference is on. An artist with none of these yields an adapter
     * with zero pages.
     */
    private void setupViewPager() {

        TextView artistName = findViewById(R.id.artistName);
        TextView songName = findViewById(R.id.songName);
        artistName.setText(session.currentSong.Artist.Name);
        songName.setText(session.currentSong.Name);

        ArrayList<ViewPagerAdapter.ViewPagerItem> viewPagerItems = new ArrayList<>();

        Artist artist = session.currentSong.Artist;

        String lyricsFirstBit = artist.LyricsFirstBit;
        if (lyricsFirstBit != null && lyricsFirstBit.length() > 0) {
            String text;
            String lyricsUrl = artist.LyricsUrl;

            // The linked format is chosen whenever LyricsUrl is non-null. Otherwise the plain
            // format takes just the song name and the lyrics excerpt.
            if (lyricsUrl != null) {
                text = this.getString(R.string.lyrics_text_with_link, session.currentSong.Name, artist.LyricsFirstBit, lyricsUrl);
            } else {
                text = this.getString(R.string.lyrics_text, session.currentSong.Name, artist.LyricsFirstBit);
            }

            viewPagerItems.add(new ViewPagerAdapter.ViewPagerItem(getString(R.string.lyrics), createTextCardView(text)));
        }

        String tweet = artist.TwitterTweet;
        // All three Twitter fields must be present and non-empty. The null checks come first, so
        // short-circuiting keeps length() from being called on null.
        if (tweet != null && artist.TwitterUsername != null && artist.TwitterUrl != null &&
            tweet.length() > 0 && artist.TwitterUsername.length() > 0 && artist.TwitterUrl.length() > 0) {

            String text = this.getString(R.string.twitter_text, artist.TwitterUrl, artist.TwitterUsername, artist.TwitterTweet);
            viewPagerItems.add(new ViewPagerAdapter.ViewPagerItem(
                    getString(R.string.twitter), createTextCardView(text)));
        }

        String decades = artist.Decades;
        if (decades != null && decades.length() > 0) {
            String text = this.getString(R.string.decades_text, artist.Decades);
            viewPagerItems.add(new ViewPagerAdapter.ViewPagerItem(
                    getString(R.string.decades), createTextCardView(text)));
        }

        String origin = artist.Origin;
        if (origin != null && origin.length() > 0) {
            String text = this.getString(R.string.origin_text, artist.Origin);
            viewPagerItems.add(new ViewPagerAdapter.ViewPagerItem(
                    getString(R.string.origin), createTextCardView(text)));
        }

        String bio = artist.Bio;
        if (bio != null && bio.length() > 0) {
            String text = this.getString(R.string.bio_text, artist.Bio);
            viewPagerItems.add(new ViewPagerAdapter.ViewPagerItem(
                    getString(R.string.bio), createTextCardView(text)));
        }

        ArrayList<Station> similarStations = artist.SimilarStations;
        if (similarStations != null && similarStations.size() > 0) {
            viewPagerItems.add(new ViewPagerAdapter.ViewPagerItem(
                    getResources().getString(R.string.similar_stations), createSimilarStationsView()));
        }

        ArrayList<Song> topSongs = artist.topSongs;
        if (topSongs != null && topSongs.size() > 0) {
            viewPagerItems.add(new ViewPagerAdapter.ViewPagerItem(
                    getResources().getString(R.string.top_songs), createTopSongsView()));
        }

        // The preference is read once, when the pager is built. Changing it later does not add or
        // remove the tab on this screen.
        if (Preferences.getInstance().isEnableExplicitFilter()) {
            viewPagerItems.add(new ViewPagerAdapter.ViewPagerItem(
                    getResources().getString(R.string.report_song), createReportSongView()));
        }

        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(viewPagerItems);
        materialViewPager.getViewPager().setAdapter(pagerAdapter);
        // Every page index gets the same header: the accent color with the artist's bitmap wrapped
        // as a drawable.
        materialViewPager.setMaterialViewPagerListener(new MaterialViewPager.Listener() {
            @Override
            public HeaderDesign getHeaderDesign(int page) {
                return HeaderDesign.fromColorResAndDrawable(R.color.accent, new BitmapDrawable(getResources(), session.currentSong.Artist.imageBitmap));
            }
        });

        // The limit equals the page count, so every page stays attached. For example, with 5 tabs
        // the limit is 5, and a page swiped out of view is not torn down along with its registered
        // scroll view.
        materialViewPager.getViewPager().setOffscreenPageLimit(materialViewPager.getViewPager().getAdapter().getCount());
        // The tabs stretch to fill the strip's width, and the accent background replaces the
        // indicator and underline, which are hidden by giving them zero height.
        materialViewPager.getPagerTitleStrip().setShouldExpand(true);
        materialViewPager.getPagerTitleStrip().setViewPager(materialViewPager.getViewPager());
        materialViewPager.getPagerTitleStrip().setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
        materialViewPager.getPagerTitleStrip().setIndicatorHeight(0);
        materialViewPager.getPagerTitleStrip().setUnderlineHeight(0);
        materialViewPager.getPagerTitleStrip().setTabBackground(android.R.color.transparent);
    }

    /*
     * Create the view to display on report song tab.
     */
    public View createReportSongView() {
        // The layout is inflated with no parent because the returned view is handed to
        // ViewPagerAdapter as a page.
        LayoutInflater inflater = getLayoutInflater();
        View reportSongLayout = inflater.inflate(R.layout.view_report_this_song, null);

        // The scroll view is looked up in the inflated layout, not in the activity's own
        // hierarchy.
        NestedScrollView scrollView = reportSongLayout.findViewById(R.id.scrollView);
        // The button is later passed to reportSongButtonClicked, which casts it back so it can
        // disable it after a successful report.
        AppCompatButton button = reportSongLayout.findViewById(R.id.reportSongButton);

        //set scrollview
        MaterialViewPagerHelper.registerScrollView(this, scrollView);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.debug("Report song clicked");
                reportSongButtonClicked(view);
            }
        });

        return reportSongLayout;
    }

    /*
     * Create the view to display similar stations on stations tab.
     */
    public View createSimilarStationsView() {
        // The page is a RecyclerView that lists the artist's similar stations as flat cards.
        LayoutInflater inflater = getLayoutInflater();
        View stationsLayout = inflater.inflate(R.layout.material_view_pager_recyclerview, null);

        RecyclerView listView = stationsLayout.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        // The header decorator reserves room at the top for the collapsing header, and the gap
        // decoration adds a 20 dp strip in the divider color above the first item.
        listView.addItemDecoration(new MaterialViewPagerHeaderDecorator());

            StationsRecyclerViewAdapter adapter = new StationsRecyclerViewAdapter(session.currentSong.Artist.SimilarStations);
            adapter.setFlatCards(true);

            listView.addItemDecoration(new GapAboveFirstItemDecoration(ContextCompat.getColor(this, R.color.dialog_divider), dpToPx(20)));

        // The checked-change callback is left empty. On a click, the adapter position is used as
        // an index into the same SimilarStations list the adapter was built from.
        adapter.setListener(new StationsRecyclerViewAdapter.Listener() {
                @Override
                public void onItemCheckedChanged(CompoundButton compoundButton, boolean checked, int position) {}

                @Override
                public void onItemClicked(View view, int position) {
                    try {

                        Log.debug("Station " + position + " selected");

                        Station station = session.currentSong.Artist.SimilarStations.get(position);
                        openStation(station);
                    } catch (Exception e) {

                        Log.errorWithThrowable("Error getting station", e);
                    }
                }
            }
        );

        listView.setAdapter(adapter);

        //set scrollview
        MaterialViewPagerHelper.registerRecyclerView(this, listView);

        return stationsLayout;
    }

    /**
     * Builds the top songs page on the same RecyclerView layout and decorations as the stations
     * page. The adapter is kept in a field and uses this activity as its listener.
     */
    public View createTopSongsView() {
        LayoutInflater inflater = getLayoutInflater();
        View stationsLayout = inflater.inflate(R.layout.material_view_pager_recyclerview, null);

        RecyclerView listView = stationsLayout.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.addItemDecoration(new MaterialViewPagerHeaderDecorator());

        listView.addItemDecoration(new GapAboveFirstItemDecoration(ContextCompat.getColor(this, R.color.dialog_divider), dpToPx(20)));

        // This activity is passed as the listener, so taps on rows come back to onSongClicked and
        // onFavoriteClicked.
        topSongsAdapter = new TopSongsRecyclerViewAdapter(session.currentSong.Artist.topSongs, R.layout.item_top_songs, this);
        listView.setAdapter(topSongsAdapter);

        //set scrollview
        MaterialViewPagerHelper.registerRecyclerView(this, listView);

        return stationsLayout;
    }


    /*
     * Create a text card
     */
    public View createTextCardView(String text) {
        LayoutInflater inflater = getLayoutInflater();
        View lyricsLayout = inflater.inflate(R.layout.material_view_pager_cardview, null, false);

        CardView artistLyricsLayout = lyricsLayout.findViewById(R.id.artistLyricsLayout);

        NestedScrollView scrollView = lyricsLayout.findViewById(R.id.scrollView);

        //set scrollview
        MaterialViewPagerHelper.registerScrollView(this, scrollView);

        // The text view is created in code and appended to the card from the inflated layout, with
        // 16 dp of padding on each side.
        TextView textView = new TextView(this);
        textView.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        textView.setText(StringHelper.htmlToSpanned(text));

        textView.setLinksClickable(true);

        // Without LinkMovementMethod the links would be drawn but would not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        artistLyricsLayout.addView(textView);

        return lyricsLayout;
    }

    /**
     * Asks for confirmation before reporting. Choosing cancel only logs. Confirming shows a
     * loading dialog and calls getExplicitFilter with the current song's Id. Both callbacks
     * dismiss the dialog, and a failure then shows the returned message.
     */
    public void reportSongButtonClicked(View view) {
        final AppCompatButton button = (AppCompatButton) view;
        AlertDialogFragment reportDialog = AlertDialogFragment.createFromResourcesWithButtons(
                R.string.report_song_title,
                R.string.report_song_message,
                R.drawable.ic_report_song,
                R.string.report_song,
                R.string.cancel,
                new AlertDialogFragment.AlertDialogAdapter() {

                    @Override
                    public void onNegativeButtonClick(AlertDialogFragment dialog) {
                        Log.debug("Report song canceled");
                    }

                    @Override
                    public void onPositiveButtonClick(AlertDialogFragment dialog) {
                        Log.debug("Report song");

                        showLoadingDialog();

                        // The current song is cast to Song to read its Id, which is passed on as a
                        // String.
                        TrackInfoActivity.this.apiClient.getExplicitFilter(((Song)session.currentSong).Id, new ApiClient.ResponseListener<ExplicitFilter>() {

                            @Override
                            public void onFailure(String message, int code) {
                                Log.debug("Error reporting song (" + message + " - " + code + ")");
                                dismissProgressDialog();
                                showMessageDialog(message);
                            }

                            @Override
                            public void onSuccess(ExplicitFilter value) {

                                Bundle bundle = new Bundle();
                                // The analytics event carries the song Id parsed to an int.
                                bundle.putInt("songId", Integer.parseInt(((Song) TrackInfoActivity.this.session.currentSong).Id));

                                JangoFirebaseMessagingService.logAnalyticsEvent(TrackInfoActivity.this, "reportSong", bundle);

                                dismissProgressDialog();
                                // After a successful report the button is disabled, so the same
                                // song cannot be reported again from this page. A server message
                                // is shown only when one is returned.
                                button.setEnabled(false);
                                if (value.message != null) {
                                    Log.debug("message: " + value.message);
                                    showMessageDialog(value.message);
                                }
                            }
                        });
                    }
                });

        reportDialog.show(getSupportFragmentManager(), "reportSong");
    }

    /**
     * Stores the station in the session right away, shows the loading screen and requests the
     * station's info. A failure hides the loading screen and shows the message. A success logs an
     * analytics event, attaches the info to the station and may open StationInfoActivity.
     */
    public void openStation(final Station station) {

        session.station = station;

        showLoadingScreen();

        ApiClient.getInstance().getStationInfo(station.Id, null, new ApiClient.ResponseListener<StationInformation>() {

            @Override
            public void onFailure(String message, int code) {
                Log.debug("Error getting station info (" + message + " - " + code + ")");
                hideLoadingScreen();
                showMessageDialog(message);
            }

            @Override
            public void onSuccess(StationInformation value) {

                Bundle bundle = new Bundle();
                bundle.putInt("stationId", Integer.parseInt(station.Id));

                JangoFirebaseMessagingService.logAnalyticsEvent(TrackInfoActivity.this, "stationInformation", bundle);

                hideLoadingScreen();

                // If the info has no image URL, the station's own imageUrl fills it in, so the
                // next screen still has an image.
                if (value.imageUrl == null) {
                    value.imageUrl = station.imageUrl;
                }

                // replace station
                station.stationInformation = value;

                // The reply can arrive after the user has left or closed this screen. Navigation
                // happens only while the resumed flag is set and the activity is not finishing.
                // The genre is cleared so the next screen works from the station alone.
                if (resumed && !isFinishing()) {
                    session.station = station;
                    session.currentGenre = null;
                    startActivity(new Intent(TrackInfoActivity.this, StationInfoActivity.class));
                }
            }
        });
    }

    /**
     * A song plays as a video only when video support is enabled in the settings and the song has
     * a video id. Any other tap falls through to the favorite toggle.
     */
    @Override
    public void onSongClicked(Song song, int position) {

        // video?
        if (session.getSettings().youtubeSupportEnabled &&
                song.youtubeVideoId != null) {

            Log.debug("Start youtube video '" + song.Name + "'");

            // start video
            String videoTitle = String.format("%s - %s", song.Artist.Name, song.Name);
            YoutubePlayerFragment.showPlayer(this, song);

        } else {
            onFavoriteClicked(song, position);
        }
    }

    /**
     * The song's isFavorite flag picks the call: rateSong with a rating of 1 when it is not a
     * favorite, deleteFavoriteSong when it is. The flag flips only in the success callback, and
     * then only the row at the tapped position is redrawn. A failure is only logged, so the row
     * keeps its previous state.
     */
    @Override
    public void onFavoriteClicked(Song song, int position) {
        if (!song.isFavorite) {
            apiClient.rateSong(1, null, song.Id, false, new ApiClient.ResponseListener<Rating>() {
                @Override
                public void onSuccess(Rating value) {
                    Log.debug("Song '" + song.Name + "' added to favorites");
                    song.isFavorite = true;
                    topSongsAdapter.notifyItemChanged(position);
                }

                @Override
                public void onFailure(String message, int code) {
                    Log.debug("Error rating song (" + message + " - " + code + ")");
                }
            });
        } else {
            apiClient.deleteFavoriteSong(song.Id, new ApiClient.ResponseListener<RawXmlResponse>() {
                @Override
                public void onSuccess(RawXmlResponse value) {
                    Log.debug("Song '" + song.Name + "' removed to favorites");
                    song.isFavorite = false;
                    topSongsAdapter.notifyItemChanged(position);
                }

                @Override
                public void onFailure(String message, int code) {
                    Log.debug("Error deleting song (" + message + " - " + code + ")");
                }
            });
        }
    }
}
