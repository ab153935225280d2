/*
 * Runs the now-playing screen. It binds the layout's views and copies the shared Player singleton
 * and the session's current song and station into them. Button taps become player requests and
 * rating, track-info, station-info and email-share API calls. Player state arrives through the
 * onEventMainThread handlers for song-request, preroll, Facebook-message and playback events, and
 * through Player.Listener callbacks registered only between onResume and onPause. The dialogs
 * created here all report back to this class's dialog listener methods, which tell them apart by
 * fragment tag. Boolean flags track which overlays are up, and the handler drives the one-second
 * progress update, the five-second skip re-enable and the four-second volume auto-hide.
 */
package com.evdelio.android.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.facebook.FacebookException;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.Player.AudioType;
import com.evdelio.android.core.entities.xml.AirplayShareEmail;
import com.evdelio.android.core.entities.xml.Artist;
import com.evdelio.android.core.entities.xml.ArtistSongs;
import com.evdelio.android.core.entities.xml.Rating;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.core.entities.xml.StationInformation;
import com.evdelio.android.core.events.FacebookMessageCompletedEvent;
import com.evdelio.android.core.events.FacebookMessageStartedEvent;
import com.evdelio.android.core.events.PlayerCompletedEvent;
import com.evdelio.android.core.events.PlayerPausedEvent;
import com.evdelio.android.core.events.PlayerPlayingEvent;
import com.evdelio.android.core.events.PlayerPreparedEvent;
import com.evdelio.android.core.events.PlayerResumeDownloadEvent;
import com.evdelio.android.core.events.PrerollCompletedEvent;
import com.evdelio.android.core.events.PrerollStartedEvent;
import com.evdelio.android.core.events.SongRequestCompletedEvent;
import com.evdelio.android.core.events.SongRequestStartedEvent;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.ui.fragments.AlertDialogFragment;
import com.evdelio.android.ui.fragments.EditTextDialogFragment;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

/**
 * Acts as its own listener for alert dialogs, edit-text dialogs and the Player, so every result
 * comes back to methods of this class; protected hooks such as retryResumeDownload and
 * playbackCompleted can be overridden.
 */
