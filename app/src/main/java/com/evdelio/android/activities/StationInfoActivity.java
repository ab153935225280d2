/*
 * Shows the details of one station and lets the user tune it. onCreate takes the station from the
 * intent extra or from the session, then wires the views and an initially empty similar-stations
 * carousel. Once the service is up, loadStationInformation sends a request and shows a progress
 * dialog. The reply arrives as a queued intent in processQueuedIntent, which stores stationInfo
 * and calls showStationInformation to fill the views. A tune request is answered the same way and
 * opens PlayerActivity. requestInProgress stops a second info request until the first reply is
 * handled, and error dialogs retry the failed call through onDialogPositiveClick.
 */
package com.evdelio.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdelio.android.R;
import com.evdelio.android.entities.xml.Artist;
import com.evdelio.android.entities.xml.Genre;
import com.evdelio.android.entities.xml.IListItem;
import com.evdelio.android.entities.xml.Station;
import com.evdelio.android.entities.xml.StationInformation;
import com.evdelio.android.fragments.AlertDialogFragment;
import com.evdelio.android.util.AspectLockedFrameLayout;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;
import com.evdelio.android.util.carousel.CarouselPagerAdapter;
import com.evdelio.android.util.carousel.ICarouselStationInfoActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class StationInfoActivity extends BaseActivity 
	implements AlertDialogFragment.AlertDialogListener, ICarouselStationInfoActivity {		

	// List adapters
	protected ItemsAdapter itemsAdapter;		
	/**
	 * Besides holding the similar stations, this adapter is also registered as the carousel's page
	 * change listener.
	 */
	protected CarouselPagerAdapter similarStationsAdapter;
	
	// Station information
	protected StationInformation stationInfo;
			
	// Station information controls
	protected LinearLayout stationInfoLayout;
	protected TextView stationInfoSummary;
	protected TextView stationInfoArtists;
	protected ImageButton stationInfoPlay;		
	protected ImageView stationInfoArtwork;
	/**
	 * These four views form a 2x2 grid that is used only when the station has exactly four album
	 * art URLs; otherwise the single stationInfoArtwork view is shown.
	 */
	protected ImageView[] stationInfoAlbumArt;
	protected AspectLockedFrameLayout stationInfoArtworkContainer;
		
	// Similar stations carousel   	
	protected ViewPager similarStationsCarousel;
			
	/**
	 * Set when a station info request is sent and cleared only when the station info reply is
	 * processed, so loadStationInformation does nothing while it is true.
	 */
	private volatile boolean requestInProgress = false;
	
	// Selected genre and station info
	public Genre selectedGenre;
	/**
	 * In loadStationInformation, selectedStation takes precedence; selectedGenre is used only when
	 * this is null.
	 */
	public Station selectedStation;
	
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.station_info);
            
        // Configure layout objects
        stationInfoLayout = (LinearLayout)findViewById(R.id.station_information);
        stationInfoArtworkContainer = (AspectLockedFrameLayout)findViewById(R.id.artwork_container);
        stationInfoArtwork = (ImageView)findViewById(R.id.artwork);      
        // The array order matches the indexes of stationInfo.albumArt used in
        // showStationInformation.
        stationInfoAlbumArt = new ImageView[] {
        	(ImageView)findViewById(R.id.artwork_album_art1),
        	(ImageView)findViewById(R.id.artwork_album_art2),
        	(ImageView)findViewById(R.id.artwork_album_art3),
        	(ImageView)findViewById(R.id.artwork_album_art4)
        };
        stationInfoPlay = (ImageButton)findViewById(R.id.play);
        stationInfoSummary = (TextView)findViewById(R.id.summary);
        stationInfoArtists = (TextView)findViewById(R.id.station_artists);
        similarStationsCarousel = (ViewPager)findViewById(R.id.similar_stations_carousel);
                        
        // Configure click handler for stationInfoPlay
        stationInfoPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Taps before the info has loaded are ignored. The button is disabled to block
				// repeated taps and is enabled again in onResume.
				if (stationInfo != null) {
					stationInfoPlay.setEnabled(false);
					Log.d("Tune station " + stationInfo.Id);					
					tuneStation();							
				}
			}        	
        });       
		
		// Get selected station, if given
		Intent intent = getIntent();		 
		// With no extra, the session's current station is used. updateActionBar reads
		// selectedStation.Name, so one of the two must supply a station.
		if (intent.hasExtra("selectedStation"))
			selectedStation = (Station)intent.getParcelableExtra("selectedStation");					
		else
			selectedStation = session.currentStation;				
					
        // Set up ViewPager to display carousel of similar stations
	    similarStationsCarousel.setOffscreenPageLimit(5);
	    // A negative margin makes neighbouring pages overlap, so several carousel items show at
	    // once. onResume later replaces this value with the negative of the measured height.
	    similarStationsCarousel.setPageMargin(convertDip2Pixels(-200));
	    
        // Set action bar style
        updateActionBar();
        	
        // Create adapter for similar stations carousel
        similarStationsAdapter = new CarouselPagerAdapter(
        	this, 
        	similarStationsCarousel, 
    		getSupportFragmentManager(), 
    		new ArrayList<Station>(), 
    		similarStationsCarousel.getId()
    	);
        
        // Assign adapter to carousel
        similarStationsCarousel.setAdapter(similarStationsAdapter);
	    
        // Enable page change listeners
	    similarStationsCarousel.setOnPageChangeListener(similarStationsAdapter);
	    
	    // Set aspect ratio for 1x1 artwork images
	    stationInfoArtworkContainer.setAspectRatio(1.0);
    }

    /**
     * OnResume method
     */
    @Override
	public void onResume() {
	    super.onResume();
	    
		// Re-enable play button
		stationInfoPlay.setEnabled(true);
	
        // Resize viewpager after layout finished setting up view
		ViewTreeObserver vto = similarStationsCarousel.getViewTreeObserver(); 
        // The carousel's size is only known after layout, so this listener reads it then and
        // removes itself, which means it runs once per resume. For example, a carousel 300 px high
        // gets a page margin of -300.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        	@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
        	@Override
            public void onGlobalLayout() {                     
                int height = similarStationsCarousel.getHeight();
                int width = similarStationsCarousel.getWidth();
                similarStationsCarousel.setPageMargin(-height);                    
                
                // removeOnGlobalLayoutListener exists from API 16 on; older releases only have the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= 16) {
                	similarStationsCarousel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                	similarStationsCarousel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                
                Log.d("(width, height) = (" + width + ", " + height + ")");
            }
        });
	}
		
	/**
	 * Load data from service
	 */
	@Override
	public void onServiceStarted() {				
		super.onServiceStarted();
		// The request needs the bound service, so loading starts here rather than in onCreate.
		loadStationInformation();
	}	
	
	/**
	 * Update action bar settings
	 */
	private void updateActionBar() {
		getSupportActionBar().setLogo(R.drawable.no_image);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(selectedStation.Name);				
	}
	
    /**
     * Handle back action button clicks
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
    	
    	// Back action
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation goes explicitly to PlayerActivity and finishes this screen,
                // matching onBackPressed.
                startActivity(new Intent(this, PlayerActivity.class));
                finish();
                result = true;
                break;
            default:
           		result = super.onOptionsItemSelected(item);
           		break;
        }
        
        return result;
    }
            
	/**
	 * Get station information
	 */
	protected void loadStationInformation() {
		try {
			if (!requestInProgress) {
				requestInProgress = true;
				
				Log.d("Loading station information");
		    	
			    // When the service is null, no request is sent.
			    if (jangoService != null) {
			    	showProgressDialog();
			    	// The station id is sent when a station is selected, and the genre id
			    	// otherwise; if neither is set, no request is made.
			    	if (selectedStation != null)
			    		jangoService.stationInformation(selectedStation.Id, null);
			    	else
			    		if (selectedGenre != null)
			    			jangoService.stationInformation(null, selectedGenre.Id);
			    }
			}
		} catch (RemoteException ex) {
			Log.e("Error getting genres", ex);
		}
	}	
	
	/** 
	 * Load selected station
	 */
	@Override
	public void loadStationInformation(Station station) {		
		// Replaces the selection and reloads, but the reload is skipped while an earlier request
		// is still in flight.
		selectedStation = station;
		loadStationInformation();		
	}
			
	/**
	 * Show station information
	 */
	protected void showStationInformation() {		
		if (stationInfo != null) {
			// The play button is hidden when the selected station is already the session's current
			// station, because there is nothing to tune.
			if (session.currentStation != null && session.currentStation.Id.equals(selectedStation.Id))
				stationInfoPlay.setVisibility(View.GONE);
			else
				stationInfoPlay.setVisibility(View.VISIBLE);
			
			getSupportActionBar().setTitle(stationInfo.Name);
			stationInfoLayout.setVisibility(View.VISIBLE);
			stationInfoLayout.setClickable(true);
												                       			
			// Exactly four URLs fill the 2x2 grid. Any other count, or a null list, falls back to
			// the single imageUrl image.
			if (stationInfo.albumArt != null && stationInfo.albumArt.size() == 4) {
				Log.d("Show 2x2 album art");
				
				stationInfoArtwork.setVisibility(View.GONE);
				
				for (int i=0;i<stationInfoAlbumArt.length;i++) {
					stationInfoAlbumArt[i].setVisibility(View.VISIBLE);										
					
					Picasso.with(this)
        		        .load(stationInfo.albumArt.get(i))
        		        .into(stationInfoAlbumArt[i]);
				}								
			} else {
				Log.d("Show 1x1 album art");
				
				stationInfoArtwork.setVisibility(View.VISIBLE);
				
        		Picasso.with(this)
        		        .load(stationInfo.imageUrl)
        		        .into(stationInfoArtwork);
        		
        		// Hide four-image version of album art
				for (int i=0;i<stationInfoAlbumArt.length;i++) {
					stationInfoAlbumArt[i].setVisibility(View.GONE);										
				}														
			}
			
			stationInfoSummary.setText(StringHelper.capitalizeFirstLetter(stationInfo.Summary));
			
			// The separator is empty for the first name only, so artists A and B give "A, B".
			String separator = "";
			StringBuilder artists = new StringBuilder();
			for (Artist artist : stationInfo.Artists) {
				artists.append(separator + artist.Name);
				separator = ", ";
			}				
			
			// Html.fromHtml renders the "Artists:" label in bold ahead of the joined names.
			stationInfoArtists.setText(Html.fromHtml("<b>Artists:</b> " + artists));
			
			similarStationsAdapter.setStations(stationInfo.similarStations);
			similarStationsAdapter.notifyDataSetChanged();
			// Returns the carousel to its first page after the station list is replaced.
			similarStationsCarousel.setCurrentItem(0);
			
		}
	}
		
	/**
	 * Tune station
	 */
	public void tuneStation() {
		try {	    	
			// The dialog is hidden when the tune reply is handled in processQueuedIntent.
			showProgressDialog();
			
			if (stationInfo != null) {
				Log.d("Tune user station '" + stationInfo.Name + "'");
		    	jangoService.tuneStation(stationInfo.Id, null, null);	
			}
		} catch (RemoteException ex) {
			Log.e("Error tuning station", ex);
		}		
	}
	
	/**
	 * Handle intents received from JangoService
	 */
	@Override
	public void processQueuedIntent() {
		Intent result = null;
										
    	result = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_STATION_INFO");
		if (result != null) {
			Log.d(result.getAction());
			// The flag is cleared for both error and success replies, so a retry from the error
			// dialog can send a new request.
			requestInProgress = false;
			hideProgressDialog();			
			if (result.hasExtra("error"))
				showIntentErrorMessage(result, this);
			else
			if (result.hasExtra("results")) {				
				stationInfo = (StationInformation)result.getParcelableExtra("results");
				// When the reply carries no image, the image of the selected station is used, or
				// of the selected genre if no station is set.
				if (stationInfo.imageUrl == null)		
					stationInfo.imageUrl = (selectedStation != null ? selectedStation.imageUrl : selectedGenre.imageUrl);					
				showStationInformation();
			}					
		}
		
		result = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_TUNE_STATION");
		if (result != null) {
			Log.d(result.getAction());
			hideProgressDialog();	
			if (result.hasExtra("error"))
				showIntentErrorMessage(result, this);
			else {
				// The two extras are passed to PlayerActivity, and this screen is finished so it
				// is not left behind on the back stack.
				Intent intent = new Intent(this, PlayerActivity.class);
				intent.putExtra("hideTrackInfo", true);
                intent.putExtra("startPlayer", true);
				startActivity(intent);
				finish();
			}
		}					
	}
		
    /**
     * Retry the failed request when the alert dialog is confirmed
     */
	@Override
	public void onDialogPositiveClick(AlertDialogFragment dialog) {		
		// The dialog tag is the action name of the failed request, so a confirm repeats the
		// matching call.
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_STATION_INFO"))
			loadStationInformation();
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_TUNE_STATION"))			
			tuneStation();
	}
	
	@Override
	public void onDialogNegativeClick(AlertDialogFragment dialog) {		
	}
	
    /**
     * Handle back button clicks
     */
    @Override
    public void onBackPressed() {
    	startActivity(new Intent(this, PlayerActivity.class));
		finish();
	}

    /**
     * Items adapter
     */
    private class ItemsAdapter extends ArrayAdapter<IListItem> {  
    	private ArrayList<IListItem> items;
        private int layoutResourceId;
        /**
         * Chooses the row icon: an arrow while true, an info icon when false.
         */
        public volatile boolean inCategoriesMode;
                
        public ItemsAdapter(Context context, int layoutResourceId, ArrayList<IListItem> items) {  
            super(context, layoutResourceId, items);
            this.layoutResourceId = layoutResourceId;  
            this.items = items;
            this.inCategoriesMode = true;
        }  
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {      	
        	ExploreViewHolder holder = null;  
        	IListItem item = null;
        	View rowView = convertView; 
        	
        	try {
	            // This is a view holder pattern: a newly inflated row caches its child views in
	            // its tag, and recycled rows read them back instead of searching again.
	            if(rowView == null) {  
	                LayoutInflater inflater = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));  
	                rowView = inflater.inflate(layoutResourceId, null); 
	                
	                holder = new ExploreViewHolder();  
	                holder.itemName = (TextView)rowView.findViewById(R.id.item_name);                
	                holder.iconImage = (ImageView)rowView.findViewById(R.id.icon);
	                
	                rowView.setTag(holder);  
	            } else {  
	                holder = (ExploreViewHolder)rowView.getTag();  
	            }  
	            
	            // For a position beyond the list, item stays null and the row is returned without
	            // changing its text.
	            if (position < items.size())
	            	item = (IListItem)items.get(position);
	            
	            if (item != null) {            
	            	holder.itemName.setText(item.getName());  
	            	            	
	            	holder.iconImage.setImageResource(inCategoriesMode ?
	            		R.drawable.ic_arrow : R.drawable.ic_info);	            	
	            }
	            
        	} catch(Exception ex) {  
        		// Any exception is logged with the list size and position, and the row is still
        		// returned as it stands.
        		Log.e("items.size(): " + items.size() + "  position: " + position, ex);
        	} 
            
            return rowView;  
        }  
        
        class ExploreViewHolder {  
        	TextView itemName;  
    	    ImageView iconImage;  
        }  
    }     
}
