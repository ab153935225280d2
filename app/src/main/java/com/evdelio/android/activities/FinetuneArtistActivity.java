/*
 * Shows the current station's artists and lets the user add artists found by search or remove
 * listed ones. Once the service is up, loadArtists fills the list. The add button swaps in a
 * search overlay, and typing or the search key runs searchArtists. Each row's add or remove button
 * calls rate, which sends the rating in the background. Every background job first fills the
 * scratch list auxArtists, then copies it into artists on the UI thread and refreshes the adapter.
 * The insideSearch flag decides whether Back leaves search mode and reloads the station list, or
 * closes the screen.
 */
package com.evdelio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdelio.android.R;
import com.evdelio.android.entities.Artist;
import com.evdelio.android.entities.Artists;
import com.evdelio.android.entities.Rating;
import com.evdelio.android.entities.Station;
import com.evdelio.android.entities.StationArtists;
import com.evdelio.android.service.JangoProxy;
import com.evdelio.android.util.IAsyncTaskRunnable;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

public class FinetuneArtistActivity extends ServiceClientActivity
{

    protected TextView stationName;
    /**
     * Scratch list that background work fills before its contents are copied into artists on the
     * UI thread; it is first set by getArtists and stays null until a station load succeeds.
     */
    protected ArrayList<Artist> auxArtists;
    /**
     * Backing list shared with artistsAdapter, so every change must be followed by
     * notifyDataSetChanged.
     */
    protected ArrayList<Artist> artists = new ArrayList<Artist>();
    protected FinetuneArtistAdapter artistsAdapter;
    protected LinearLayout optionsOverlay;
    protected LinearLayout searchOverlay;
    protected Button btnAddArtist;
    protected Button btnVarietySettings;
	protected ListView artistsList;
    protected EditText searchArtists;
    
    /**
     * True while the search overlay is shown; onBackPressed uses it to choose between leaving
     * search and finishing.
     */
    protected boolean insideSearch = false;
    
    /**
     * Handler on the UI thread, used to debounce typing in the search box.
     */
    private Handler searchHandler = new Handler();
    
