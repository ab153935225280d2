/*
 * Shows a two-level browser: a list of genre categories and, once one is picked, the genres in it,
 * with the ViewSwitcher flipping between the two lists. onServiceStarted fetches the categories. A
 * category click runs loadGenresByCategory, and a genre click runs startPlayer, which tunes a
 * station and opens PlayerActivity. Each load is a BackgroundTask in three steps: onPreExecute
 * puts a single placeholder row in loading state, run fills the shared auxList from jangoService,
 * and onPostExecute copies auxList into the visible list only when run returned 0. insideCategory
 * records which list is showing, so back navigation returns to the categories first.
 */
package com.evdelio.android.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evdelio.android.R;
import com.evdelio.android.entities.Genre;
import com.evdelio.android.entities.GenreCategories;
import com.evdelio.android.entities.GenreCategory;
import com.evdelio.android.entities.Genres;
import com.evdelio.android.entities.IListItem;
import com.evdelio.android.service.JangoProxy;
import com.evdelio.android.util.IAsyncTaskRunnable;
import com.evdelio.android.util.ItemAdapter;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

public class GenreStationsActivity extends ServiceClientActivity {
	
	protected ListView lstCategories;
	protected ListView lstGenres;
	protected ViewSwitcher viewSwitcher;
	protected ItemAdapter categoriesAdapter;
	protected ItemAdapter genresAdapter;
	protected TextView categoryName;
	/**
	 * Backing lists for the two adapters; they are cleared and refilled in place and then the
	 * adapter is notified, so each adapter keeps pointing at the same list object.
	 */
	protected ArrayList<IListItem> categories = new ArrayList<IListItem>();
	protected ArrayList<IListItem> genres = new ArrayList<IListItem>();
	/**
	 * Scratch list that getCategories and getGenresByCategoryId clear on entry and fill;
	 * onPostExecute copies out of it, so a later fetch cannot change what is shown.
	 */
	protected ArrayList<IListItem> auxList = new ArrayList<IListItem>();
	/**
	 * True while the genres list is showing; onBackPressed reads it to decide between going back
	 * and finishing.
	 */
	protected boolean insideCategory;
	
	/*
	 * (non-Javadoc)
	 * @see com.evdelio.android.activities.ServiceClientActivity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.genre_stations);	
		insideCategory = false;
		
		categoryName = (TextView)findViewById(R.id.category_name);
		lstCategories = (ListView)findViewById(R.id.categories);
		lstGenres = (ListView)findViewById(R.id.genres_by_category);
		viewSwitcher = (ViewSwitcher)findViewById(R.id.viewswitcher);
		
		// Setup Categories Listview
		categoriesAdapter = new ItemAdapter(this, R.layout.list_item_icon_right, R.drawable.ic_arrow, categories);
		lstCategories.setAdapter(categoriesAdapter);		
		lstCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks are ignored while the loading row is shown, so the placeholder
				// GenreCategory at position 0 is never loaded as a category.
				if (!categoriesAdapter.isLoading) {
					loadGenresByCategory((GenreCategory) categories.get((int)position) );
					insideCategory = true;
				}
			}  
       	});
		
		// Setup Genres Listview 
		genresAdapter = new ItemAdapter(this, R.layout.list_item_icon_left, R.drawable.ic_play, genres);
		lstGenres.setAdapter(genresAdapter);		
		lstGenres.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Play		
				if(!genresAdapter.isLoading) {
					// Marks the clicked row as loading and blocks further genre clicks until
					// startPlayer's onPostExecute clears isLoading.
					genresAdapter.isLoading = true;
					genresAdapter.loadingPosition = position;
					genresAdapter.loadingMessageId = R.string.loading_station;
					startPlayer( (IListItem)genres.get((int)position) );
				}
			}  
       	});
		
	}
	/*
	 * (non-Javadoc)
	 * @see com.evdelio.android.activities.ServiceClientActivity#onServiceStarted()
	 */
	
