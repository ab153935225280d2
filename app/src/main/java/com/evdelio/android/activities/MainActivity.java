/*
 * Hosts three tabbed fragments (stations, explore, settings) under an artist search overlay that
 * slides down over them. Typing, the keyboard search key or the search button schedules a delayed
 * artist search on the service. Its reply arrives as a queued intent in processQueuedIntent, which
 * fills the result list; picking an artist tunes a station, and that reply opens PlayerActivity.
 * The flags inSearchMode and isLoading are shared with TabListener and gate tab switches, menu
 * items and the back key. lastFragmentTagSelected, set by TabListener, is how the activity finds
 * the fragment that receives forwarded menu items, service start and other intents.
 */
package com.evdelio.android.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.entities.Player;
import com.evdelio.android.entities.xml.Artist;
import com.evdelio.android.entities.xml.Station;
import com.evdelio.android.fragments.AlertDialogFragment;
import com.evdelio.android.fragments.ExploreFragment;
import com.evdelio.android.fragments.IBroadcastReceiverFragment;
import com.evdelio.android.fragments.SettingsFragment;
import com.evdelio.android.fragments.StationsFragment;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.carousel.ICarouselStationInfoActivity;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements AlertDialogFragment.AlertDialogListener, ICarouselStationInfoActivity {
	private Handler searchHandler = new Handler();
	/**
	 * Reads the field when it runs, not when posted, so the search uses the text as it stands once
	 * the delay has passed.
	 */
	private Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			searchArtists(searchField.getText().toString().trim());
		}
	};

	protected LinearLayout searchContainer;
	protected FrameLayout resultsBackground;
	protected FrameLayout resultsContainer;
	protected LinearLayout searchOverlay;
	protected EditText searchField;
	protected ImageButton searchButton;
	protected ListView searchResultsList;
	protected FrameLayout loadingLayout;

	/**
	 * True from the start of showProgressDialog until hideProgressDialog's fade-out ends; while
	 * true, menu items are refused and tab changes are undone.
	 */
	protected boolean isLoading;
	/**
	 * Set true before the overlay opens, and cleared only after it has fully closed, so tab
	 * callbacks fired by the navigation mode switches in toggleSearchMode see it as true and leave
	 * fragments alone.
	 */
	public boolean inSearchMode;
	/**
	 * Both written only when a tab's fragment is attached; the tag stays null until the first tab
	 * is selected, and getCurrentFragment returns null until then.
	 */
	protected String lastFragmentTagSelected;
	protected int lastTabSelected;
	protected Artist selectedArtist;
	/**
	 * Replaced by each search reply; item clicks index it by list position, which works because
	 * the adapter's names are built from it in the same order.
	 */
	protected ArrayList<Artist> searchResults;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("onCreate");
		setContentView(R.layout.main);

		searchContainer = (LinearLayout)findViewById(R.id.search_container);
		resultsBackground = (FrameLayout)findViewById(R.id.results_background);
		resultsContainer = (FrameLayout)findViewById(R.id.results_container);
		searchOverlay = (LinearLayout)findViewById(R.id.search_overlay);
		searchField = (EditText)findViewById(R.id.search_field);
		searchButton = (ImageButton)findViewById(R.id.search_button);
		searchResultsList = (ListView)findViewById(R.id.search_results_list);
		loadingLayout = (FrameLayout)findViewById(R.id.loading_layout);
		isLoading = false;
		inSearchMode = false;
		// Setting a click listener, even a null one, makes the view clickable, so the loading
		// layer swallows touches meant for the views beneath it.
		loadingLayout.setOnClickListener(null);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.Tab tab1 = getSupportActionBar().newTab();
		tab1.setText(R.string.stations);
		// Each tag string is the fragment manager tag TabListener uses to find, add, attach and
		// detach that tab's fragment.
		tab1.setTabListener(new TabListener<StationsFragment>(this, "stations", StationsFragment.class));
		getSupportActionBar().addTab(tab1);
		ActionBar.Tab tab2 = getSupportActionBar().newTab();
		tab2.setText(R.string.explore);
		tab2.setTabListener(new TabListener<ExploreFragment>(this, "explore", ExploreFragment.class));
		getSupportActionBar().addTab(tab2);
		ActionBar.Tab tab3 = getSupportActionBar().newTab();
		tab3.setText(R.string.settings);
		tab3.setTabListener(new TabListener<SettingsFragment>(this, "settings", SettingsFragment.class));
		getSupportActionBar().addTab(tab3);

		searchResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				selectedArtist = searchResults.get(position);
				tuneStation();
			}
		});

		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String artistName = searchField.getText().toString().trim();
				// Only trimmed text longer than AUTOCOMPLETE_MIN_LENGTH schedules a search; if
				// that constant were 2, "ab" schedules nothing and "abc" does. Shorter text does
				// not cancel a search already pending.
				if (artistName != null && artistName.length() > Constants.AUTOCOMPLETE_MIN_LENGTH) {
					postSearchArtistHandler();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action is consumed; returning false for other actions
				// leaves them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideSoftKeyboard();
					postSearchArtistHandler();
					handled = true;
				}
				return handled;
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("Search button clicked");
				hideSoftKeyboard();
				postSearchArtistHandler();
			}
		});

		// Restores the tab index saved by onSaveInstanceState, defaulting to the first tab.
		if (savedInstanceState != null) {
			getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("selectedTab", 0));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedTab", getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("Menu item selected");
		boolean result = false;

		// While the progress layer is up every menu item is ignored, including quit and return to
		// player.
		if (isLoading) {
			return false;
		} else {
			switch (item.getItemId()) {
			case android.R.id.home:
				// toggleSearchMode switches to standard navigation while the overlay is open, so
				// there the home item closes the search; in tab mode it belongs to the current
				// fragment.
				if (getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_STANDARD) {
					toggleSearchMode(); 
					result = true;
				} else {
					result = getCurrentFragment().onOptionsItemSelected(item);
				}
				break;		
			case R.id.search:
				toggleSearchMode(); 
				result = true;
				break;
			case R.id.return_player:
				returnToPlayer();
				result = true;
				break;
			case R.id.expire_cookies:
				expireCookies();
				result = true;
				break;
			case R.id.reset_ads_frequency_cap:
				resetAdsFrequencyCap();
				result = true;
				break;
			case R.id.quit:
				Close();
				result = true;
				break;
			default:
				result = getCurrentFragment().onOptionsItemSelected(item);
				break;
			}
		}

		return result;
	}

	@Override
	public void onServiceStarted() {
		super.onServiceStarted();
		Log.d("onServiceStarted");
		getCurrentFragment().onServiceStarted();
	}

	public void returnToPlayer() {
		Log.d("Return to player");
		// Does nothing unless the player has started; finish removes this activity so back does
		// not return here.
		if (Player.getInstance().IsStarted) {
			hideSoftKeyboard();
			startActivity(new Intent(this, PlayerActivity.class));
			finish();
		}
	}

	/**
	 * Created once per tab; it holds that tab's fragment and swaps it in and out of
	 * fragment_container as tabs change.
	 */
	public static class TabListener<T extends Fragment> implements ActionBar.TabListener {
		private final MainActivity mActivity;
		private final String mTag;
		private final Class<T> mClass;
		private final Bundle mArgs;
		private Fragment mFragment;

		public TabListener(MainActivity activity, String tag, Class<T> clz) {
			this(activity, tag, clz, null);
		}

		public TabListener(MainActivity activity, String tag, Class<T> clz, Bundle args) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
			mArgs = args;

			// A fragment with this tag can already exist, for example after the activity is
			// recreated; detaching it leaves it out of view until its tab is selected and it is
			// attached again.
			mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);

			if (mFragment != null && !mFragment.isDetached()) {
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				ft.detach(mFragment);
				ft.commit();
			}
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// While searching, the action bar is in standard mode and tab callbacks are ignored,
			// so the fragment shown before the search stays attached behind the overlay.
			if (!mActivity.inSearchMode) {
				if (mActivity.isLoading && tab.getPosition() != mActivity.lastTabSelected) {
					Log.d("isLoading=true (currentTab=" + tab.getPosition() + ")");

					// While the progress overlay is up, a tab change is undone by selecting
					// lastTabSelected again. That re-selection calls back here with a matching
					// position, so it does not loop and re-attaches that tab's fragment.
					Log.d("Reselecting tab " + mActivity.lastTabSelected);
					mActivity.getSupportActionBar().getTabAt(mActivity.lastTabSelected).select();
				} else {
					// The first selection creates the fragment and adds it under its tag; later
					// selections reattach the same instance, keeping its state.
					if (mFragment == null) {
						Log.d("Create fragment " + mTag);
						mFragment = Fragment.instantiate(mActivity, mClass.getName(), mArgs);
						ft.add(R.id.fragment_container, mFragment, mTag);
					} else {
						Log.d("Attach fragment " + mTag);
						ft.attach(mFragment);
					}
					mActivity.lastFragmentTagSelected = mTag;
					mActivity.lastTabSelected = tab.getPosition();
				}
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Skipped in search mode for the same reason as in onTabSelected.
			if (!mActivity.inSearchMode && mFragment != null) {
				Log.d("Detach fragment " + mTag);
				ft.detach(mFragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Ignore
		}
	}

	public void tuneStation() {
		try {
			if (this.selectedArtist == null) {
				Log.d("No station selected");
			} else {
				Log.d("Tune artist station '" + this.selectedArtist.Name + "'");
				hideSoftKeyboard();
				// The progress layer is shown before the request; processQueuedIntent hides it
				// when the tune-station reply arrives.
				showProgressDialog();
				// Tunes by artist id alone; the other two arguments are passed as null.
				jangoService.tuneStation(null, this.selectedArtist.Id, null);
			}
		} catch (Exception ex) {
			Log.e("Error tuning station", ex);
		}
	}

	/**
	 * The cast assumes each tab's fragment implements IBroadcastReceiverFragment.
	 */
	protected IBroadcastReceiverFragment getCurrentFragment() {
		IBroadcastReceiverFragment result;
		if (lastFragmentTagSelected == null) {
			result = null;
		} else {
			result = (IBroadcastReceiverFragment)getSupportFragmentManager().findFragmentByTag(lastFragmentTagSelected);
		}
		return result;
	}

	@Override
	protected synchronized void processQueuedIntent() {
		// Checks for a search reply first, then a tune reply, and forwards to the current fragment
		// only when neither is queued, so each call handles at most one of the activity's own
		// intents.
		Intent intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_SEARCH_ARTIST");
		if (intent != null) {
			Log.d(intent.getAction());
			
			if (intent.hasExtra("error")) {
				Log.d("Search artist error: " + intent.getStringExtra("error"));
			} else if (intent.hasExtra("results")) {
				// Only the names are shown, copied in order, so a clicked row's position picks the
				// matching Artist.
				searchResults = intent.getParcelableArrayListExtra("results");

				ArrayList<String> results = new ArrayList<String>();
				for (Artist artist : searchResults) {
					results.add(artist.Name);
				}

				searchResultsList.setAdapter(new ArrayAdapter<String>(this, R.layout.stations_list_item, R.id.station_name, results));

				// Showing the list and hiding the dim background means background taps no longer
				// reach searchResultsBackgroundClicked.
				resultsContainer.setVisibility(View.VISIBLE);
				resultsBackground.setVisibility(View.GONE);
			}
		} else {
			intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_TUNE_STATION");
			if (intent != null) {
				Log.d(intent.getAction());
				// Hidden for both success and error, before either path runs.
				hideProgressDialog();
				 
				if (intent.hasExtra("error")) {
					showIntentErrorMessage(intent, this);
				} else {
					Intent playerIntent = new Intent(this, PlayerActivity.class);
					// Tells PlayerActivity to start playback and hide the track info.
					playerIntent.putExtra("hideTrackInfo", true);
					playerIntent.putExtra("startPlayer", true);
					startActivity(playerIntent);
					finish();
				}
			} else {
				IBroadcastReceiverFragment fragment = getCurrentFragment();
				if (fragment != null) {
					fragment.processQueuedIntent();
				}
			}
		}
	}

	private void postSearchArtistHandler() {
		if (inSearchMode) {
			// Removing the pending run before posting again debounces input: three keystrokes
			// inside AUTOCOMPLETE_DELAY give one search, run with the final text. Outside search
			// mode nothing is posted.
			searchHandler.removeCallbacks(searchRunnable);
			searchHandler.postDelayed(searchRunnable, Constants.AUTOCOMPLETE_DELAY);
		}
	}

	public void searchResultsBackgroundClicked(View view) {
		// Acts only while the overlay is open.
		if (inSearchMode) {
			Log.d("Close search overlay");
			toggleSearchMode();
		}
	}

	public void toggleSearchMode() {
		if (!inSearchMode) {
			Log.d("Show search overlay");
			// Set before navigation leaves tab mode so the resulting tab unselection is ignored by
			// TabListener.
			inSearchMode = true;
			searchField.setText("");
			if (Build.VERSION.SDK_INT < 11) {
				getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				resultsContainer.setVisibility(View.INVISIBLE);
				resultsBackground.setVisibility(View.VISIBLE);
				searchContainer.setVisibility(View.VISIBLE);
				searchOverlay.setVisibility(View.VISIBLE);
			} else {
				AnimatorSet animatorSet = new AnimatorSet();
				ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(searchContainer, "alpha", 0f, 1f).setDuration(100);
				// The overlay starts one search bar height above its place and slides down over
				// 400 ms, after the 100 ms fade-in of the search bar.
				ObjectAnimator slideAnim = ObjectAnimator.ofFloat(searchOverlay, "translationY", -searchContainer.getHeight(), 0).setDuration(400);

				alphaAnim.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
						resultsContainer.setVisibility(View.INVISIBLE);
						resultsBackground.setVisibility(View.VISIBLE);
						searchContainer.setVisibility(View.VISIBLE);
						// The overlay is kept invisible while the bar fades in and becomes visible
						// only when the slide begins from its offset position.
						searchOverlay.setVisibility(View.INVISIBLE);
					}
				});

				slideAnim.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						searchOverlay.setVisibility(View.VISIBLE);
					}
				});

				animatorSet.play(slideAnim).after(alphaAnim);
				animatorSet.start();
			}
		} else {
			Log.d("Hide search overlay");
			// inSearchMode is cleared after returning to tab mode, so the tab reselection that
			// switch causes is ignored and the already attached fragment stays.
			if (Build.VERSION.SDK_INT < 11) {
				resultsContainer.setVisibility(View.INVISIBLE);
				searchContainer.setVisibility(View.INVISIBLE);
				searchOverlay.setVisibility(View.INVISIBLE);
				hideSoftKeyboard();
				getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				inSearchMode = false;
			} else {
				AnimatorSet animatorSet = new AnimatorSet();
				ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(searchContainer, "alpha", 1f, 0f).setDuration(100);
				ObjectAnimator slideAnim = ObjectAnimator.ofFloat(searchOverlay, "translationY", 0, -searchContainer.getHeight()).setDuration(400);

				animatorSet.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						resultsContainer.setVisibility(View.INVISIBLE);
						searchContainer.setVisibility(View.INVISIBLE);
						searchOverlay.setVisibility(View.INVISIBLE);
						hideSoftKeyboard();
						getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
						inSearchMode = false;
					}
				});

				// Closing reverses the opening order: slide up for 400 ms, then fade out for 100
				// ms, with the cleanup in onAnimationEnd after both.
				animatorSet.play(alphaAnim).after(slideAnim);
				animatorSet.start();
			}
		}
	}

	protected void searchArtists(String artistName) {
		try {
			// Empty text after trimming sends no request; a search that was scheduled for longer
			// text but runs after it was deleted ends here.
			if (artistName != null && artistName.length() > 0) {
				jangoService.searchArtist(artistName);
			}
		} catch (RemoteException ex) {
			Log.e("Error searching artists", ex);
		}
	}

	@Override
	public void loadStationInformation(Station station) {
		IBroadcastReceiverFragment fragment = getCurrentFragment();
		// Station information is passed on only when the explore tab's fragment is the current
		// one.
		if (fragment != null && fragment instanceof ExploreFragment) {
			((ExploreFragment)fragment).loadStationInformation(station);
		}
	}

	@Override
	public synchronized void showProgressDialog() {
		// A second call while already loading does nothing, so one hide undoes any number of
		// shows.
		if (!isLoading) {
			Log.d("Show progress dialog");
			isLoading = true;
			if (Build.VERSION.SDK_INT < 11) {
				loadingLayout.setVisibility(View.VISIBLE);
			} else {
				ObjectAnimator animator = ObjectAnimator.ofFloat(loadingLayout, "alpha", 0, 1).setDuration(250);
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						loadingLayout.setVisibility(View.VISIBLE);
					}
				});
				animator.start();
			}
		}
	}

	@Override
	public synchronized void hideProgressDialog() {
		if (isLoading) {
			Log.d("Hide progress dialog");
			// On newer platforms isLoading stays true until the 250 ms fade-out ends, so menu
			// items and tab changes remain blocked during the fade.
			if (Build.VERSION.SDK_INT < 11) {
				loadingLayout.setVisibility(View.GONE);
				isLoading = false;
			} else {
				ObjectAnimator animator = ObjectAnimator.ofFloat(loadingLayout, "alpha", 1, 0).setDuration(250);
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						loadingLayout.setVisibility(View.GONE);
						isLoading = false;
					}
				});
				animator.start();
			}
		}
	}

	@Override
	public void onDialogPositiveClick(AlertDialogFragment dialog) {
		// A positive click on a dialog tagged with the tune-station action retries tuneStation
		// with the same selected artist.
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_TUNE_STATION")) {
			tuneStation();
		}
	}

	@Override
	public void onDialogNegativeClick(AlertDialogFragment dialog) {
		// User cancelled the dialog
	}

	@Override
	public void onBackPressed() {
		// Back closes an open search overlay instead of leaving the activity.
		if (!inSearchMode) {
			super.onBackPressed();
		} else {
			toggleSearchMode();
		}
	}
}
