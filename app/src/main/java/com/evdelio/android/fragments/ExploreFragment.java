/*
 * Drives a three-level browse screen: genre categories, then the genres of one category, then one
 * station's details with a Play button. Each request goes out through activity.jangoService.
 * Replies come back as queued intents, and processQueuedIntent drains them by action name, then
 * refills the list or the station panel. ItemsAdapter.inCategoriesMode decides what updateList
 * loads and what a row tap does. The session caches the categories, and the home button walks back
 * up one level at a time. When a request fails, the error dialog's positive button re-sends the
 * request named by the dialog's tag.
 */
package com.evdelio.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.activities.MainActivity;
import com.evdelio.android.activities.PlayerActivity;
import com.evdelio.android.entities.AppSession;
import com.evdelio.android.entities.Player;
import com.evdelio.android.entities.xml.Artist;
import com.evdelio.android.entities.xml.Genre;
import com.evdelio.android.entities.xml.GenreCategory;
import com.evdelio.android.entities.xml.IListItem;
import com.evdelio.android.entities.xml.Station;
import com.evdelio.android.entities.xml.StationInformation;
import com.evdelio.android.enums.Environment;
import com.evdelio.android.util.AspectLockedFrameLayout;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;
import com.evdelio.android.util.carousel.CarouselPagerAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ExploreFragment extends DialogFragment
  	implements IBroadcastReceiverFragment, AlertDialogFragment.AlertDialogListener, OnRefreshListener 
{    
    /**
     * Host activity, set in onAttach only when the host is a MainActivity. Service calls, the
     * progress dialog and the action bar all go through it.
     */
    private MainActivity activity;
    /**
     * Shared AppSession singleton, fetched in onCreateView. Its User.GenreCategories list is the
     * category cache that updateList reads, and it also holds currentStation.
     */
    protected AppSession session;
    
	/**
	 * Station panel views. showStationInformation fills and shows them over the list, and
	 * hideStationInformation hides them.
	 */
	protected LinearLayout stationInfoLayout;
    /**
     * Four views for a 2x2 album-art grid, used only when the station info has exactly four
     * album-art URLs. Any other count uses the single stationInfoArtwork view instead.
     */
    protected ImageView[] stationInfoAlbumArt;
    protected ImageView stationInfoArtwork;
    protected AspectLockedFrameLayout stationInfoArtworkContainer;
    protected ImageButton stationInfoPlay;
    protected TextView stationInfoSummary;
    protected TextView stationInfoArtists;
    /**
     * Carousel of similar stations. Its adapter also serves as its page-change listener.
     */
    protected ViewPager similarStationsCarousel;
    protected CarouselPagerAdapter similarStationsAdapter;
    
	private PullToRefreshLayout pullToRefreshLayout;

    /**
     * List adapter. Its inCategoriesMode flag decides both which data updateList loads and what a
     * row click means.
     */
    protected ItemsAdapter itemsAdapter;
    /**
     * Genres of the selected category. The list stays empty until an API_CLIENT_GENRES reply
     * replaces it.
     */
    protected ArrayList<Genre> genres;    
    protected ListView itemList;
    /**
     * Last station-info reply. It stays null until one arrives or is dropped, and the Play button
     * does nothing while it is null.
     */
    protected StationInformation stationInfo;
    protected GenreCategory selectedGenreCategory;
    protected Genre selectedGenre;
    /**
     * A non-null selectedStation takes priority over selectedGenre, both when picking which id to
     * request and when filling in a missing image. hideStationInformation clears both.
     */
    public Station selectedStation;
    /**
     * True from showStationInformation until hideStationInformation or loadGenresByCategory runs.
     * The home button reads it to decide which level to return to.
     */
    protected boolean isStationInfoVisible;
    
    /**
     * Set when a station-info request is sent and cleared when an API_CLIENT_STATION_INFO
     * intent arrives or the send fails. While it is set, further station-info taps are ignored, so a lost reply
     * blocks all later ones.
     */
    private volatile boolean requestInProgress = false;
    
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are never called for
        // this fragment.
        setHasOptionsMenu(true);

        Log.d("onCreate");
    }

	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Log.d("onCreateView");

        this.session = AppSession.getInstance();

		// attachToRoot is false, so the fragment manager adds the returned view itself.
		View view = inflater.inflate(R.layout.explore, container, false);

        this.itemList = (ListView) view.findViewById(R.id.items_list);

        this.stationInfoLayout = (LinearLayout)view.findViewById(R.id.station_information);
        this.stationInfoArtworkContainer = (AspectLockedFrameLayout) view.findViewById(R.id.artwork_container);
        this.stationInfoArtwork = (ImageView)view.findViewById(R.id.artwork);
        // The array order matches albumArt indexes 0 to 3 in showStationInformation.
        this.stationInfoAlbumArt = new ImageView[] { 
        		(ImageView)view.findViewById(R.id.artwork_album_art1),
        		(ImageView)view.findViewById(R.id.artwork_album_art2),
        		(ImageView)view.findViewById(R.id.artwork_album_art3),
        		(ImageView)view.findViewById(R.id.artwork_album_art4) 
        };
        this.stationInfoPlay = (ImageButton)view.findViewById(R.id.play);
        this.stationInfoSummary = (TextView)view.findViewById(R.id.summary);
        this.stationInfoArtists = (TextView)view.findViewById(R.id.station_artists);
        this.similarStationsCarousel = (ViewPager) view.findViewById(R.id.similar_stations_carousel);
        
        this.pullToRefreshLayout = (PullToRefreshLayout)view.findViewById(R.id.ptr_layout);

        itemList.setClickable(true);
        itemList.setFocusable(true);
        stationInfoPlay.setEnabled(true);
        
        this.stationInfoArtworkContainer.setAspectRatio(1);
        
        // The carousel has no size until it is laid out, so the margin that depends on its height
        // is set in a one-shot global-layout listener.
        final ViewTreeObserver observer = this.similarStationsCarousel.getViewTreeObserver();
        
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
    		@Override
    		@SuppressLint("NewApi")
    		public void onGlobalLayout() 
    		{
    			int height = similarStationsCarousel.getHeight();
    	        int width = similarStationsCarousel.getWidth();

    	        // A negative margin equal to the carousel's height makes neighbouring pages
    	        // overlap by that much. For example, a height of 300 px gives a margin of -300.
    	        // When this runs after onActivityCreated, it replaces the -200dip margin set
    	        // there.
    	        similarStationsCarousel.setPageMargin(-1 * height);
    	        
    	        // removeOnGlobalLayoutListener is only available from API level 16 on.
    	        if (Build.VERSION.SDK_INT >= 16)
    	        {
    	        	// Removing the listener makes it run once. Without this, the margin would be
    	        	// recomputed on every layout pass.
    	        	similarStationsCarousel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    	        }
    	        else
    	        {
    	        	similarStationsCarousel.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
    	        }

    	        Log.d("(width, height) = (" + width + ", " + height + ")");
    		}
    	});
        
		return view;
    }
		
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
        super.onActivityCreated(savedInstanceState);
        
        Log.d("onActivityCreated");
		// This cast throws if the host is not a MainActivity, unlike the instanceof check in
		// onAttach.
		this.activity = (MainActivity)this.getActivity();
		
        this.genres = new ArrayList<Genre>();
        // The adapter constructor sets inCategoriesMode to true, so the updateList call below
        // starts at the category level.
        this.itemsAdapter = new ItemsAdapter(this.activity, R.layout.explore_list_item, new ArrayList<IListItem>());
        
        itemList.setAdapter(this.itemsAdapter);

        // A click in category mode loads that category's genres. A click in genre mode loads the
        // genre's station info. Cast errors are caught and only logged.
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) 
            {
            	try
            	{
            		if (itemsAdapter.inCategoriesMode)
            		{
            			selectedGenreCategory = (GenreCategory)itemsAdapter.getItem(position);
            			loadGenresByCategory();
            		}
            		else
            		{
            			selectedGenre = (Genre)itemsAdapter.getItem(position);
            			loadStationInformation();
            		}
            	}
            	catch (Exception ex)
            	{
            		Log.e("Error loading genre/genre caterogy", ex);
            	}
            }
        });
        
        this.stationInfoPlay.setOnClickListener(new View.OnClickListener() 
    	{
        	@Override
        	public void onClick(View view) 
        	{
        		// Play does nothing until station info has loaded. The button is disabled to stop
        		// repeat taps, and it is re-enabled when a tune reply arrives or station info is shown.
        		if (stationInfo != null)
	            {
        			stationInfoPlay.setEnabled(false);

	            	Log.d("Tune station " + stationInfo.Id);
	                tuneStation();	
	            }
        	}  
    	});
        
        // State is reset each time the activity is created, so a recreated view always starts at
        // the category level with nothing selected.
        this.isStationInfoVisible = false;
        // Keeps five pages on each side of the current one alive, so nearby similar-station pages
        // are not rebuilt while swiping.
        this.similarStationsCarousel.setOffscreenPageLimit(5);
        this.similarStationsCarousel.setPageMargin(activity.convertDip2Pixels(-200));
        
        this.selectedGenreCategory = null;
        this.selectedGenre = null;
        this.selectedStation = null;
        
        // Fills the list from the category cache, or requests the categories when the cache is
        // empty.
        updateList();
        updateActionBar();
        
        this.similarStationsAdapter = new CarouselPagerAdapter(activity, similarStationsCarousel, getChildFragmentManager(), new ArrayList<IListItem>(), similarStationsCarousel.getId());
        this.similarStationsCarousel.setAdapter(similarStationsAdapter);
        this.similarStationsCarousel.setOnPageChangeListener(similarStationsAdapter);
        
        // INVISIBLE rather than GONE, so the panel keeps its layout space while hidden.
        hideStationInformation();
        
        // A pull on any child view triggers onRefreshStarted.
        ActionBarPullToRefresh.from(activity)
        	.allChildrenArePullable()
    		// Set the OnRefreshListener
    		.listener(this)
    		// Finally commit the setup to our PullToRefreshLayout
    		.setup(pullToRefreshLayout);
	}

	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        inflater.inflate(R.menu.explore, menu);        
	}	
    
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) 
    {
    	// The return-to-player item shows only once the player has started. The cookie and ad-cap
    	// items show only in the QA environment.
    	menu.findItem(R.id.return_player).setVisible(Player.getInstance().IsStarted);
    	menu.findItem(R.id.expire_cookies).setVisible(Constants.AppEnvironment == Environment.QA);
        menu.findItem(R.id.reset_ads_frequency_cap).setVisible(Constants.AppEnvironment == Environment.QA);
        super.onPrepareOptionsMenu(menu);
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		// Stays true for the home item, marking it consumed. Other items use the superclass
		// result.
		boolean retVal = true;
		Log.d("Item selected: " + item.getItemId());
		
        switch (item.getItemId()) 
        {
            // Home steps up one level: from station info to the genre list, from the genre list to
            // the categories, and at the category level to the first navigation item.
            case android.R.id.home:
            {
            	// If station info is visible go back to the genres or genre categories list
            	if (isStationInfoVisible)
            	{
            		// Setting this flag to false makes updateList rebuild the genre list that led
            		// to the station.
            		itemsAdapter.inCategoriesMode = false;
            		hideStationInformation();
            		updateList();
            	}
            	else if (!itemsAdapter.inCategoriesMode)
            	{
            		itemsAdapter.inCategoriesMode = true;
            		updateList();
            	}
            	else
                {
                    // If home is clicked and we are in top level mode make sure tabs show
                    if(activity.getSupportActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_STANDARD){
                        // This runs only when the action bar uses a non-standard navigation mode.
                        activity.getSupportActionBar().setSelectedNavigationItem(0);
                    }
                }

            	break;
            }
            default:
            	retVal = super.onOptionsItemSelected(item);
            	break;
        }

        return retVal;
    }

        
    @Override
    public void onAttach(Activity activity) 
    {
        Log.d("onAttach");
        super.onAttach(activity);
        
        // For any other host type the field is left as it was.
        if (activity instanceof MainActivity)
			this.activity = (MainActivity)activity;
	}
       

	@Override
	public void onServiceStarted()
	{	
		Log.d("onServiceStarted");
	}
	
	
    @SuppressLint("InlinedApi")
	private void updateActionBar()
    {
    	// This is a no-op until onActivityCreated has created the adapter.
    	if (activity != null && itemsAdapter != null)
        {
    		activity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
    		
    		// The category level shows the app logo with no title. The genre level shows the
    		// no_image logo and, when a category is selected, its name as the title.
    		if (itemsAdapter.inCategoriesMode)
    		{
                activity.getSupportActionBar().setLogo(R.drawable.ic_actionbar_logo);
    			activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            } 
    		else 
            {
                activity.getSupportActionBar().setLogo(R.drawable.no_image);
    			activity.getSupportActionBar().setDisplayShowTitleEnabled(true);

    			if (selectedGenreCategory != null)
            		activity.getSupportActionBar().setTitle(selectedGenreCategory.Name);
            }
    	} 
    }    
    
    
    /** Populates the genre or genre category list by default using cached data from the user session object.
     * 
     */
    protected void updateList() 
    {
    	// In category mode a non-empty session cache is used directly. An empty or null cache
    	// sends a request and returns early, leaving the list and action bar untouched until the
    	// reply calls updateList again.
    	if (itemsAdapter.inCategoriesMode)
    	{
    		if (session.User.GenreCategories != null && session.User.GenreCategories.size() > 0)
    		{
    			itemsAdapter.clear();
    			
    			for (GenreCategory genreCategory : session.User.GenreCategories)
    			{
    				itemsAdapter.add(genreCategory);
    			}
    		}
    		else
    		{
    			loadGenreCategories();
    			return;
    		}
    	}
    	else
    	{
	        // Genre mode rebuilds the list from the genres field, so the list shows nothing until
	        // genres arrive.
	        itemsAdapter.clear();
			
	        for (Genre genre: genres)
	        {
	        	itemsAdapter.add(genre);
	        }
    	}

        itemsAdapter.notifyDataSetChanged();
        updateActionBar();
    }
    
    
    /*
     * Pull to refresh will load the list of genre categories from the server, bypassing the cached copy.
     * @see uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener#onRefreshStarted(android.view.View)
     */
	@Override
	public void onRefreshStarted(View view) 
	{
		// Calls loadGenreCategories directly, skipping updateList's cache check, so the reply
		// replaces the cached categories. processQueuedIntent stops the refresh indicator.
		loadGenreCategories();
	}
    	    
	
	protected void loadGenreCategories()
    {
    	if (activity != null)
        {
    		try
            {
            	Log.d("Loading genre categories");
            	
            	// The mode is switched only when the categories arrive. Until then the UI
            	// state stays unchanged.
            	if (activity != null && activity.jangoService != null && itemsAdapter != null) 
                { 
                    activity.jangoService.genreCategories();
                }
            }
            catch (RemoteException ex)
            {
            	Log.e("Error getting genre categories", ex);
            }
        }
    }
	    
	    
    /**
     * Requests the genres of selectedGenreCategory and shows the progress dialog until the
     * API_CLIENT_GENRES reply hides it. A dialog retry reuses the last selected category.
     */
    protected void loadGenresByCategory()
    {
    	if (activity != null)
    	{
            try
            {
	            Log.d("Loading genres");
	            
	            if (activity != null && activity.jangoService != null && itemsAdapter != null) 
	            { 
	                // The mode changes now, but the list contents change only when the genres
	                // arrive and updateList runs.
	                itemsAdapter.inCategoriesMode = false;
	       		 	isStationInfoVisible = false;
	                activity.showProgressDialog();
	                activity.jangoService.Genres(selectedGenreCategory.Id);
	            }
            }
            catch (RemoteException ex)
            {
            	Log.e("Error getting genres", ex);
            }
    	}
    }
    
    
    /**
     * Sends the station-info request by station id when a station is selected, otherwise by genre
     * id. The progress dialog stays up until the reply arrives.
     */
    protected void loadStationInformation()
    {
    	try
    	{
            if (!requestInProgress)
            {
                Log.d("Loading station information");
                
            	if (activity != null && activity.jangoService != null)
                { 
                    // The flag is set before the send, so the catch below must clear it when the
                    // send fails.
                    requestInProgress = true;
                    activity.showProgressDialog();
                    
                    if (selectedStation != null)
                    {
                        activity.jangoService.stationInformation(selectedStation.Id, null);
                    }
                    else if (selectedGenre != null)
                    {
                    	activity.jangoService.stationInformation(null, selectedGenre.Id);
                    }                    
                }
            }
    	}
    	catch (RemoteException ex)
        {
        	requestInProgress = false;
        	Log.e("Error getting genres", ex);
        }
    }
    
    
    /**
     * Public entry point. Setting selectedStation makes its id win over any selectedGenre in the
     * request.
     */
    public void loadStationInformation(Station station)
    {
    	selectedStation = station;
    	
    	loadStationInformation();
    }
    
    
    /**
     * Fills the panel from stationInfo, and does nothing while stationInfo is null, such as after
     * processQueuedIntent drops a stale reply.
     */
    protected void showStationInformation()
    {
    	if (stationInfo != null)
	    {
	    	isStationInfoVisible = true;
	    	
	    	// Play is hidden when the selected station is already the session's current station,
	    	// compared by Id. When only a genre is selected, Play stays visible.
	    	if (session.currentStation != null && selectedStation != null && session.currentStation.Id.equals(selectedStation.Id))
	        	stationInfoPlay.setVisibility(View.GONE);
	    	else
	    		stationInfoPlay.setVisibility(View.VISIBLE);
	    	
	    	activity.getSupportActionBar().setTitle(stationInfo.Name);
	    	stationInfoPlay.setEnabled(true);
            stationInfoLayout.setVisibility(View.VISIBLE);
            stationInfoLayout.setClickable(true);
            
            // Exactly four album-art URLs give the 2x2 grid. Null or any other count falls back to
            // the single imageUrl view.
            if (stationInfo.albumArt != null && stationInfo.albumArt.size() == 4)
            {
            	Log.d("Show 2x2 album art");
            	stationInfoArtwork.setVisibility(View.GONE);
            	
            	for (int i = 0; i < stationInfoAlbumArt.length; i++)
                {
            		stationInfoAlbumArt[i].setVisibility(View.VISIBLE);
            		// URL i goes into view i.
            		Picasso.with(getActivity()).load(stationInfo.albumArt.get(i)).into(stationInfoAlbumArt[i]);
                }
            }
            else
            {
            	Log.d("Show 1x1 album art");
            	stationInfoArtwork.setVisibility(View.VISIBLE);
            	Picasso.with(getActivity()).load(stationInfo.imageUrl).into(stationInfoArtwork);
            	
            	for (int i = 0; i < stationInfoAlbumArt.length; i++)
                {
            		stationInfoAlbumArt[i].setVisibility(View.GONE);
                }
	        }
            
            stationInfoSummary.setText(StringHelper.capitalizeFirstLetter(stationInfo.Summary));
    		
    		// Joins artist names with commas. The separator is empty before the first name, so for
    		// example A, B, C becomes "A, B, C". An empty list leaves only the bold label.
    		StringBuilder builder = new StringBuilder();
    		String delim = "";
    		
    		for (Artist artist : stationInfo.Artists)
    		{
    			builder.append(delim + artist.Name); 
    			delim = ", ";
    		}
            
            stationInfoArtists.setText(Html.fromHtml("<b>Artists:</b> " + builder));
            
            // Loads the new similar stations and resets the carousel to its first page.
            similarStationsAdapter.setStations(stationInfo.similarStations);
            similarStationsAdapter.notifyDataSetChanged();
            similarStationsCarousel.setCurrentItem(0);
	    }
    }
    
    
	/**
	 * Clearing both selections here makes processQueuedIntent drop a station-info reply that
	 * arrives after the panel was closed.
	 */
	protected void hideStationInformation()
    {
    	isStationInfoVisible = false;
    	stationInfoLayout.setVisibility(View.INVISIBLE);
    	stationInfoLayout.setClickable(false);
        selectedGenre = null;
        selectedStation = null;
    }
	
	
	/**
	 * Asks the service to tune to stationInfo.Id. The API_CLIENT_TUNE_STATION reply then opens the
	 * player or shows an error.
	 */
	public void tuneStation()
    {
        try 
        {
            activity.showProgressDialog();
            
            if (stationInfo != null)
            {
            	Log.d("Tune user station '" + stationInfo.Name + "'");
            	activity.jangoService.tuneStation(stationInfo.Id, null, null);
            }
        } 
        catch (RemoteException ex) 
        {
            Log.e("Error tuning station", ex);
        }
    }
	
		
	/**
	 * Checks four queued replies in a fixed order: categories, genres, station info, tune. Each is
	 * handled on its own, so one call can process several. A reply with an error extra shows an
	 * error dialog with this fragment as the listener, while a results extra updates state.
	 */
	@Override
	public void processQueuedIntent()
	{
		if (activity != null)
		{
			Intent intent = activity.getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_GENRE_CATEGORIES");
			
			if (intent != null)
			{
				Log.d(intent.getAction());
				// The refresh indicator is stopped on every categories reply, success or error.
				pullToRefreshLayout.setRefreshComplete();
				
				if (intent.hasExtra("error")) 
				{
					activity.showIntentErrorMessage(intent, this);
				}
				else if (intent.hasExtra("results"))
	    		{
	    			// The new categories replace the session cache. The view then returns to the
	    			// category level with the station panel hidden.
	    			session.User.GenreCategories = intent.getParcelableArrayListExtra("results");
	    			itemsAdapter.inCategoriesMode = true;
	    			hideStationInformation();
	        		updateList();
	    		}
			}
			
			intent = activity.getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_GENRES");
			
			if (intent != null)
			{
				Log.d(intent.getAction());
				activity.hideProgressDialog();
				
				if (intent.hasExtra("error")) 
				{
					activity.showIntentErrorMessage(intent, this);
				}
				else if (intent.hasExtra("results"))
	    		{
					// If the user has already gone back to the categories, updateList shows those
					// instead and keeps the genres for later.
					genres = intent.getParcelableArrayListExtra("results");	        		
	        		updateList();
	    		}
			}
			
			intent = activity.getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_STATION_INFO");
			
			if (intent != null)
			{
				Log.d(intent.getAction());
				// Cleared first, so station-info taps work again after both error and success
				// replies.
				requestInProgress = false;
				activity.hideProgressDialog();
				
				if (intent.hasExtra("error")) 
				{
					activity.showIntentErrorMessage(intent, this);
				}
				else if (intent.hasExtra("results"))
	    		{
	        		stationInfo = intent.getParcelableExtra("results");
	        		
	        		// When the service sends no image, the tile image is used instead: the
	        		// selected station's first, then the genre's. A reply that arrives after
	        		// both were cleared is dropped.
	        		if (selectedStation == null && selectedGenre == null)
	        			stationInfo = null;
	        		else if (stationInfo.imageUrl == null)
	        			stationInfo.imageUrl = (selectedStation != null) ? selectedStation.imageUrl : selectedGenre.imageUrl;

	        		showStationInformation();
	    		}
			}
			
			intent = activity.getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_TUNE_STATION");
			
			if (intent != null)
			{
				Log.d(intent.getAction());
				// Play is re-enabled on every tune reply, success or error.
				stationInfoPlay.setEnabled(true);
				activity.hideProgressDialog();
				
				if (intent.hasExtra("error")) 
				{
					activity.showIntentErrorMessage(intent, this);
				}
				else
	    		{	            
		            // Opens PlayerActivity with those two extras, then finishes the host activity,
		            // so Back does not return to this screen.
		            Intent playerIntent = new Intent(activity, PlayerActivity.class);
		            playerIntent.putExtra("hideTrackInfo", true);
		            playerIntent.putExtra("startPlayer", true);
		            startActivity(playerIntent);
		            activity.finish();
	    		}
			}
		}
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.evdelio.android.fragments.AlertDialogFragment.AlertDialogListener#onDialogPositiveClick(com.evdelio.android.fragments.AlertDialogFragment)
	 */
	@Override
	public void onDialogPositiveClick(AlertDialogFragment dialog) 
	{
		// The dialog's tag is compared with the four action names, and a match re-sends that
		// request with the current selections.
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_GENRE_CATEGORIES"))
			loadGenreCategories();
		
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_GENRES"))
			loadGenresByCategory();
		
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_STATION_INFO"))
			loadStationInformation();
		
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_TUNE_STATION"))
			tuneStation();
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.evdelio.android.fragments.AlertDialogFragment.AlertDialogListener#onDialogNegativeClick(com.evdelio.android.fragments.AlertDialogFragment)
	 */
	@Override
	public void onDialogNegativeClick(AlertDialogFragment dialog) { }
	
	
	/**
	 * Backs both list levels. Each row is drawn as a category or a genre depending on
	 * inCategoriesMode.
	 */
	private class ItemsAdapter extends ArrayAdapter<IListItem> 
	{
	    /**
	     * ArrayAdapter uses this same list as its backing store, so add and clear calls on the
	     * adapter are visible in items.
	     */
	    private ArrayList<IListItem> items;
	    private int layoutResourceId;
	    public volatile boolean inCategoriesMode;
	    
	    /**
	     * Caches each row's child views in the row's tag, so recycled rows skip findViewById.
	     */
	    class ExploreViewHolder 
	    {
	        TextView itemName;
	        ImageView iconImage;
	        ImageView[] genreAlbumArt;
	        ImageView genreArtwork;
	        FrameLayout genreArtworkContainer;
	    }
	    	
	    public ItemsAdapter(Context context, int layoutResourceId, ArrayList<IListItem> items) 
	    {
	        super(context, layoutResourceId, items);
	        this.layoutResourceId = layoutResourceId;
	        this.items = items;
	        this.inCategoriesMode = true;
	    }
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        View row = convertView;
	        ExploreViewHolder holder = null;
	        IListItem item = null;
	
	        try
	        {
		        if (row == null) 
		        {
		            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            // The row is inflated without a parent, unlike onCreateView, which passes its
		            // container.
		            row = inflater.inflate(layoutResourceId, null);
		            
		            holder = new ExploreViewHolder();
		            holder.itemName = (TextView) row.findViewById(R.id.item_name);
		            holder.iconImage = (ImageView) row.findViewById(R.id.icon);
		            holder.genreAlbumArt = new ImageView[] { 
		            		(ImageView)row.findViewById(R.id.genre_album_art1),
		            		(ImageView)row.findViewById(R.id.genre_album_art2),
		            		(ImageView)row.findViewById(R.id.genre_album_art3),
		            		(ImageView)row.findViewById(R.id.genre_album_art4) 
		            };
		            holder.genreArtwork = (ImageView) row.findViewById(R.id.genre_artwork);
		            holder.genreArtworkContainer = (FrameLayout) row.findViewById(R.id.genre_artwork_container);

		            row.setTag(holder);
		        } 
		        else 
		        {
		            holder = (ExploreViewHolder)row.getTag();
		        }
		        
		        // A position past the end leaves item null, and the row keeps whatever it showed
		        // before.
		        if (position < items.size())
	           	   item = items.get(position);
		          
	            if (item != null)
	            { 	 
	                holder.itemName.setText(item.getName());
	            	
	                // Category rows get the arrow icon and no artwork. Genre rows get the info
	                // icon plus artwork, using the same four-or-single rule as the station panel.
	                if (inCategoriesMode)
	                {
	                    holder.iconImage.setImageResource(R.drawable.ic_arrow);
	                	holder.genreArtworkContainer.setVisibility(View.GONE);
	                }
	                else
	                {
	                	// A non-Genre item throws here, and the catch below logs the error.
	                	Genre genre = (Genre)item;
	                	holder.iconImage.setImageResource(R.drawable.ic_info);
	                	holder.genreArtworkContainer.setVisibility(View.VISIBLE);
	                	
	                	if (genre.albumArt != null && genre.albumArt.size() == 4)
	                    {
	                		holder.genreArtwork.setVisibility(View.GONE);
	                    	
	                    	for (int i = 0; i < holder.genreAlbumArt.length; i++)
	                        {
	                    		holder.genreAlbumArt[i].setVisibility(View.VISIBLE);
	                    		Picasso.with(getActivity()).load(genre.albumArt.get(i)).into(holder.genreAlbumArt[i]);
	                        }
	                    }
	                    else
	                    {
	                    	holder.genreArtwork.setVisibility(View.VISIBLE);
	                    	Picasso.with(getActivity()).load(genre.imageUrl).into(holder.genreArtwork);
	                    	
	                    	for (int i = 0; i < holder.genreAlbumArt.length; i++)
	                        {
	                    		holder.genreAlbumArt[i].setVisibility(View.GONE);
	                        }
	        	        }
	                }
	            }	          
	        }
	        catch (Exception ex)
	        {
	        	// Any failure is logged with the list size and position, and the row is still
	        	// returned.
	        	Log.e("items.size(): " + items.size() + "  position: " + position, ex);
	        }

	        return row;
	    }
	 }
}
