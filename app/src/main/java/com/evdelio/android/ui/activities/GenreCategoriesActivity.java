/*
 * Fills a category list from the session cache or the API, and opens the next screen when a
 * category is tapped. onCreate wires the toolbar, adapter, refresh listener and navigation drawer.
 * Each onResume either shows the cached categories or, if there are none, loads them. Resume and
 * pull-to-refresh share loadGenreCategories: both outcomes stop the refresh spinner and hide the
 * loading screen, and success replaces both the cache and the adapter's contents.
 */
package com.evdelio.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.GenreCategories;
import com.evdelio.android.core.entities.xml.GenreCategory;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.adapters.GenreCategoriesRecyclerViewAdapter;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

/**
 * Lists genre categories, with pull-to-refresh and the navigation drawer. The categories are
 * cached in the session user's GenreCategories so later visits do not reload them.
 */
public class GenreCategoriesActivity extends NavigationDrawerActivity implements SwipeRefreshLayout.OnRefreshListener {

    protected AppBarLayout appBar;
    private SwipeRefreshLayout swipeRefresh;
    protected GenreCategoriesRecyclerViewAdapter categoriesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_genre_categories);
        appBar = findViewById(R.id.appBarLayout);
        swipeRefresh = findViewById(R.id.swipeRefresh);

        //AppCompat toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.action_genre_stations);

        RecyclerView categoriesRecyclerView = findViewById(R.id.categoriesRecyclerView);
        categoriesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        categoriesAdapter = new GenreCategoriesRecyclerViewAdapter(new ArrayList<GenreCategory>());
        categoriesAdapter.setListener(new GenreCategoriesRecyclerViewAdapter.Listener() {
            @Override
            public void onCategoryClick(GenreCategory category) {
                try {
                    Log.debug("Category [" + category.Name + "] selected");
                    // Category "11" opens band central instead of a genre list
                    if ("11".equals(category.Id)) {
                        GenreCategoriesActivity.this.startActivity(new Intent(GenreCategoriesActivity.this, BandCentralActivity.class));
                    }
                    else {
                        // Other categories open GenreStationsActivity, which receives the category
                        // Id under genreCategoryIdSelected.
                        Intent listIntent = new Intent(GenreCategoriesActivity.this, GenreStationsActivity.class);
                        listIntent.putExtra("genreCategoryIdSelected", category.Id);

                        Bundle eventParams = new Bundle();
                        // The Id must be numeric text. For an Id like "abc", parseInt throws, the
                        // catch below logs it, and no screen opens because startActivity is never
                        // reached.
                        eventParams.putInt("categoryId", Integer.parseInt(category.Id));
                        JangoFirebaseMessagingService.logAnalyticsEvent(GenreCategoriesActivity.this, "genresByCategory", eventParams);

                        GenreCategoriesActivity.this.startActivity(listIntent);
                    }
                } catch (final Exception e) {
                    Log.errorWithThrowable("Error opening genre category " + category.Name, e);
                }
            }
        });
        categoriesRecyclerView.setAdapter(categoriesAdapter);

        // Setup SwipeRefreshLayout
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setOnRefreshListener(this);

        // Setup navigation drawer
        setupNavigationDrawer();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Read from the session user's cache. Only a null or empty cache triggers a network load.
            ArrayList<GenreCategory> genreCategories = session.user.GenreCategories;
            if (genreCategories == null || genreCategories.size() == 0) {
                loadGenreCategories();
            }
            else {
                categoriesAdapter.setCategories(session.user.GenreCategories);
                categoriesAdapter.notifyDataSetChanged();
            }
        } catch (final Exception e) {
            Log.errorWithThrowable("Error resuming genre categories", e);
            // If session.user is null, reading its cache throws and the catch lands here. This
            // extra log line marks that cause, and no categories are loaded.
            if (session.user == null) {
                Log.error("session.User == null");
            }
        }
    }

    protected void loadGenreCategories() {
        Log.debug("Loading genre categories");
        ApiClient.getInstance().loadGenreCategories(new ApiClient.ResponseListener<GenreCategories>() {
            @Override
            public void onSuccess(GenreCategories result) {
                GenreCategoriesActivity.this.hideLoadingScreen();
                swipeRefresh.setRefreshing(false);
                // Store in the session user's cache, so other instances of this screen reuse the result.
                session.user.GenreCategories = result.CategoriesList;
                categoriesAdapter.setCategories(result.CategoriesList);
                categoriesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String message, int errorCode) {
                GenreCategoriesActivity.this.hideLoadingScreen();
                swipeRefresh.setRefreshing(false);
                Log.debug("Error getting genre categories (" + message + " - " + errorCode + ")");
                // resumed is inherited. The snackbar is shown only while the screen is in the
                // foreground; otherwise the failure is just logged.
                if (resumed) {
                    Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        loadGenreCategories();
    }
}
