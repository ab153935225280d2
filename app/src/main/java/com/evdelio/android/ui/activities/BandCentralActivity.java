/*
 * Shows band pages in tabs and provides the actions those pages call back into: becoming a fan,
 * sharing a band, opening its station's details and tuning into its station. Each network action
 * goes through the API client with a listener, and failures are logged and shown in a message
 * dialog. Opening details and tuning both show the loading screen before the request and hide it
 * in either callback. On success, both hand off to another activity.
 */
package com.evdelio.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.Band;
import com.evdelio.android.core.entities.xml.RawXmlResponse;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.core.entities.xml.StationInformation;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.adapters.BandCentralPagerAdapter;
import com.evdelio.android.ui.views.NowPlayingView;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

public class BandCentralActivity extends NavigationDrawerActivity
{
    protected NowPlayingView nowPlayingView;

    public void becomeFan(Band band)
    {
        // The server's reply is raw XML, so only the text inside its message tag is shown in a
        // long snackbar.
        apiClient.becomeBandFan(band.Id, new ApiClient.ResponseListener<RawXmlResponse>()
        {
            @Override
            public void onSuccess(RawXmlResponse response)
            {
                Snackbar.make(coordinatorLayout, StringHelper.extractTagContent(response.content, "message"), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(String response, int httpCode)
            {
                Log.debug("Error becoming fan (" + response + " - code: " + httpCode + ")");
                showMessageDialog(response);
            }
        });
    }

    public void shareBand(Band band)
    {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        String shareText = band.getShareText();

        // A null share text stops the share and reports an encoding error instead of sending an
        // intent with no text.
        if (shareText == null)
        {
            showMessageDialog("Error encoding the band name");
            return;
        }

        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sharingIntent.setType("text/plain");
        // The chooser has no title and lists any app that accepts plain text.
        startActivity(Intent.createChooser(sharingIntent, null));
    }

    public void openStationInfo(Band band)
    {
        showLoadingScreen();

        // request the station information
        ApiClient.getInstance().getStationInfo(band.StationId, null, new ApiClient.ResponseListener<StationInformation>()
        {
            @Override
            public void onSuccess(StationInformation stationInfo)
            {
                // Log stationInformation event
                Bundle bundle = new Bundle();
                String stationId = band.StationId;
                // The analytics event is logged only when the band has a station id, and that id
                // must be numeric for parseInt.
                if (stationId != null)
                {
                    bundle.putInt("stationId", Integer.parseInt(stationId));
                    JangoFirebaseMessagingService.logAnalyticsEvent(BandCentralActivity.this, "stationInformation", bundle);
                }
                hideLoadingScreen();

                // When the server sends no image, the band's own image is used for the station
                // details.
                if (stationInfo.imageUrl == null)
                    stationInfo.imageUrl = band.ImageUrl;

                // The session's station is replaced with one built from the band, and the current
                // genre is cleared, before the details screen starts.
                session.station = new Station();
                session.station.Id = band.StationId;
                session.station.Name = band.Name;
                session.station.imageUrl = band.ImageUrl;
                session.station.stationInformation = stationInfo;
                session.currentGenre = null;

                startActivity(new Intent(BandCentralActivity.this, StationInfoActivity.class));
            }

            @Override
            public void onFailure(String response, int httpCode)
            {
                Log.debug("Error getting station info (" + response + " - " + httpCode + ")");
                hideLoadingScreen();
                showMessageDialog(response);
            }
        });
    }

    public void tuneIntoBandStation(Band band)
    {
        Log.debug("Tune into station '" + band.Name + "'");

        // Without a station id there is nothing to tune into, so no request is sent and no loading
        // screen appears.
        if (band.StationId == null)
        {
            Log.debug("StationId not found");
            return;
        }

        showLoadingScreen();
        apiClient.requestStationSong(band.StationId, null, null, null, new ApiClient.ResponseListener<Song>()
        {
            @Override
            public void onSuccess(Song response)
            {
                // Log tunedIntoStation event
                Bundle bundle = new Bundle();
                bundle.putInt("stationId", Integer.parseInt(band.StationId));
                bundle.putInt("extend_session", 1);
                JangoFirebaseMessagingService.logAnalyticsEvent(BandCentralActivity.this, "tunedIntoStation", bundle);

                hideLoadingScreen();
                // The player is told to start playing, and this activity finishes so back
                // navigation does not return to it.
                startActivity(new Intent(BandCentralActivity.this, PlayerActivity.class).putExtra("startPlayer", true));
                finish();
            }

            @Override
            public void onFailure(String response, int httpCode)
            {
                Log.debug("Error tuning into station (" + response + " - " + httpCode + ")");
                hideLoadingScreen();
                showMessageDialog(response);
            }
        });
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (isFinishing())
        {
            return;
        }

        setContentView(R.layout.activity_band_central);

        nowPlayingView = findViewById(R.id.now_playing_view);

        // Set up the toolbar
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.band_central));

        // The tab layout takes its tabs from the adapter's pages through setupWithViewPager, so
        // the pager must have its adapter first.
        BandCentralPagerAdapter adapter = new BandCentralPagerAdapter(getSupportFragmentManager());

        // Set the pager with the given adapter
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        setupNavigationDrawer();
    }
}