    public void onServiceStarted() {
    	super.onServiceStarted();
    	backgroundTask= new BackgroundTask(new IAsyncTaskRunnable() {
			public void onPreExecute() {
				categoriesAdapter.isLoading = true;
				// Row 0 is the single empty GenreCategory added below, so the adapter draws the
				// loading message there while the fetch runs.
				categoriesAdapter.loadingPosition = 0;
				categoriesAdapter.loadingMessageId = R.string.loading;
				categories.clear();				
				categories.add( (IListItem) new GenreCategory());								
				categoriesAdapter.notifyDataSetChanged();
			}

			public int run() {
				JangoProxy.trackPageView("TopStation_JRA");
				// getCategories returns the auxList field itself, so this assignment keeps the
				// same list object.
				auxList = getCategories();
				if(auxList == null)
					return 16;				
				return 0;
			}

			public void onPostExecute(int errorCode) {
				categoriesAdapter.isLoading = false;
				// On a nonzero code the placeholder row stays in the list, but with isLoading
				// false.
				if (errorCode == 0) {
					categories.clear();
					for(IListItem genreCategory: auxList) {
						categories.add((IListItem) genreCategory);			
					}
					categoriesAdapter.notifyDataSetChanged();						
					lstCategories.requestFocus();
				}
			}
		});
    	backgroundTask.setActivity(this);    	
    	backgroundTask.setProgressDialogVisible(false);
    	backgroundTask.execute();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
	public boolean onKeyDown(int keyCode, KeyEvent event) {        
        // Build.VERSION.SDK is a string, hence the parse; below API level 5 the framework does not
        // call onBackPressed, so the first, non-repeated back press is routed there by hand.
        if (Integer.parseInt(Build.VERSION.SDK) < 5 && keyCode == KeyEvent.KEYCODE_BACK 
        		&& event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	public void onBackPressed() {
		// Inside a category, back returns to the category list and restores the title instead of
		// closing the activity.
		if (insideCategory == true) {
			viewSwitcher.showPrevious();
			categoryName.setText(R.string.genre_stations);
			insideCategory = false;
		} else {
			finish();
		}
	}
	
	private void loadGenresByCategory(final GenreCategory category) {
		backgroundTask = new BackgroundTask(new IAsyncTaskRunnable() {
			public void onPreExecute() {
				// The switch happens before the fetch, so the placeholder loading row shows on the
				// genres list while it loads.
				viewSwitcher.showNext();
				categoryName.setText(category.Name);
				genresAdapter.isLoading = true;
				genresAdapter.loadingPosition = 0;
				genresAdapter.loadingMessageId = R.string.loading;
				genres.clear();				
				genres.add( (IListItem) new Genre());								
				genresAdapter.notifyDataSetChanged();
			}

			public int run() {				
				// category.Id selects the genres; the result is again the shared auxList.
				auxList = getGenresByCategoryId(category.Id);
				if(auxList == null)
					return 16;	
				return 0;
			}

			public void onPostExecute(int errorCode) {
				genresAdapter.isLoading = false;
				if (errorCode == 0) {
					genres.clear();
					for(IListItem genre: auxList) {
						genres.add((IListItem) genre);			
					}					
					genresAdapter.notifyDataSetChanged();	
					lstGenres.requestFocus();
				}
			}
		});
		backgroundTask.setActivity(this);    	
    	backgroundTask.setProgressDialogVisible(false);
    	backgroundTask.execute();
	}
	
	private ArrayList<IListItem> getCategories() {
		try {
			// Cleared first, so a failed or empty response gives an empty list rather than
			// leftovers from the previous fetch.
			auxList.clear();
			GenreCategories genreCategories = jangoService.GenreCategoriesList();
			// A null response or a nonzero errorCode leaves the list empty; run still returns 0
			// because the list is not null, so the category list ends up empty.
			if (genreCategories != null && genreCategories.errorCode == 0) {
				for(IListItem genreCategory: genreCategories.CategoriesList) {
					auxList.add((IListItem) genreCategory);			
				}
			}
		} catch (RemoteException ex) {
			Log.e("GenreStationsActivity.getCategories(): Error getting categories list", ex);
		}
		return auxList;
	}
	
	private ArrayList<IListItem> getGenresByCategoryId(String categoryId) {
		try {
			auxList.clear();
			Genres genres = jangoService.GenresList(categoryId);
			if (genres != null && genres.errorCode == 0) {
				for(IListItem genre: genres.GenresList) {
					auxList.add((IListItem) genre);			
				}
			}
		} catch (RemoteException ex) {
			Log.e("GenreStationsActivity.getGenresByCategoryId(): Error getting genre list", ex);
		}
		return auxList;
	}
	
	private void startPlayer(final IListItem item) {
		if(item != null) {
			Log.d("GenreStationsActivity.startPlayer(): Genre = [" + item.getName() + "]");
			backgroundTask = new BackgroundTask(new IAsyncTaskRunnable() {
				public int run() {
					try {
						int errorCode = 0;
						// The CreateTuneStation argument slot is chosen by the item's simple class
						// name: a Genre id goes third and an Artist id second; for any other class
						// no call is made and 0 is returned.
						if(item.getClass().getSimpleName().equals("Genre"))
							errorCode = jangoService.CreateTuneStation(null, null, item.getId());
						else if(item.getClass().getSimpleName().equals("Artist"))
							errorCode = jangoService.CreateTuneStation(null, item.getId(), null);
						return errorCode;
					} catch (RemoteException ex) {
						Log.e("GenreStationsActivity.startPlayer(): Error tuning station", ex);
						// 14 is returned when the remote call throws; onPostExecute acts only on
						// 0.
						return 14;
					}
				}

				public void onPreExecute() {
					// The click handler already set isLoading and loadingPosition; this redraw
					// shows the loading message on the clicked row.
					genresAdapter.notifyDataSetChanged();					
				}

				public void onPostExecute(int errorCode) {
					genresAdapter.isLoading = false;
					if (errorCode == 0) {
						// On success the player opens and this activity finishes; on failure the
						// list stays and clicks work again.
						GenreStationsActivity.this.startActivity(new Intent(GenreStationsActivity.this, PlayerActivity.class));
						GenreStationsActivity.this.finish();
					}
				}
			});
			backgroundTask.setActivity(this);    	
	    	backgroundTask.setProgressDialogVisible(false);
	    	backgroundTask.execute();
		}	
	}
}