public class PlayerActivity extends BaseActivity implements
	AlertDialogFragment.AlertDialogListener, EditTextDialogFragment.EditTextDialogListener, Player.Listener {
	
	protected LinearLayout playerLayout;
	
	protected LinearLayout facebookLayout;
	/**
	 * True from the moment the Facebook connect overlay starts sliding up until its slide-down
	 * ends; updatePlayer checks it so the overlay is not shown twice.
	 */
	protected boolean isfacebookConnectVisible;
	
	protected TextView artistName;
	protected TextView songName;
	protected TextView stationName;	
	
	protected FrameLayout loadingLayout;
	/**
	 * Set at once by showProgressDialog but cleared by hideProgressDialog only when the fade-out
	 * ends, so a show call during the 250 ms fade does nothing.
	 */
	protected volatile boolean isLoading;
	
	protected ImageView albumImage;
	
	protected LinearLayout airplayOverlay;
	protected ImageView airplayAlbumImage;
	protected ImageButton airplayThumbsUpButton;
	protected ImageButton airplayThumbsDownButton;
	protected TextView airplayMessage;
	
	protected FrameLayout volumeOverlay;
	protected SeekBar volumeBar;
	
	protected ImageButton thumbsUpButton;
	protected ImageButton thumbsDownButton;
	protected ImageButton playPauseButton;
	protected ImageButton skipButton;
	
	protected LinearLayout progressBarLayout;
	protected View progressBar;
	
	/**
	 * Shared singleton fetched in initLayout; this activity is its listener only between onResume
	 * and onPause.
	 */
	protected Player player;
	/**
	 * Redraws the progress bar and reposts itself every 1000 ms while the field is non-null;
	 * onDestroy nulls it, so a run already underway ends the chain instead of rescheduling.
	 */
	protected volatile Runnable progressBarRunnable = new Runnable() {
		public void run () {
			updateProgressBar();
			if (progressBarRunnable != null)
				handler.postDelayed(progressBarRunnable, 1000);
		}
	};
	/**
	 * Posted 5000 ms after a skip request; PrerollStartedEvent removes it so a preroll keeps the
	 * skip button off.
	 */
	protected volatile Runnable enableSkipButtonRunnable = new Runnable() {
		public void run () {
			skipButton.setEnabled(true);
		}
	};
	/**
	 * Becomes true as soon as the slide-up starts and false only after the slide-down ends; the
	 * volume menu item toggles on this flag.
	 */
	protected boolean isVolumeOverlayVisible;
	/**
	 * Auto-hide task; the seek bar listener cancels and reposts it on each change, so the overlay
	 * closes 4000 ms after the last adjustment.
	 */
	protected Runnable hideVolumeRunnable = new Runnable() {
		public void run () {
			hideVolumeOverlay();
		}
	};
	/**
	 * Set only by the airplay thumbs-up button and cleared whenever the airplay overlay is shown;
	 * when true, a successful thumbs up on an airplay song opens the feedback dialog instead of a
	 * toast.
	 */
	protected boolean askForFeedback;
	/**
	 * Holds the trimmed address that passed validation in onPositiveClick; shareEmail sends it.
	 */
	protected String sharedEmail;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// View binding lives in initLayout so onConfigurationChanged can redo it after replacing
		// the content view.
		initLayout();
	}
	
	/**
	 * Must run before any method that touches the view fields; calling it again replaces the
	 * content view, rebinds every field to the new views and fetches the player singleton again.
	 */
	private void initLayout () {
		setContentView(R.layout.activity_player);
		setSupportActionBar(findViewById(R.id.toolbar));
		
		playerLayout = findViewById(R.id.player_layout);
		
		facebookLayout = findViewById(R.id.facebook_layout);
		
		artistName = findViewById(R.id.artist_name);
		songName = findViewById(R.id.song_name);
		stationName = findViewById(R.id.station_name);
		
		loadingLayout = findViewById(R.id.loading_layout);
		
		albumImage = findViewById(R.id.album);
		
		airplayOverlay = findViewById(R.id.airplay_overlay);
		airplayAlbumImage = findViewById(R.id.airplay_album);
		airplayThumbsUpButton = findViewById(R.id.airplay_thumbs_up);
		airplayThumbsDownButton = findViewById(R.id.airplay_thumbs_down);
		airplayMessage = findViewById(R.id.airplay_message);
		
		volumeOverlay = findViewById(R.id.volume_overlay);
		volumeBar = findViewById(R.id.volume_bar);
		
		thumbsUpButton = findViewById(R.id.thumbs_up);
		thumbsDownButton = findViewById(R.id.thumbs_down);		
		playPauseButton = findViewById(R.id.play_pause);
		skipButton = findViewById(R.id.skip);
		
		progressBarLayout = findViewById(R.id.progress_bar_layout);
		progressBar = findViewById(R.id.progress_bar);
		
		player = Player.getInstance();
		
		// Needs the toolbar to be installed by setSupportActionBar above, since it works on
		// getSupportActionBar.
		updateActionBar();
		
		// The Facebook connect overlay's button logs in with the Facebook SDK itself; the listener
		// gets the result of the login to the API that follows.
		setupFacebookLoginButton(R.id.facebook_connect_button, new FacebookConnectListener() {
			// On success the screen is replaced: MainActivity is started and this activity
			// finishes.
			public void onSuccess() {
				Log.d("onSuccess");
				hideFacebookConnect();
				Log.d("User logged in. Loading stations");
				
				// Load stations
				startActivity(new Intent(PlayerActivity.this, MainActivity.class));
				finish();
			}
			// On failure the overlay is hidden and the error text is shown; the user stays on this
			// screen.
			public void onError(FacebookException error) {
				Log.d("onFailure");
				hideFacebookConnect();
				showMessageDialog(error.getMessage());
			}
		});
		
		// Passing a null listener still makes the layout clickable, so while it is visible it
		// absorbs taps meant for the player controls beneath it.
		loadingLayout.setOnClickListener(null);
		// The loading layout takes focus itself only when none of its children want it.
		loadingLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Touching the thumb cancels the pending auto-hide, so the overlay stays up while
				// the user drags.
				handler.removeCallbacks(hideVolumeRunnable);
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each change applies the volume and restarts the 4000 ms auto-hide. This also
				// happens when updatePlayer's setProgress moves the value. hideVolumeOverlay
				// ignores the timer when the overlay is already hidden.
				handler.removeCallbacks(hideVolumeRunnable);
				if (player != null)
					player.setVolume(progress);
				handler.postDelayed(hideVolumeRunnable, 4000);
			}
		});
	}
	
	@Override
	public void onResume () {
		super.onResume();
		
		// Registering here and clearing the listener in onPause limits Player callbacks to the
		// time the activity is in the foreground.
		player.setListener(this);
		
		// The extra is removed after use, so later resumes with the same intent do not start
		// playback again.
		if (getIntent().getBooleanExtra("startPlayer", false)) {
			Log.d("startPlayer");
			getIntent().removeExtra("startPlayer");
			player.startPlayer();
		}
		
		// Removing before posting keeps only one progress update chain queued.
		handler.removeCallbacks(progressBarRunnable);
		handler.postDelayed(progressBarRunnable, 1000);
		
		updatePlayer();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stops player callbacks and the progress updates while the screen is in the background;
		// onResume starts both again.
		player.setListener(null);
		
		handler.removeCallbacks(progressBarRunnable);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		handler.removeCallbacks(progressBarRunnable);
		progressBarRunnable = null;
	}
	
	@Override
	public void onServiceStarted () {
		try {
			// If the inherited startup throws, the app restarts from SplashActivity and this
			// screen closes.
			super.onServiceStarted();
		} catch(Exception e) {
			Log.e("Error loading player activity. Go to splash activity");
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.player, menu);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; any other item gets the superclass result.
        boolean superValue = true;
    	
    	switch (item.getItemId()) {
    		case android.R.id.home:
    			startActivity(new Intent(this, MainActivity.class));
    			break;
    		case R.id.edit_station:
    			editStation();
    			break;
    		case R.id.customize_station:
    			startActivity(new Intent(this, CustomizeStationActivity.class));
    			break;
    		case R.id.station_info:
    			// Opens information for the station now playing; on success this screen finishes.
    			loadStationInformation(session.currentStation);
    			break;
    		case R.id.quit:
    			shutDownService();
    			break;
    		case R.id.track_info:
    			loadTrackInfo();
    			break;
    		case R.id.volume:
    			// Toggles the volume overlay depending on isVolumeOverlayVisible.
    			if (isVolumeOverlayVisible)
    				hideVolumeOverlay();
    			else
    				showVolumeOverlay();
    			break;
    		default:
    			superValue = super.onOptionsItemSelected(item);
    			break;
    	}
    	
    	return superValue;
    }
    
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
		// Android calls this only for changes the activity declares it handles; for other changes
		// it recreates the activity and onCreate runs instead.
		super.onConfigurationChanged(newConfig);
		
		Log.d("onConfigurationChanged");
		
		// Reload layout
		initLayout();
		// initLayout leaves the new views empty, so updatePlayer copies the song, station, button
		// states and volume back into them.
		updatePlayer();
	}
	
    private void updateActionBar() {
    	getSupportActionBar().setLogo(R.drawable.ic_actionbar_logo);
    	// Use logo, show home and home as up
    	getSupportActionBar().setDisplayOptions(7);
    	getSupportActionBar().setDisplayShowCustomEnabled(false);
    	getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
	
	// Update currentSong and currentStation info
	protected void updatePlayer () {
		// Needs both the song and the station; if either is missing it only logs and leaves every
		// view as it was.
		if (session.currentSong == null || session.currentStation == null) {
			Log.e("currentSong == null ||\u00a0currentStation == null");
		} else {
			// During an airplay preroll, rating is blocked and the airplay overlay stays hidden.
			boolean playingPreroll = player.audioType == AudioType.AUDIO_AIRPLAY_PREROLL;
			
			artistName.setText(session.currentSong.Artist.Name);
			songName.setText(session.currentSong.Name);
			stationName.setText(session.currentStation.Name);
			albumImage.setImageBitmap(session.currentSong.Artist.imageBitmap);
			
			// Both thumbs are on only outside a preroll for a ratable, unrated song; for example,
			// a ratable, unrated song during a preroll gets both buttons off.
			thumbsUpButton.setEnabled(!playingPreroll && session.currentSong.IsRatable && !session.currentSong.IsRated);
			thumbsDownButton.setEnabled(!playingPreroll && session.currentSong.IsRatable && !session.currentSong.IsRated);
			// The overlay checks below run after the text is set, so showAirplayOverlay can
			// replace the station line with the artist's origin.
			updatePlayPauseButton();
			
			// Show facebook connect overlay
			if (player.audioType == AudioType.AUDIO_FACEBOOK_CONNECT
				&& !isfacebookConnectVisible)
				showFacebookConnect();
			
			// Show airplay overlay
			if (session.currentSong.IsAirplay && !playingPreroll && !session.currentSong.IsRated)
				showAirplayOverlay(false);
			else
				hideAirplayOverlay();
			
			// setProgress fires the seek bar listener when the stored value differs, which passes
			// the same volume to the player and schedules the auto-hide.
			volumeBar.setProgress(preferences.getVolume());
		}
	}
	
	protected void updateProgressBar () {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)progressBar.getLayoutParams();

		int maxWidth = progressBarLayout.getWidth();
		
		int duration = player.getDuration();
		int currentPosition = player.getCurrentPosition();

		// The width grows in proportion to playback. With duration 200, position 50 and a 400 px
		// track, the bar gets (50 * 400) / 200 = 100 px. Multiplying before dividing keeps integer
		// precision, and a duration of 0 or less gives width 0 instead of a division by zero.
		params.width = (duration > 0) ? (currentPosition * maxWidth) / duration : 0;
		progressBar.setLayoutParams(params);
	}
	
	public synchronized void showProgressDialog () {	
		// Synchronized with hideProgressDialog and guarded by isLoading, so repeated show calls
		// from overlapping requests start only one fade-in.
		if (!isLoading) {
			Log.d("Show progress dialog");
			
			isLoading = true;

			// Below Honeycomb there are no property animators, so the layout just appears;
			// otherwise it becomes visible when the 250 ms fade-in starts.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				loadingLayout.setVisibility(View.VISIBLE);	
			else {	
				// Show progress dialog
				ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(loadingLayout, "alpha",
					0f, 1f).setDuration(250);
				alphaAnim.addListener(new AnimatorListenerAdapter() {
				    @Override public void onAnimationStart(Animator animation) {
				    	loadingLayout.setVisibility(View.VISIBLE);
				    }
				});
				alphaAnim.start();
			}
		}
	}
	
	public synchronized void hideProgressDialog () {		
		if (isLoading) {
			Log.d("Hide progress dialog");
			
			// Below Honeycomb the flag drops at once; otherwise it stays true until the fade-out
			// has finished and the layout is GONE.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				loadingLayout.setVisibility(View.GONE);
				isLoading = false;
			} else {
				// Hide progress dialog
				ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(loadingLayout, "alpha",
					1f, 0f).setDuration(250);
				alphaAnim.addListener(new AnimatorListenerAdapter() {
				    @Override public void onAnimationEnd(Animator animation) {
				    	loadingLayout.setVisibility(View.GONE);
				    	isLoading = false;
				    }
				});
				alphaAnim.start();
			}
		}
	}
	
	public void thumbsUpButtonClicked (View view) {
		Log.d("Thumbs up button clicked");
		// The airplay overlay closes before the request; rateCurrentSong(1) disables the thumbs
		// and shows the progress dialog.
		hideAirplayOverlay();
		rateCurrentSong(1);
	}
	
	public void thumbsDownButtonClicked (View view) {
		Log.d("Thumbs down button clicked");
		// Thumbs down only opens a confirmation tagged confirmThumbsDown; onPositiveButtonClick
		// sends the rating of -1 when the user agrees.
		AlertDialogFragment.createFromResourcesWithButtons(
			R.string.rate_song,
			R.string.are_you_sure,
			android.R.drawable.ic_dialog_info,
			R.string.yes,
			R.string.no,
			this).show(getSupportFragmentManager(), "confirmThumbsDown");
	}
	
	public void editStationButtonClicked (View view) {
		Log.d("Edit station button clicked");
		editStation();
	}
	
	public void playPauseButtonClicked (View view) {
		Log.d("Play/pause button clicked");
		// The player chooses between resuming and retrying; the icon changes only when a play or
		// pause event arrives.
		player.resumeOrRetry();
	}
	
	public void skipButtonClicked (View view) {
		Log.d("Skip button clicked");
		
		// Disable skip button for 5 seconds
		skipButton.setEnabled(false);
		
		// On this early return no re-enable is scheduled; the button comes back with the next
		// SongRequestCompletedEvent outside a preroll, or with showAirplayOverlay.
		if (player.audioType == AudioType.AUDIO_AIRPLAY_PREROLL
			|| player.requestInFlight) {
			Log.d("Skip ignored. Pre-roll or request in progress");
			return;
		}
		
		hideAirplayOverlay();
		
		// Asks the player for the next song with the reason "skip"; the song-request started and
		// completed events show and hide the progress dialog around it.
		player.requestSong("skip");
		
		// Re-enable skip button in 5 seconds
		handler.postDelayed(enableSkipButtonRunnable, 5000);
	}
	
	/**
	 * Sends a rating of 1 or -1 for the current song. After success, thumbs up marks the song
	 * rated and thumbs down skips to the next song. After failure, an error dialog tagged with the
	 * request lets the user retry, or on Cancel restores the buttons.
	 */
	protected void rateCurrentSong (final int rating) {
		try {
			// A null currentSong passes this test and reaches the rateSong call, which
			// dereferences it.
			if (session.currentSong != null && !session.currentSong.IsRatable)
				showToast(R.string.ratings_unavailable);
			else {
				showProgressDialog();
				thumbsUpButton.setEnabled(false);
				thumbsDownButton.setEnabled(false);
				// Rating is 1 for thumbs up and -1 for thumbs down. The buttons stay disabled
				// until the result or a dialog choice updates them.
				apiClient.rateSong(
					rating, session.currentSong.Artist.Id, session.currentSong.Id, session.currentSong.IsAirplay, new ApiClient.ResponseListener<Rating>() {
					@Override
					public void onSuccess(Rating result) {
						hideProgressDialog();
						if (rating > 0) {
							// askForFeedback is true only after the airplay thumbs-up button, so a
							// thumbs up from the main buttons on an airplay song gets the toast.
							if (session.currentSong.IsAirplay && askForFeedback) {
								airplayThumbsUpButton.setEnabled(false);
								airplayThumbsDownButton.setEnabled(false);
								
								thumbsUpButton.setEnabled(false);
								thumbsDownButton.setEnabled(false);
								
								airplayAskForFeedback();
							} else {
								showToast(R.string.this_song_will_play_more_often);
								
								thumbsUpButton.setEnabled(false);
								thumbsDownButton.setEnabled(false);
							}
							
							// Only a thumbs up marks the song rated; a thumbs down moves on to
							// another song instead.
							session.currentSong.IsRated = true;
						} else {
							showToast(R.string.this_song_will_not_play_again);
							
							thumbsUpButton.setEnabled(false);
							thumbsDownButton.setEnabled(false);
							
							// Reuses the skip path, which is ignored during a preroll or while
							// another request is in flight.
							skipButtonClicked(null);
						}
					}
					@Override
					public void onFailure(String errorMessage, int errorCode) {
						hideProgressDialog();
						// The error dialog's tag records which rating failed, so Retry and Cancel
						// in the dialog callbacks know what to redo or restore.
						if (rating > 0) {
							Log.d("Thumbs up error: " + errorMessage);
							showIntentErrorMessage("com.evdelio.android.JangoService.API_CLIENT_THUMBS_UP", errorMessage);
						} else {
							Log.d("Thumbs down error: " + errorMessage);
							showIntentErrorMessage("com.evdelio.android.JangoService.API_CLIENT_THUMBS_DOWN", errorMessage);
						}
					}
				});
			}
		} catch (Exception e) {
			Log.e("Error rating song", e);
		}
	}
	
	protected void editStation () {
		Log.d("Show edit station screen");
		startActivity(new Intent(this, EditStationActivity.class));
	}
	
	public void albumImageClicked (View view) {
		Log.d("Opening track info");
		loadTrackInfo();
	}
	
	protected void loadTrackInfo () {
		// Does nothing without a current song. The progress dialog stays up across both requests
		// and is hidden by whichever callback ends the chain.
		if (session.currentSong != null) {
			showProgressDialog();
			apiClient.getArtist(session.currentSong.Artist.Id, session.currentSong.Id, new ApiClient.ResponseListener<Artist>() {
				@Override
				public void onSuccess(Artist artist) {
					// Artist details are merged into the session copy first, so the info screen
					// has them even if the songs request fails.
					updateTrackInfo(artist);
					// The top songs tab shows the artist's songs.
					apiClient.getArtistSongs(session.currentSong.Artist, new ApiClient.ResponseListener<ArtistSongs>() {
						@Override
						public void onSuccess(ArtistSongs songs) {
							hideProgressDialog();
							session.currentSong.Artist.topSongs = songs.songs;
							showTrackInfo();
						}
						@Override
						public void onFailure(String errorMessage, int errorCode) {
							// If the song list fails, the info screen still opens, just without
							// top songs.
							hideProgressDialog();
							showTrackInfo();
						}
					});
				}
				@Override
				public void onFailure(String errorMessage, int errorCode) {
					hideProgressDialog();
					Log.d("Track info error: " + errorMessage);
					showIntentErrorMessage("com.evdelio.android.JangoService.API_CLIENT_TRACK_INFO", errorMessage);
				}
			});
		}
	}
	
	/**
	 * Uses the loading screen rather than the progress dialog. On success the information is
	 * stored on the station, which becomes session.station with no genre selected, and
	 * StationInfoActivity replaces this screen.
	 */
	public void loadStationInformation (final Station station) {
		Log.d("loadStationInformation: " + station.Name);
		showLoadingScreen();
		apiClient.getStationInfo(station.Id, null, new ApiClient.ResponseListener<StationInformation>() {
			@Override
			public void onSuccess(StationInformation stationInformation) {
				hideLoadingScreen();
				// StationInfoActivity reads the info of session.station.
				station.stationInformation = stationInformation;
				session.station = station;
				session.currentGenre = null;
				Intent intent = new Intent(PlayerActivity.this, StationInfoActivity.class);
				startActivity(intent);
				finish();
			}
			@Override
			public void onFailure(String errorMessage, int errorCode) {
				hideLoadingScreen();
				showMessageDialog(errorMessage);
			}
		});
	}
	
	protected void showTrackInfo () {
		Log.d("Show track info");
		
		// TrackInfoActivity shows the track info of session.currentSong.
		startActivity(new Intent(this, TrackInfoActivity.class));
	}
	
	protected void updateTrackInfo (Artist artist) {
		Log.d("Updating track info");
		
		// The lyrics, tweet, decades, origin, bio and similar stations that TrackInfoActivity
		// shows are read from the current song's artist.
		session.currentSong.Artist.mergeFrom(artist);
	}
	
	/**
	 * Empty hook run for each PlayerResumeDownloadEvent; subclasses may override it.
	 */
	protected void retryResumeDownload () {}
	
	/**
	 * Stops progress updates when playback completes; the next onResume starts them again.
	 */
	protected void playbackCompleted () {
		handler.removeCallbacks(progressBarRunnable);
	}
	
	protected void showFacebookConnect () {
		Log.d("Show facebook connect");
		
		// The slide starts one layout height below the final place; if the layout is not measured
		// yet, getHeight is 0 and the panel appears without sliding.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			facebookLayout.setVisibility(View.VISIBLE);
		else {
			// Slide up connect with facebook dialog
			ObjectAnimator translateAnim = ObjectAnimator.ofFloat(facebookLayout, "translationY",
				facebookLayout.getHeight(), 0).setDuration(400);
			translateAnim.addListener(new AnimatorListenerAdapter() {
			    @Override public void onAnimationStart(Animator animation) {
			    	facebookLayout.setVisibility(View.VISIBLE);
			    }
			});
			translateAnim.start();
		}
		
		// The flag is set at once, not when the animation ends, so an updatePlayer call during the
		// slide does not start a second one.
		isfacebookConnectVisible = true;
	}
	
	private void hideFacebookConnect () {
		Log.d("Hide facebook connect");
		
		// When the flag is already false, the layout is simply made invisible without animating.
		if (!isfacebookConnectVisible)
			facebookLayout.setVisibility(View.INVISIBLE);
		else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				facebookLayout.setVisibility(View.GONE);
				isfacebookConnectVisible = false;
			} else {		
				// Slide down connect with facebook dialog
				ObjectAnimator translateAnim = ObjectAnimator.ofFloat(facebookLayout, "translationY",
					0, facebookLayout.getHeight()).setDuration(400);
				translateAnim.addListener(new AnimatorListenerAdapter() {
				    @Override public void onAnimationEnd(Animator animation) {
				    	// INVISIBLE rather than GONE keeps the layout measured, so its height is
				    	// still there for the next slide-up.
				    	facebookLayout.setVisibility(View.INVISIBLE);
				    	isfacebookConnectVisible = false;
				    }
				});
				translateAnim.start();
			}
		}
	}
	
	public void facebookCancelButtonClicked (View view) {
		Log.d("Connect with facebook canceled");
		
        hideFacebookConnect();
	}
	
	public void AirplayThumbsUpButtonClicked (View view) {
		Log.d("Airplay thumbs up");
		// Set before the shared thumbs-up path, so a successful rating opens the feedback dialog.
		askForFeedback = true;
		thumbsUpButtonClicked(view);
	}
	
	public void AirplayThumbsDownButtonClicked (View view) {
		Log.d("Airplay thumbs down");
		// No feedback flag is set here; the airplay thumbs down goes through the same confirmation
		// as the main button.
		thumbsDownButtonClicked(view);
	}
	
	/**
	 * Fills the overlay from the current song and moves rating to the overlay's own buttons. The
	 * main thumbs are turned off, while play/pause and skip, which a preroll disables, are turned
	 * back on. animated is false when updatePlayer restores the screen and true after a preroll
	 * completes.
	 */
	protected void showAirplayOverlay (boolean animated) {
		Log.d("Show airplay overlay");
		
		artistName.setText(session.currentSong.Artist.Name);
		songName.setText(session.currentSong.Name);
		
		// Without an origin, the station line is left as it was.
		if (session.currentSong.Artist.Origin != null)
			stationName.setText(getString(R.string.airplay_location, session.currentSong.Artist.Origin));
		
		airplayAlbumImage.setImageBitmap(session.currentSong.Artist.imageBitmap);
		airplayMessage.setText(Html.fromHtml(getString(R.string.airplay_overlay_message)));
		
		airplayThumbsUpButton.setEnabled(session.currentSong.IsRatable && !session.currentSong.IsRated);
		airplayThumbsDownButton.setEnabled(session.currentSong.IsRatable && !session.currentSong.IsRated);
		
		thumbsUpButton.setEnabled(false);
		thumbsDownButton.setEnabled(false);
		playPauseButton.setEnabled(true);
		skipButton.setEnabled(true);
	
		if (!animated || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			airplayOverlay.setVisibility(View.VISIBLE);
		else {
			// Slide up airplay overlay
			ObjectAnimator translateAnim = ObjectAnimator.ofFloat(airplayOverlay, "translationY",
				airplayOverlay.getHeight(), 0).setDuration(400);
			translateAnim.addListener(new AnimatorListenerAdapter() {
			    @Override public void onAnimationStart(Animator animation) {
			    	airplayOverlay.setVisibility(View.VISIBLE);
			    }
			});
			translateAnim.start();
		}
		
		// Reset on every show, so the feedback prompt needs a fresh tap on the airplay thumbs-up
		// button.
		askForFeedback = false;
	}
	
	private void hideAirplayOverlay () {
		Log.d("Hide airplay overlay");
		
		// For non-airplay songs the overlay is hidden immediately.
		if (!session.currentSong.IsAirplay)
			airplayOverlay.setVisibility(View.INVISIBLE);
		else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				airplayOverlay.setVisibility(View.INVISIBLE);
			else {		
				// Slide down airplay overlay
				ObjectAnimator translateAnim = ObjectAnimator.ofFloat(airplayOverlay, "translationY",
					0, airplayOverlay.getHeight()).setDuration(400);
				translateAnim.addListener(new AnimatorListenerAdapter() {
				    @Override public void onAnimationEnd(Animator animation) {
				    	airplayOverlay.setVisibility(View.INVISIBLE);
				    }
				});
				translateAnim.start();
			}
		}
	}
	
	/**
	 * Tagged askForFeedbackDialog; its first button leads to showAskEmailDialog, and the second
	 * closes it with no further action.
	 */
	protected void airplayAskForFeedback () {
		AlertDialogFragment.createFromResourcesWithButtons(
			R.string.information,
			R.string.thanks_for_giving_your_feedback,
			android.R.drawable.ic_dialog_info,
			R.string.share_your_email_address,
			R.string.no_thanks,
			this).show(getSupportFragmentManager(), "askForFeedbackDialog");
	}
	
	/**
	 * Prefilled with the address in session.user; the result comes back to onPositiveClick under
	 * the tag askEmailDialog.
	 */
	protected void showAskEmailDialog () {
		EditTextDialogFragment.createWithResources(
			R.string.enter_your_email,
			R.string.email_address,
			true,
			0,
			session.user.Email,
			R.string.send,
			R.string.cancel,
			this).show(getSupportFragmentManager(), "askEmailDialog");
	}
	
	/**
	 * Sends sharedEmail with the current artist's id. hideProgressDialog in both callbacks does
	 * nothing when no progress dialog is up. A failure opens an error dialog tagged for email
	 * sharing.
	 */
	protected void shareEmail () {
		try {
			apiClient.shareByEmail(sharedEmail, session.currentSong.Artist.Id, new ApiClient.ResponseListener<AirplayShareEmail>() {
				@Override
				public void onSuccess(AirplayShareEmail result) {
					hideProgressDialog();
					showToast(R.string.thanks_for_your_support);
				}
				@Override
				public void onFailure(String errorMessage, int errorCode) {
					hideProgressDialog();
					Log.d("Share email error: " + errorMessage);
					showIntentErrorMessage("com.evdelio.android.JangoService.API_CLIENT_SHARE_EMAIL", errorMessage);
				}
			});
		} catch (Exception e) {
			Log.e("Error sending email", e);
		}
	}
	
	private void updatePlayPauseButton () {
		// The two checks come down to a pause icon while playing and a play icon otherwise; for
		// example, isPlaying true with isPaused false gives pause, and both false gives play.
		if (player.isPlaying()) {
			Log.d("Set pause drawable");
			playPauseButton.setImageResource(R.drawable.btn_player_pause);
		}
		
		// Show the 'play' state when paused, and also when neither playing nor paused
		if (player.isPaused()
			|| !player.isPaused() && !player.isPlaying())
		{
			Log.d("Set play drawable");
			playPauseButton.setImageResource(R.drawable.btn_player_play);
		}
	}
	
	// ************************************************************************
	// OVERLAYS
	// ************************************************************************
	
	protected void showVolumeOverlay () {
		// Ignored while visible, so a second call does not queue another auto-hide.
		if (!isVolumeOverlayVisible) {
			Log.d("Show volume overlay");
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				volumeOverlay.setVisibility(View.VISIBLE);
			else {
				// Slide up volume overlay
				ObjectAnimator translateAnim = ObjectAnimator.ofFloat(volumeOverlay, "translationY",
					volumeOverlay.getHeight(), 0).setDuration(250);
				translateAnim.addListener(new AnimatorListenerAdapter() {
				    @Override public void onAnimationStart(Animator animation) {
				    	volumeOverlay.setVisibility(View.VISIBLE);
				    }
				});
				translateAnim.start();
			}
			
			// Set right away, so a repeated menu tap during the slide-up hides the overlay rather
			// than showing it again.
			isVolumeOverlayVisible = true;
			
			// Hide volume overlay after 4 seconds
			handler.postDelayed(hideVolumeRunnable, 4000);
		}
	}
	
	protected void hideVolumeOverlay () {
		if (isVolumeOverlayVisible) {
			Log.d("Hide volume overlay");
			
			// Cancels the pending auto-hide, so a manual close is not followed by a second
			// slide-down.
			handler.removeCallbacks(hideVolumeRunnable);
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				volumeOverlay.setVisibility(View.GONE);
				isVolumeOverlayVisible = false;
			} else {
				// Slide down volume overlay
				ObjectAnimator translateAnim = ObjectAnimator.ofFloat(volumeOverlay, "translationY",
					0, volumeOverlay.getHeight()).setDuration(250);
				translateAnim.addListener(new AnimatorListenerAdapter() {
				    @Override public void onAnimationEnd(Animator animation) {
				    	volumeOverlay.setVisibility(View.GONE);
				    	isVolumeOverlayVisible = false;
				    }
				});
				
				translateAnim.start();
			}
		}
	}
	
	// ************************************************************************
	// END OVERLAYS
	// ************************************************************************
	
	/**
	 * Shows a request error with Retry and Cancel. The tag names the request, so a Retry click
	 * can repeat it.
	 */
	protected void showIntentErrorMessage (String action, String error) {
		Log.d("Intent error: " + error);
		AlertDialogFragment
			.createWithButtons(getString(R.string.error), error,
				android.R.drawable.ic_dialog_alert, getString(R.string.retry), getString(R.string.cancel), this)
			.show(getSupportFragmentManager(), action);
	}
	
	@Override
	public void onPositiveButtonClick (AlertDialogFragment dialog) {
		// Each tag maps to one action. A failed thumbs up retries the rating, and a failed thumbs
		// down reopens its confirmation. A failed track-info load reloads it, and a confirmed
		// thumbs down sends -1. The feedback and invalid-email dialogs open the email prompt. Tags
		// not listed get no action.
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_THUMBS_UP"))
			thumbsUpButtonClicked(null);
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_THUMBS_DOWN"))
			thumbsDownButtonClicked(null);
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_TRACK_INFO"))
			loadTrackInfo();
		if (dialog.getTag().equals("confirmThumbsDown"))
			rateCurrentSong(-1);
		if (dialog.getTag().equals("askForFeedbackDialog"))
			showAskEmailDialog();
		if (dialog.getTag().equals("askEmailNotValid"))
			showAskEmailDialog();
	}
	
	@Override
	public void onNegativeButtonClick (AlertDialogFragment dialog) {
		// Cancel after a failed rating re-enables the thumbs that rateCurrentSong turned off,
		// unless the song is unratable or already rated.
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_THUMBS_UP") || dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_THUMBS_DOWN")) {
			thumbsUpButton.setEnabled(session.currentSong.IsRatable && !session.currentSong.IsRated);
			thumbsDownButton.setEnabled(session.currentSong.IsRatable && !session.currentSong.IsRated);
		}
	}
	
	@Override
	public void onNeutralButtonClick (AlertDialogFragment dialog) { }
	
	@Override
	public void onPositiveClick (EditTextDialogFragment dialog,
		String value) {
		// The value is trimmed before checking, so an address with surrounding spaces passes. An
		// empty or invalid one opens an error dialog tagged askEmailNotValid, whose Retry reopens
		// the prompt.
		if (dialog.getTag().equals("askEmailDialog")) {
			String email = value.trim();
			if (email != null && email.length() > 0 && StringHelper.isValidEmail(email)) {
				sharedEmail = email;
				shareEmail();
			} else {
				Log.d("Email not valid");
				AlertDialogFragment.createFromResourcesWithButtons(
					R.string.error,
					R.string.you_need_to_enter_a_valid_email_please_try_again,
					android.R.drawable.ic_dialog_alert,
					R.string.retry,
					R.string.cancel,
					this).show(getSupportFragmentManager(), "askEmailNotValid");
			}
		}
	}
	
	@Override
	public void onNegativeClick (EditTextDialogFragment dialog,
			String value) { }
	
	public void onEventMainThread (SongRequestStartedEvent event) {
		Log.d("SongRequestStartedEvent received");
		// Each song request shows the progress dialog; the matching completed event hides it.
		showProgressDialog();
	}
	
	// Update currentSong and currentStation when song arrives
	public void onEventMainThread (SongRequestCompletedEvent event) {
		Log.d("SongRequestCompletedEvent received");
		// Skip stays disabled while a preroll plays; showAirplayOverlay turns it back on when the
		// preroll completes.
		if (player.audioType != AudioType.AUDIO_AIRPLAY_PREROLL)
			skipButton.setEnabled(true);
		hideProgressDialog();
		updatePlayer();
	}
	
	public void onEventMainThread (PrerollStartedEvent event) {
		Log.d("PrerollStartedEvent received");
		// Cancelling the pending re-enable keeps skip off for the whole preroll, along with rating
		// and play/pause.
		handler.removeCallbacks(enableSkipButtonRunnable);
		thumbsUpButton.setEnabled(false);
		thumbsDownButton.setEnabled(false);
		playPauseButton.setEnabled(false);
		skipButton.setEnabled(false);
	}
	
	public void onEventMainThread (PrerollCompletedEvent event) {
		Log.d("PrerollCompletedEvent received");
		// Animated, unlike the call from updatePlayer; this also re-enables the controls that the
		// preroll-started event turned off.
		showAirplayOverlay(true);
	}
	
	public void onEventMainThread (FacebookMessageStartedEvent event) {
		Log.d("FacebookMessageStartedEvent received");
		showFacebookConnect();
	}
	
	public void onEventMainThread (FacebookMessageCompletedEvent event) {
		Log.d("FacebookMessageCompletedEvent received");
		// Both overlays close when the Facebook message ends.
		hideAirplayOverlay();
		hideFacebookConnect();
	}
	
	public void onEventMainThread (PlayerPreparedEvent event) {
		Log.d("PlayerPreparedEvent received");
		playerStateChanged();
	}
	
	public void onEventMainThread (PlayerPausedEvent event) {
		Log.d("PlayerPausedEvent received");
		playerStateChanged();
	}
	
	public void onEventMainThread (PlayerPlayingEvent event) {
		Log.d("PlayerPlayingEvent received");
		playerStateChanged();
	}
	
	/**
	 * Shared by the prepared, paused and playing events.
	 */
	protected void playerStateChanged () {
		hideProgressDialog();
		updatePlayPauseButton();	
		
		// Reset tunedIn flag once audio tracks (either music or ads) are loaded
		session.currentStation.tunedIn = false;
	}
	
	public void onEventMainThread (PlayerCompletedEvent event) {
		Log.d("PlayerCompletedEvent received");
		playbackCompleted();
	}
	
	public void onEventMainThread (PlayerResumeDownloadEvent event) {
		Log.d("PlayerResumeDownloadEvent received");
		retryResumeDownload();
	}
    
    // ************************************************************************
    // PLAYER LISTENER
    // ************************************************************************
    
    // Playback was held here only while an ad showed; with no ads the player always continues.
    public boolean confirmAudioChange (AudioType audioType, Runnable callback) {
    	Log.d("playerWillStart");
    	boolean continuePlayer = true;
    	
    	Log.d("Continue player: " + continuePlayer);
    	return continuePlayer;
    }
    
    /**
     * These callbacks only log; the screen follows the player through the onEventMainThread
     * handlers above.
     */
    public void onAudioStarted (AudioType audioType) {
    	Log.d("playerDidStart");
    }
    
    public void onPlayStateChanged (boolean isPlaying) {
    	// The play and pause events update the button.
    }
    
    public void onSongEnded (AudioType audioType) {    	
    	Log.d("playerDidComplete");
    }
    
    // A skip was held here only while an ad showed; with no ads the player always continues.
    public boolean confirmRequest (Runnable callback) {
    	Log.d("playerWillRequestSong");
    	boolean continuePlayer = true;
		
		Log.d("Continue player: " + continuePlayer);
    	return continuePlayer;
    }
    
    public void onPlaybackRequested () {
    	Log.d("playerDidRequestSong");
    }
	
	// ************************************************************************
    // END PLAYER LISTENER
    // ************************************************************************
}
