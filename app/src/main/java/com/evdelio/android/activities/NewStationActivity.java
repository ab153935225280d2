/*
 * Lets the user search artists by name and tune a station for a chosen artist, with a button that
 * opens GenreStationsActivity. Typing schedules a search through searchHandler after SEARCH_DELAY
 * without changes, while the keyboard search action runs one at once. Both paths go to
 * searchArtists, whose BackgroundTask replaces the shared Artists list and calls updateList. A
 * voiceActionQuery intent extra, read in onResume or onServiceStarted, fills the search box, runs
 * a search and sets autoPlay, so that a single match starts playing through startPlayer. The
 * adapter and all listeners are set up in onServiceStarted, not in onCreate.
 */
package com.evdelio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdelio.android.R;
import com.evdelio.android.entities.Artist;
import com.evdelio.android.entities.Artists;
import com.evdelio.android.entities.IListItem;
import com.evdelio.android.util.IAsyncTaskRunnable;
import com.evdelio.android.util.ItemAdapter;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

public class NewStationActivity extends ServiceClientActivity {
	
	/**
	 * Debounce in milliseconds: each text change cancels the pending search and reposts it, so
	 * typing a, b and c 300 ms apart runs one search, 1000 ms after c.
	 */
	private static final long SEARCH_DELAY = 1000;
	
	/**
	 * Backing list of the artist adapter; searchArtists replaces its contents in place.
	 */
	private ArrayList<IListItem> Artists = new ArrayList<IListItem>();
	private ListView lstArtists;
	private EditText txtSearchArtist;
	private Button btnGenreStations;
	private ItemAdapter artistAdapter;
	private TextView lblArtistsListEmpty;
	private ScrollView searchMessageLayout;
	private LinearLayout resultsLayout;
	/**
	 * Set only by a voice query, and cleared once that search succeeds, so later searches never
	 * play by themselves.
	 */
	private boolean autoPlay = false;
	
	private Handler searchHandler = new Handler();
	/**
	 * Reads the box when it fires, not when it is posted, so the search uses the latest text,
	 * trimmed.
	 */
	private Runnable searchRunnable = new Runnable() {				
		public void run() {
			searchArtists(txtSearchArtist.getText().toString().trim());
		}
			
	};
	
	/*
	 * (non-Javadoc)
	 * @see com.evdelio.android.activities.ServiceClientActivity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_station);
		lstArtists = (ListView)findViewById(R.id.artists);
		txtSearchArtist = (EditText)findViewById(R.id.search_artist);
		btnGenreStations = (Button)findViewById(R.id.genre_stations);
		lblArtistsListEmpty = (TextView)findViewById(R.id.artists_list_empty);
		searchMessageLayout = (ScrollView)findViewById(R.id.message_layout);
		resultsLayout = (LinearLayout)findViewById(R.id.results_layout);
	}
	
	/* (non-Javadoc)
	 * @see com.evdelio.android.activities.ServiceClientActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		String voiceActionsQuery = this.getIntent().getStringExtra("voiceActionQuery");
		// Handled here only when the service is already available; otherwise the extra stays on
		// the intent for onServiceStarted to read.
		if(voiceActionsQuery != null && voiceActionsQuery.length() > 0 && jangoService != null) {
			Log.d("NewStationActivity.onResume(): Voice Actions Query = [" + voiceActionsQuery + "]");
			// Removing the extra stops a later resume, or onServiceStarted, from running the same
			// voice search again.
			this.getIntent().removeExtra("voiceActionQuery");
			autoPlay = true;
			txtSearchArtist.setText(voiceActionsQuery);
			searchArtists(voiceActionsQuery);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.evdelio.android.activities.ServiceClientActivity#onNewIntent(android.content.Intent)
	 */
	@Override
	public void onNewIntent(Intent intent) {			 
	    // Without this, getIntent in onResume would still return the intent that first started the
	    // activity and would miss a new voice query.
	    setIntent(intent);
	}
	