    /**
     * Searches with the trimmed text the box holds when the delay ends, not the text at the moment
     * it was scheduled.
     */
    private Runnable searchRunnable = new Runnable() 
    {
        @Override
        public void run() 
        {
            searchArtists(FinetuneArtistActivity.this.searchArtists.getText().toString().trim());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.finetune_artists);
        
        stationName = (TextView) findViewById(R.id.station_name);
        optionsOverlay = (LinearLayout) findViewById(R.id.options_overlay);
        
        btnAddArtist = (Button) findViewById(R.id.btn_add_artist);
        btnVarietySettings = (Button) findViewById(R.id.btn_variety_settings);
        
        searchOverlay = (LinearLayout) findViewById(R.id.search_overlay);
        searchArtists = (EditText) findViewById(R.id.search_artist);
        artistsList = (ListView) findViewById(R.id.artists);
        
        btnAddArtist.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSearchArtist();
            }
        });
        
        btnVarietySettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(FinetuneArtistActivity.this, FinetuneVarietyActivity.class));
            }
        });
        
        searchArtists.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Each keystroke cancels the pending search and starts a new 1000 ms wait, so one
                // search runs only after a full second without typing.
                searchHandler.removeCallbacks(searchRunnable);
                searchHandler.postDelayed(searchRunnable, 1000);  
            }
        });
        
        searchArtists.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean retValue = false;
                
                // Only the keyboard's search action is handled; returning false for other actions
                // leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(searchArtists.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    
                    // Cancels any pending debounced search so the same query does not run twice.
                    searchHandler.removeCallbacks(searchRunnable);
                    searchArtists(v.getText().toString().trim());

                    retValue = true;
                }

                return retValue;
            }
        });

        // A resource id of 0 is fine here because getView inflates its own row layout and never
        // uses the one passed to ArrayAdapter.
        artistsAdapter = new FinetuneArtistAdapter(this, 0, artists);
        artistsList.setAdapter(artistsAdapter);
    }

	/**
	 * Station data comes through jangoService, which is only usable once the service has started,
	 * so the first load happens here and not in onCreate.
	 */
	@Override
	public void onServiceStarted()
	{
	    super.onServiceStarted();

        loadArtists();
	}
	
	private void loadArtists()
	{
        // load station info
        try
        {
            // A failure here is only logged, so the artist list still loads even when the station
            // name cannot be shown.
            Station currentStation = jangoService.GetCurrentStation();
            stationName.setText(currentStation.Name);
        }
        catch (Exception ex)
        {
            Log.e("FinetuneArtistActivity.onCreate(): Error setting station name", ex);
        }
        
        backgroundTask = new BackgroundTask(new IAsyncTaskRunnable()
        {
            @Override
            public void onPreExecute()
            {
                // Marks row 0 as the loading row, which getView draws with the loading text and an
                // animated spinner in place of the remove button.
                artistsAdapter.isLoading = true;
                artistsAdapter.loadingPosition = 0;
                artistsAdapter.loadingMessageId = R.string.loading;
                
                artists.clear();
                // Placeholder entry that gives the list one row, so the loading indicator at
                // position 0 has a row to be drawn in.
                artists.add(new Artist("-1", ""));
                artistsAdapter.notifyDataSetChanged();
            }

            @Override
            public int run()
            {
                JangoProxy.trackPageView("TopStation_JRA");
                auxArtists = getArtists();

                // A null list gives the non-zero code 17, and onPostExecute then leaves the
                // placeholder list in place, but with the loading flag cleared.
                return (auxArtists == null ? 17 : 0);
            }

            @Override
            public void onPostExecute(int errorCode)
            {
                artistsAdapter.isLoading = false;
                if (errorCode == 0)
                {
                    artists.clear();
                    // Copies every artist except the one marked IsFirstSeed, so that artist never
                    // appears and cannot be removed here.
                    for (Artist artist : auxArtists)
                    {
                        if (!artist.IsFirstSeed)
                        {
                            artists.add(artist);
                        }
                    }

                    artistsAdapter.notifyDataSetChanged();
                    artistsList.requestFocus();
                }
            }
        });
        
        backgroundTask.setActivity(this);
        backgroundTask.setProgressDialogVisible(false);
        backgroundTask.execute();
    }
	
	/**
	 * Runs on the background thread. If the remote call throws or returns a non-zero errorCode,
	 * the previously held auxArtists is returned unchanged. So the result is null only when no
	 * earlier load has succeeded.
	 */
	private ArrayList<Artist> getArtists()
    {
	    try
	    {
    	    StationArtists stationArtists = jangoService.getStationArtists();
    	    if (stationArtists.errorCode == 0)
    	    {
    	        auxArtists = stationArtists.ArtistsList;
    	    }
	    }
	    catch (RemoteException ex)
	    {
	        Log.e("FinetuneArtists.getArtists(): Error getting station artists list", ex);
	    }

        return auxArtists;
    }
	
	/**
	 * Empties the visible list before showing the search overlay, so the station's artists are not
	 * mixed with search results.
	 */
	private void showSearchArtist()
	{
        artists.clear();
        artistsAdapter.notifyDataSetChanged();
        
	    optionsOverlay.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        optionsOverlay.setVisibility(View.GONE);
        
        searchOverlay.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        searchOverlay.setVisibility(View.VISIBLE);
	    
	    insideSearch = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Build.VERSION.SDK is a string, hence the parse. onBackPressed only exists from Eclair
        // onward, so on older devices an unrepeated Back key press is sent to it by hand.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR)
        {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
            {
                onBackPressed();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
	
    @Override
    public void onBackPressed()
    {
        // Back in search mode restores the options overlay, turns remove buttons back on and
        // reloads the station list to show artists added during search.
        if (insideSearch)
        {
            optionsOverlay.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            optionsOverlay.setVisibility(View.VISIBLE);
            
            searchOverlay.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            searchOverlay.setVisibility(View.GONE);
            
            artistsAdapter.disableRemove = false;
            insideSearch = false;
            
            loadArtists();
        }
        else
        {
            finish();
        }
    }

    /**
     * Sends the rating for one artist in the background with no progress dialog. Value 1 comes
     * from addArtist and 0 from removeArtist.
     */
    protected void rate(final Artist artist, final int value)
    {
        backgroundTask = new BackgroundTask(new IAsyncTaskRunnable()
        {
            @Override
            public int run()
            {
                int errorCode = 0;
                
                try
                {
                    // Only the artist id and the rating value are given; the other arguments are
                    // null or false.
                    Rating response = jangoService.Rate(artist.Id, null, value, false, null, null);
                    if (response == null)
                    {
                        Log.d("FinetuneArtistActivity.rate().run(): Cannot rate artist (response == null)");
                        // A null response and a RemoteException both give the non-zero code 20.
                        errorCode = 20;
                    }
                }
                catch (RemoteException ex)
                {
                    Log.e("EditStationActivity.rate().run()", ex);
                    errorCode = 20;
                }

                return errorCode;
            }

            @Override
            public void onPreExecute()
            {
            }

            @Override
            public void onPostExecute(int errorCode)
            {
                // Runs whatever errorCode is returned, marking the artist as a seed so its add
                // button is drawn disabled on the next refresh.
                artist.IsSeed = true;
                artistsAdapter.notifyDataSetChanged();
            }
        });

        backgroundTask.setActivity(this);
        backgroundTask.setProgressDialogVisible(false);
        backgroundTask.execute();
    }
    
    private void addArtist(final Artist artist)
    {
        rate(artist, 1);
    }
    
    /**
     * The row is dropped from the list at once, without waiting for the rating call to finish.
     */
    private void removeArtist(final Artist artist)
    {
        rate(artist, 0);
        artists.remove(artist);
        artistsAdapter.notifyDataSetChanged();
    }

    /**
     * Runs a search in the background and replaces the list with its results. Rows get no remove
     * button until Back leaves search mode.
     */
    private void searchArtists(final String artistName)
    {
        backgroundTask = new BackgroundTask(new IAsyncTaskRunnable()
        {
            @Override
            public void onPreExecute()
            {
                artistsAdapter.isLoading = true;
                
                artists.clear();
                artists.add(new Artist("-1", ""));
                artistsAdapter.notifyDataSetChanged();
            }

            @Override
            public int run()
            {
                try
                {
                    // Reuses the list from the last station load. If no load ever succeeded it is
                    // null, and the exception handler below returns 17.
                    auxArtists.clear();
                    Artists searchResults = jangoService.SearchArtist(artistName);
                    if (searchResults.errorCode == 0)
                    {
                        for (Artist artist : searchResults.ArtistsList)
                        {
                            auxArtists.add(artist);
                        }
                    }

                    // Returns 0 even when searchResults.errorCode is non-zero, which shows an
                    // empty list instead of keeping the old rows.
                    return 0;
                }
                catch (Exception ex)
                {
                    Log.e("FinetuneArtistActivity.searchArtists(): artistName=[" + artistName + "] - Error searching artists", ex);
                    return 17;
                }
            }

            @Override
            public void onPostExecute(int errorCode)
            {
                artistsAdapter.isLoading = false;
                // Set whatever the outcome, so remove buttons stay hidden for the rest of the
                // search session.
                artistsAdapter.disableRemove = true;
                if (errorCode == 0)
                {
                    artists.clear();
                    for (Artist artist : auxArtists)
                    {
                        artists.add(artist);
                    }

                    artistsAdapter.notifyDataSetChanged();
                    artistsList.requestFocus();
                }
            }
        });

        backgroundTask.setActivity(this);
        backgroundTask.setProgressDialogVisible(false);
        backgroundTask.execute();
    }
	
	/**
	 * Draws each artist row with an add and a remove button and can replace the row at
	 * loadingPosition with an animated loading indicator.
	 */
	private class FinetuneArtistAdapter extends ArrayAdapter<Artist>
	{
        private ArrayList<Artist> items;

        /**
         * Written by the activity's task callbacks and read by getView when rows are drawn.
         */
        public volatile boolean isLoading = false;
        public volatile int loadingPosition = 0;
        public volatile int loadingMessageId = R.string.loading;
        
        /**
         * When true, rows hide the remove button; searchArtists turns it on and onBackPressed
         * turns it off.
         */
        public boolean disableRemove = false;

        public FinetuneArtistAdapter(Context context, int textViewResourceId, ArrayList<Artist> items)
        {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            Artist c = null;

            try
            {
                // Recycled rows are reused as they are, so each branch below resets visibility and
                // listeners rather than relying on the inflated defaults.
                if (v == null)
                {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.list_item_add_remove, null);
                }

                // Guards against a position past the end of the list; then c stays null, and if
                // the row is not the loading row it keeps whatever the recycled view showed.
                if (position < items.size())
                {
                    c = items.get(position);
                }

                TextView artistName = (TextView) v.findViewById(R.id.item_name);
                ImageView btnAdd = (ImageView) v.findViewById(R.id.add);
                ImageView btnRemove = (ImageView) v.findViewById(R.id.remove);
                
                
                // The loading check comes before the artist check, so the placeholder artist at
                // position 0 is never drawn as a normal row while loading.
                if (isLoading && position == loadingPosition)
                {
                    artistName.setText(loadingMessageId);
                    btnAdd.setVisibility(View.GONE);
                    
                    btnRemove.setVisibility(View.VISIBLE);
                    btnRemove.setImageResource(R.drawable.loading);
                    AnimationDrawable loadAnimation = (AnimationDrawable) btnRemove.getDrawable();
                    loadAnimation.start(); 
                }
                else if (c != null)
                {
                    artistName.setText(c.Name);
                    
                    btnAdd.setVisibility(View.VISIBLE);
                    btnAdd.setImageResource(R.drawable.ic_add_selector);
                    // An artist already marked as a seed gets a disabled add button, and the
                    // listener left from a recycled row is not replaced.
                    if (c.IsSeed)
                    {
                        btnAdd.setEnabled(false);
                    }
                    else
                    {
                        btnAdd.setEnabled(true);
                        final Artist artist = c;
                        btnAdd.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                ImageView button = (ImageView) v;
                                button.setImageResource(R.drawable.loading);
                                AnimationDrawable loadAnimation = (AnimationDrawable) button.getDrawable();
                                loadAnimation.start(); 
                                // Clearing the listener after the first tap stops repeated taps
                                // from sending more ratings before the list is redrawn.
                                button.setOnClickListener(null);
                                
                                addArtist(artist);
                            }
                        });
                    }
                    
                    // In search mode the remove button is hidden so only adding is offered.
                    if (disableRemove)
                    {
                        btnRemove.setVisibility(View.GONE);
                    }
                    else
                    {
                        btnRemove.setVisibility(View.VISIBLE);
                        btnRemove.setImageResource(R.drawable.ic_remove_selector);
                        final Artist artist = c;
                        btnRemove.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                ImageView button = (ImageView) v;
                                button.setImageResource(R.drawable.loading);
                                AnimationDrawable loadAnimation = (AnimationDrawable) button.getDrawable();
                                loadAnimation.start(); 
                                button.setOnClickListener(null);
                                
                                removeArtist(artist);
                            }
                        });
                    }
                }
            }
            catch (Exception ex)
            {
                // Any exception while building a row is logged with the list size and position,
                // and the view is still returned, possibly half filled or null.
                Log.e("FinetuneArtistActivity.FinetuneArtistAdapter.getView(): items.size(): " + items.size() + "  position: " + position, ex);
            }

            return v;
        }
    }
}
