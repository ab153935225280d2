/*
 * Shows the customization tabs for the session's current station, first fetching the station
 * information and then the station mix when either is missing. loadStation calls itself once the
 * information arrives, so the two requests run one after the other. Every path ends in showTabs,
 * even after a failed request. showTabs does nothing once the activity is destroyed, because
 * responses can arrive after the user has left.
 */
package com.evdelio.android.ui.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.core.entities.xml.StationInformation;
import com.evdelio.android.core.entities.xml.StationMix;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.ui.adapters.CustomizeStationPagerAdapter;
import com.evdelio.android.util.Log;

public class CustomizeStationActivity extends BaseActivity
{
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (isFinishing())
        {
            return;
        }

        setContentView(R.layout.activity_customize_station);
        applyTopInsetPadding(R.id.appbar);

        // Set up the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.customize_station);

        loadStation();
    }

    /**
     * The Similar tab reads the current station's information and the Add Artists tab its
     * suggested stations: what is missing is loaded before the tabs are set up.
     */
    protected void loadStation() {
        // The session must hold a current station here. Fetched data is stored on that station
        // object, so a later call finds the fields set and skips the requests.
        final Station station = session.currentStation;
        if (station.stationInformation == null) {
            showLoadingScreen();
            apiClient.getStationInfo(station.Id, null, new ApiClient.ResponseListener<StationInformation>() {
                @Override
                public void onSuccess(StationInformation stationInformation) {
                    hideLoadingScreen();
                    station.stationInformation = stationInformation;
                    // Running the checks again now that the information is set leads to the mix
                    // request or straight to the tabs. With both missing, for example, the order
                    // is information request, then mix request, then tabs.
                    loadStation();
                }

                @Override
                public void onFailure(String message, int code) {
                    Log.debug("Error loading station information (" + message + " - " + code + ")");
                    hideLoadingScreen();
                    showMessageDialog(message);
                    // A failed information request still ends in the tabs, without requesting the
                    // mix, so the user gets the tabs after the dialog.
                    showTabs();
                }
            });
        } else if (station.suggestedStations == null) {
            showLoadingScreen();
            apiClient.getStationMix(station.Id, new ApiClient.ResponseListener<StationMix>() {
                @Override
                public void onSuccess(StationMix stationMix) {
                    hideLoadingScreen();
                    station.suggestedStations = stationMix.suggestedStations;
                    showTabs();
                }

                @Override
                public void onFailure(String message, int code) {
                    Log.debug("Error loading station mix (" + message + " - " + code + ")");
                    hideLoadingScreen();
                    showMessageDialog(message);
                    showTabs();
                }
            });
        } else {
            showTabs();
        }
    }

    protected void showTabs() {
        // Responses can arrive after the activity is destroyed, and building the pager at that
        // point would use the fragment manager of a dead activity.
        if (isDestroyed()) {
            return;
        }

        CustomizeStationPagerAdapter adapter = new CustomizeStationPagerAdapter(getSupportFragmentManager());

        // Set the pager with the given adapter
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }
}