    public void onServiceStarted() {
    	super.onServiceStarted();
    	Log.d("NewStationActivity.onServiceStarted()");	
    	artistAdapter = new ItemAdapter(this, R.layout.list_item_icon_left, R.drawable.ic_play, Artists);
		lstArtists.setAdapter(artistAdapter);
       
		lstArtists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Play			
				artistAdapter.isLoading = true;
				artistAdapter.loadingPosition = position;
				artistAdapter.loadingMessageId = R.string.loading_station;
				startPlayer( (Artist) Artists.get((int)position) );
			}  
       	});
		
		txtSearchArtist.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Cancelling first keeps at most one search pending.
				searchHandler.removeCallbacks(searchRunnable);
				searchHandler.postDelayed(searchRunnable, SEARCH_DELAY);
			}
		});
		
		txtSearchArtist.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Hides the keyboard and drops any pending debounced search, so the same text
					// is not searched twice.
					InputMethodManager in = (InputMethodManager) NewStationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(txtSearchArtist.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					searchHandler.removeCallbacks(searchRunnable);
					searchArtists(v.getText().toString().trim());
					handled = true;
				}
				return handled;
			}
		});
		
		btnGenreStations.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				NewStationActivity.this.startActivity(new Intent(NewStationActivity.this, GenreStationsActivity.class));				
			}
		});
		
		// Until the first updateList, the message area is shown and the results area is hidden.
		searchMessageLayout.setVisibility(View.VISIBLE);
		resultsLayout.setVisibility(View.GONE);
		
		// Same voice-query handling as onResume, for when the service was not available there.
		String voiceActionsQuery = this.getIntent().getStringExtra("voiceActionQuery");
		if(voiceActionsQuery != null && voiceActionsQuery.length() > 0) {
			Log.d("NewStationActivity.onServiceStarted(): Voice Actions Query = [" + voiceActionsQuery + "]");
			this.getIntent().removeExtra("voiceActionQuery");
			autoPlay = true;
			txtSearchArtist.setText(voiceActionsQuery);
			searchArtists(voiceActionsQuery);
		}
	}
	
	private void startPlayer(final Artist artist) {
		if(artist != null) {
			Log.d("NewStationActivity.startPlayer(): Artist = [" + artist.Name + "]");
			backgroundTask = new BackgroundTask(new IAsyncTaskRunnable() {
				public int run() {
					// Preset, so a thrown RemoteException returns 14; onPostExecute acts only on
					// 0.
					int errorCode = 14;
					try {
						errorCode = jangoService.CreateTuneStation(null, artist.Id, null);
					} catch (RemoteException ex) {
						Log.e("NewStationActivity.startPlayer(): Error tuning station", ex);
					}
					return errorCode;
				}

				public void onPreExecute() {
					artistAdapter.notifyDataSetChanged();					
				}

				public void onPostExecute(int errorCode) {
					artistAdapter.isLoading = false;
						if (errorCode == 0) {
						// On success the player opens and this activity closes; otherwise the
						// row's loading state is cleared and the list stays.
						NewStationActivity.this.startActivity(new Intent(NewStationActivity.this, PlayerActivity.class));
						NewStationActivity.this.finish();
					}
				}
			});
			backgroundTask.setActivity(this);    	
	    	backgroundTask.setProgressDialogVisible(false);
	    	backgroundTask.execute();
		}	
	}
	
	private void searchArtists(final String artistName) {
		final ArrayList<IListItem> results = new ArrayList<IListItem>();
		// One-element array used as a flag the anonymous task can set; true means Artists must be
		// replaced by results, even when results is empty.
		final boolean[] clearList = new boolean[1];
		backgroundTask = new BackgroundTask(new IAsyncTaskRunnable() {
			public int run() {
				Artists tempArtists = null;
				try {
					tempArtists = jangoService.SearchArtist(artistName);
					// A nonzero service code is returned as it is, with the flag unset, so the
					// current list and view are left alone; a null result throws on this access
					// and is caught below.
					if(tempArtists.errorCode != 0)
						return tempArtists.errorCode;
				} catch (Exception ex) {
					Log.e("NewStationActivity.searchArtists(): artistName=[" + artistName + "] - Error searching artists", ex);
					// Artists is changed later on the UI thread, and the adapter is notified
					// in updateList().
					clearList[0] = true;
					// With the flag set and results empty, onPostExecute empties Artists and
					// updateList shows the no-matches message.
					return 17;
				}
				if (tempArtists != null) {
					clearList[0] = true;
					for(Artist artist: tempArtists.ArtistsList) {
						results.add((IListItem) artist);			
					}
				}
				return 0;				
			}

			public void onPreExecute() {
				
			}

			public void onPostExecute(int errorCode) {
				// Artists changes only here, after the search, by being cleared and refilled in
				// place so the adapter keeps the same list.
				if (clearList[0]) {
					Artists.clear();
					Artists.addAll(results);
				}
				if (errorCode == 0) {
					updateList();
					// Auto-play needs exactly one match: a voice query that finds one artist
					// starts it at once, while one that finds three only shows the list; either
					// way autoPlay is cleared.
					if(Artists.size() == 1 && autoPlay == true) {
						autoPlay = false;
						startPlayer( (Artist) Artists.get(0) );
					}
					autoPlay = false;
				} else if (clearList[0]) {
					updateList();
				}
			}
		});
		backgroundTask.setActivity(this);    	
    	backgroundTask.setProgressDialogVisible(false);
    	backgroundTask.execute();
	}
	
	protected void updateList() {
		searchMessageLayout.setVisibility(View.GONE);
		resultsLayout.setVisibility(View.VISIBLE);
		// An empty list shows the no-matches text, built from the trimmed search box, in place of
		// the list.
		if (Artists != null && Artists.size() > 0) {
			lstArtists.setVisibility(View.VISIBLE);
			lblArtistsListEmpty.setVisibility(View.GONE);
			artistAdapter.notifyDataSetChanged();
		} else {
			String message = getString(R.string.no_matches_artist, txtSearchArtist.getText().toString().trim());
			artistAdapter.clear();
			artistAdapter.notifyDataSetChanged();
			lstArtists.setVisibility(View.GONE);
			lblArtistsListEmpty.setText(message);
			lblArtistsListEmpty.setVisibility(View.VISIBLE);
		}
	}
}
