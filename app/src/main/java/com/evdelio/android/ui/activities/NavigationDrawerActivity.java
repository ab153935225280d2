/*
 * Base for activities that have a side navigation drawer. A subclass calls setupNavigationDrawer
 * after setContentView, because that method finds the drawer, coordinator, toolbar and navigation
 * view by id in the inflated layout. onNavigationItemSelected and onBackPressed then rely on those
 * fields. The drawer header shows either the current song, while Player reports started, or the
 * user's email. A menu pick starts the matching activity unless this already is that activity, and
 * every pick closes the drawer.
 */
package com.evdelio.android.ui.activities;

import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.util.Log;

/**
 * Activity mixin for navigation drawer layouts
 */
abstract public class NavigationDrawerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    protected DrawerLayout drawerLayout;
    protected CoordinatorLayout coordinatorLayout;
    protected Toolbar toolbar;
    protected NavigationView navigationView;
    protected ActionBarDrawerToggle drawerToggle;

    /**
     * update player in the header
     */
    private void updateHeader() {
        // Header view 0 holds both a user section and a player section, and exactly one of them is
        // made visible.
        LinearLayout userWrap = ((LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.drawerHeaderWrap));
        FrameLayout playerWrap = ((FrameLayout) navigationView.getHeaderView(0).findViewById(R.id.drawerHeaderPlayer));
		// Player.started decides the mode; the player branch reads session.currentSong and its
		// Artist without null checks.
		if(Player.getInstance().started){
			userWrap.setVisibility(View.GONE);
			playerWrap.setVisibility(View.VISIBLE);
			TextView artistName = (TextView) navigationView.getHeaderView(0).findViewById(R.id.current_artist);
			TextView songName = (TextView) navigationView.getHeaderView(0).findViewById(R.id.player_song_name);
			ImageView artistPhoto = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.player_artist_photo);
			artistName.setText(session.currentSong.Artist.Name);
			// A missing current song throws NullPointerException, which setupNavigationDrawer
			// catches.
			songName.setText(((Song)session.currentSong).Name);
			artistPhoto.setImageBitmap(session.currentSong.Artist.imageBitmap);
		}else{
			userWrap.setVisibility(View.VISIBLE);
			playerWrap.setVisibility(View.GONE);
			TextView email = (TextView) navigationView.getHeaderView(0).findViewById(R.id.drawerHeaderEmail);
			// The email is set only when both user and email exist; otherwise the header keeps the
			// text from the layout.
			if(session.user != null && session.user.Email != null)
				email.setText(session.user.Email);
		}
    }
    /**
     * Initialize the navigation view and drawer layout
     */
    protected void setupNavigationDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        toolbar = findViewById(R.id.toolbar);
        navigationView = findViewById(R.id.navigation_view);

        // setup drawer layout
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open,  R.string.navigation_drawer_close);
        coordinatorLayout.setFitsSystemWindows(true);
        coordinatorLayout.setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        drawerLayout.addDrawerListener(drawerToggle);

        // set icon to menu notch
        drawerToggle.syncState();

        // handle menu item selection
        navigationView.setNavigationItemSelectedListener(this);

        // hide menu items by default
        navigationView.getMenu().findItem(R.id.drawerPremium).setVisible(false);
        navigationView.getMenu().findItem(R.id.drawerRegister).setVisible(false);
        navigationView.getMenu().findItem(R.id.drawerCopyCloud).setVisible(false);
        // The header's player link leads to PlayerActivity only while the player is started,
        // finishing this activity; otherwise a tap just logs.
        LinearLayout currentSong = (LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.drawerHeaderPlayerLink);
        currentSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.debug("Return to player");
                if(Player.getInstance().started){
                    hideKeyboard();
                    Intent intent = new Intent(NavigationDrawerActivity.this, PlayerActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        // An exception from updateHeader is logged and swallowed, so the listeners set up above
        // stay in place even if the header cannot be filled.
        try{
            updateHeader();
        }catch(Exception e){
            Log.e("initNavigationDrawer", e);
            return;
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // The isInstance checks keep a second copy of the current screen from starting; the drawer
        // still closes below.
        switch (menuItem.getItemId()) {
            case R.id.drawerStations:
                if (!StationsActivity.class.isInstance(this))
                    startActivity(new Intent(this, StationsActivity.class));
                break;
            case R.id.drawerGenres:
                if (!GenreCategoriesActivity.class.isInstance(this))
                    startActivity(new Intent(this, GenreCategoriesActivity.class));
                break;
            case R.id.drawerSettings:
                if (!SettingsActivity.class.isInstance(this))
                    startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.drawerBandCentral:
                if (!BandCentralActivity.class.isInstance(this))
                    startActivity(new Intent(this, BandCentralActivity.class));
                break;
            case R.id.drawerRegister:
                showRegistration();
                break;
            case R.id.drawerCopyCloud:
                copyFcmTokenToClipboard();
                break;
            case R.id.drawerMySongs:
                if (!MySongsActivity.class.isInstance(this))
                    startActivity(new Intent(this, MySongsActivity.class));
                break;
            case R.id.drawerMain:
                if (!MainActivity.class.isInstance(this))
                    startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.drawerShutdown:
                shutDownService();
                break;
        }

        // Runs for every id, including ones no case handles, so no item stays highlighted and the
        // drawer always closes.
        menuItem.setChecked(false);
        drawerLayout.closeDrawer(Gravity.START);

        return true;
    }
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only with the drawer closed does it reach the
        // default handling; drawerLayout must already be set by setupNavigationDrawer.
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else
            super.onBackPressed();
    }
}
