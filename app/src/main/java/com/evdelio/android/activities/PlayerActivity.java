package com.evdelio.android.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.ads.AdType;
import com.evdelio.android.entities.Player;
import com.evdelio.android.entities.Player.AudioType;
import com.evdelio.android.entities.xml.Artist;
import com.evdelio.android.entities.xml.Station;
import com.evdelio.android.enums.Environment;
import com.evdelio.android.fragments.AlertDialogFragment;
import com.evdelio.android.fragments.EditTextDialogFragment;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.SlidingUpPanelLayout;
import com.evdelio.android.util.StringHelper;
import com.evdelio.android.util.carousel.CarouselPagerAdapter;
import com.evdelio.android.util.carousel.ICarouselStationInfoActivity;
import com.mopub.mobileads.MoPubView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

public class PlayerActivity extends BaseActivity implements
	AlertDialogFragment.AlertDialogListener, EditTextDialogFragment.EditTextDialogListener, ICarouselStationInfoActivity, Player.Listener {
	
	protected LinearLayout playerLayout;
	
	protected LinearLayout facebookLayout;
	protected boolean isfacebookConnectVisible;
	
	protected TextView artistName;
	protected TextView songName;
	protected TextView stationName;	
	protected ImageView headerAlbumThumb;
	
	protected FrameLayout loadingLayout;
	protected volatile boolean isLoading;
		
	protected SlidingUpPanelLayout trackInfoLayout;
	protected ImageButton trackInfoCloseButton;
	protected ImageView trackInfoAlbumImage;
	protected TextView trackInfoArtistName;
	protected TextView trackInfoSongName;
	protected ListView trackInfoListView;
	protected TextView trackInfoSimilarStationsHeader;
	protected ViewPager trackInfoSimilarStationsCarousel;
	protected CarouselPagerAdapter trackInfoSimilarStationsAdapter;
	protected TrackInfoAdapter trackInfoAdapter;
	
	protected ImageView albumImage;
	
	protected LinearLayout airplayOverlay;
	protected ImageView airplayAlbumImage;
	protected ImageButton airplayThumbsUpButton;
	protected ImageButton airplayThumbsDownButton;
	protected TextView airplayMessage;
	
	protected FrameLayout volumeOverlay;
	protected SeekBar volumeBar;
	
	protected FrameLayout bannerOverlay;
	protected MoPubView bannerView;
	protected ImageButton bannerCloseButton;
	
	protected ImageButton thumbsUpButton;
	protected ImageButton thumbsDownButton;
	protected ImageButton playPauseButton;
	protected ImageButton skipButton;
	
	protected LinearLayout progressBarLayout;
	protected View progressBar;
	
	protected Runnable resumePlayerStartCallback;
	protected boolean resumePlayerStartCallbackForBanner;
	
	protected Runnable resumePlayerSkipCallback;
	protected boolean resumePlayerSkipCallbackForBanner;
	
	protected Player player;
	protected boolean trackInfoOpened;
	/**
	 * Reposts itself every second while the field is non-null. onDestroy nulls the field so a tick
	 * already queued ends the chain instead of rescheduling.
	 */
	protected volatile Runnable progressBarRunnable = new Runnable() {
		public void run () {
			updateProgressBar();
			// Re-checked on every tick because onDestroy may have cleared the field between
			// posting and running.
			if (progressBarRunnable != null)
				handler.postDelayed(progressBarRunnable, 1000);
		}
	};
	protected volatile Runnable enableSkipButtonRunnable = new Runnable() {
		public void run () {
			skipButton.setEnabled(true);
		}
	};
	protected boolean isVolumeOverlayVisible;
	protected Runnable hideVolumeRunnable = new Runnable() {
		public void run () {
			hideVolumeOverlay();
		}
	};
	protected boolean isBannerOverlayVisible;
	protected Runnable hideBannerRunnable = new Runnable() {
		public void run () {
			hideBannerOverlay();
		}
	};
	protected boolean askForFeedback;
	protected String sharedEmail;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initLayout();
	}
	
	private void initLayout () {
		setContentView(R.layout.player);
		
		playerLayout = (LinearLayout) findViewById(R.id.player_layout);
		
		facebookLayout = (LinearLayout) findViewById(R.id.facebook_layout);
		
		artistName = (TextView)findViewById(R.id.artist_name);
		songName = (TextView)findViewById(R.id.song_name);
		stationName = (TextView)findViewById(R.id.station_name);
		headerAlbumThumb = (ImageView) findViewById(R.id.album_thumb);
		
		loadingLayout = (FrameLayout) findViewById(R.id.loading_layout);
		
		trackInfoLayout = (SlidingUpPanelLayout) findViewById(R.id.track_info_layout);
		trackInfoCloseButton = (ImageButton) findViewById(R.id.track_info_close);
		trackInfoAlbumImage = (ImageView) findViewById(R.id.track_info_album_image);
		trackInfoArtistName = (TextView) findViewById(R.id.track_info_artist_name);
		trackInfoSongName = (TextView) findViewById(R.id.track_info_song_name);
		trackInfoListView = (ListView) findViewById(R.id.track_info_list);
		trackInfoSimilarStationsHeader = (TextView) findViewById(R.id.track_info_similar_stations_header);
		trackInfoSimilarStationsCarousel = (ViewPager) findViewById(R.id.similar_stations_carousel);
		
		albumImage = (ImageView) findViewById(R.id.album);
		
		airplayOverlay = (LinearLayout) findViewById(R.id.airplay_overlay);
		airplayAlbumImage = (ImageView) findViewById(R.id.airplay_album);
		airplayThumbsUpButton = (ImageButton)findViewById(R.id.airplay_thumbs_up);
		airplayThumbsDownButton = (ImageButton)findViewById(R.id.airplay_thumbs_down);
		airplayMessage = (TextView)findViewById(R.id.airplay_message);
		
		volumeOverlay = (FrameLayout)findViewById(R.id.volume_overlay);
		volumeBar = (SeekBar)findViewById(R.id.volume_bar);
		
		bannerOverlay = (FrameLayout)findViewById(R.id.banner_overlay);
		bannerView = (MoPubView)findViewById(R.id.adview);
		bannerCloseButton = (ImageButton)findViewById(R.id.banner_close);
		
		thumbsUpButton = (ImageButton)findViewById(R.id.thumbs_up);
		thumbsDownButton = (ImageButton)findViewById(R.id.thumbs_down);		
		playPauseButton = (ImageButton)findViewById(R.id.play_pause);
		skipButton = (ImageButton)findViewById(R.id.skip);
		
		progressBarLayout = (LinearLayout)findViewById(R.id.progress_bar_layout);
		progressBar = (View)findViewById(R.id.progress_bar);
		
		player = Player.getInstance();
		
		updateActionBar();
		
		// Only the similar-stations header can be dragged to move the panel.
		trackInfoLayout.setDragView(trackInfoSimilarStationsHeader);
		trackInfoLayout.drawScrim(false);
		
		// A click listener, even a null one, makes the loading overlay clickable, so taps do not
		// reach the views underneath.
		loadingLayout.setOnClickListener(null);
		loadingLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		
		// Keeps five pages on each side of the current one in memory.
		trackInfoSimilarStationsCarousel.setOffscreenPageLimit(5);
		// A negative margin makes neighbouring pages overlap, so nearby stations show beside the
		// current one. updateTrackInfo replaces it with a dimension resource.
		trackInfoSimilarStationsCarousel.setPageMargin(
			convertDip2Pixels(-200));
		
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				handler.removeCallbacks(hideVolumeRunnable);
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
			
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.evdelio.android.JangoService.API_CLIENT_REQUEST_SONG_STARTED");
		intentFilter.addAction("com.evdelio.android.JangoService.API_CLIENT_REQUEST_SONG_COMPLETED");
		intentFilter.addAction("com.evdelio.android.JangoService.PREROLL_STARTED");
		intentFilter.addAction("com.evdelio.android.JangoService.PREROLL_COMPLETED");
		intentFilter.addAction("com.evdelio.android.JangoService.FACEBOOK_MESSAGE_STARTED");
		intentFilter.addAction("com.evdelio.android.JangoService.FACEBOOK_MESSAGE_COMPLETED");
		intentFilter.addAction("com.evdelio.android.JangoService.PREPARED");
		intentFilter.addAction("com.evdelio.android.JangoService.PLAYING");
		intentFilter.addAction("com.evdelio.android.JangoService.PAUSED");
		intentFilter.addAction("com.evdelio.android.JangoService.COMPLETED");
		intentFilter.addAction("com.evdelio.android.JangoService.RESUME_DOWNLOAD");
		intentFilter.addAction("com.evdelio.android.JangoService.BANNER_TIMER_DID_FIRE");
		
		registerReceiver(broadcastReceiver, intentFilter);
		
		// Registered on resume and cleared on pause, so player callbacks reach this activity only
		// while it is in the foreground.
		player.setOnPlayerListener(this);
		
		if (getIntent().getBooleanExtra("startPlayer", false)) {
			Log.d("startPlayer");
			// Removed so that resuming the activity again does not restart playback.
			getIntent().removeExtra("startPlayer");
			player.start();
		}
		
		// Removes any tick already queued before posting, so the one-second updates never run in
		// duplicate.
		handler.removeCallbacks(progressBarRunnable);
		handler.postDelayed(progressBarRunnable, 1000);
		
		updatePlayer();
		
		// Close track info if requested by the caller
		if (getIntent().getBooleanExtra("hideTrackInfo", false))
			hideTrackInfo();
		
		Log.d("Init carousel adapter");
		// The adapters are rebuilt with empty lists on every resume. Track info content is filled
		// again by updateTrackInfo.
		trackInfoSimilarStationsAdapter = new CarouselPagerAdapter(
			this, trackInfoSimilarStationsCarousel, getSupportFragmentManager(), new ArrayList<Station>(), trackInfoSimilarStationsCarousel.getId());
		trackInfoSimilarStationsCarousel.setAdapter(trackInfoSimilarStationsAdapter);
		trackInfoSimilarStationsCarousel.setOnPageChangeListener(trackInfoSimilarStationsAdapter);
		
		trackInfoAdapter = new TrackInfoAdapter(this, R.layout.track_info_list_item, new ArrayList<TrackInfoItem>());
		trackInfoListView.setAdapter(trackInfoAdapter);
		
		// Show ads on player loaded
		if (!showAd(AdType.INTERSTITIAL_WHEN_PLAYER_LOADED))
			if (!showAd(AdType.BANNER_WHEN_PLAYER_LOADED, bannerView))
				showAd(AdType.BANNER_TIMED, bannerView);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		player.setOnPlayerListener(null);
		
		handler.removeCallbacks(progressBarRunnable);
		
		unregisterReceiver(broadcastReceiver);
		// Hiding the banner here may resume a held start or skip and restart the banner timer.
		hideBannerOverlay();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		handler.removeCallbacks(progressBarRunnable);
		progressBarRunnable = null;
		// The banner timer is stopped so it does not fire after the activity is destroyed.
		player.stopBannerTimer();
	}
	
	@Override
	public void onServiceStarted () {
		// If the base startup throws, this screen is abandoned and the splash screen is opened
		// instead.
		try {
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.reset_ads_frequency_cap);
		// The menu item is shown only in the QA environment.
		item.setVisible(Constants.AppEnvironment == Environment.QA);
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean superValue = true;
    	
    	switch (item.getItemId()) {
    		case android.R.id.home:
    			if (trackInfoOpened)
    				hideTrackInfo();
    			else
    				startActivity(new Intent(this, MainActivity.class));
    			break;
    		case R.id.edit_station:
    			editStation();
    			break;
    		case R.id.station_info:
    			loadStationInformation(session.currentStation);
    			break;
    		case R.id.reset_ads_frequency_cap:
    			resetAdsFrequencyCap();
    			break;
    		case R.id.quit:
    			Close();
    			break;
    		case R.id.track_info:
    			if (!trackInfoOpened)
    				loadTrackInfo();
    			else
    				hideTrackInfo();
    			break;
    		case R.id.volume:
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
		super.onConfigurationChanged(newConfig);
		
		Log.d("onConfigurationChanged");
		
		// Reload layout
		initLayout();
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
		// Without both song and station only an error is logged, and the views keep their previous
		// values.
		if (session.currentSong == null || session.currentStation == null) {
			Log.e("currentSong == null ||\u00a0currentStation == null");
		} else {
			// During an airplay preroll, rating is disabled and the airplay overlay stays hidden.
			boolean playingPreroll = player.currentPlayingAudioType == AudioType.AUDIO_AIRPLAY_PREROLL;
			
			artistName.setText(session.currentSong.Artist.Name);
			songName.setText(session.currentSong.Name);
			stationName.setText(session.currentStation.Name);
			albumImage.setImageBitmap(session.currentSong.AlbumImage);
			
			thumbsUpButton.setEnabled(!playingPreroll && session.currentSong.IsRatable && !session.currentSong.IsRated);
			thumbsDownButton.setEnabled(!playingPreroll && session.currentSong.IsRatable && !session.currentSong.IsRated);
			updatePlayPauseButton();
			
			// Show facebook connect overlay
			if (player.currentPlayingAudioType == AudioType.AUDIO_FACEBOOK_CONNECT
				&& !isfacebookConnectVisible)
				showFacebookConnect();
			
			// Show airplay overlay
			if (session.currentSong.IsAirplay && !playingPreroll && !session.currentSong.IsRated)
				showAirplayOverlay(false);
			else
				hideAirplayOverlay();
			
			volumeBar.setProgress(preferences.getVolume());
		}
	}
	
	protected void updateProgressBar () {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)progressBar.getLayoutParams();

		int maxWidth = progressBarLayout.getWidth();
		
		int duration = player.getDuration();
		int currentPosition = player.getCurrentPosition();

		// Width is scaled by playback progress. For example, a 600 px track, a 30000 ms song and
		// 15000 ms played gives 300 px. A duration of 0 or below (nothing loaded) leaves the bar
		// at zero width instead of dividing by zero. The multiplication comes first so integer
		// division does not truncate the ratio to 0.
		params.width = (duration > 0) ? (currentPosition * maxWidth) / duration : 0;
		progressBar.setLayoutParams(params);
	}
	
	@Override
	public synchronized void showProgressDialog () {	
		// isLoading is set at once but cleared in hideProgressDialog only when the fade-out ends.
		// Repeated show or hide calls during a fade are therefore ignored.
		if (!isLoading) {
			Log.d("Show progress dialog");
			
			isLoading = true;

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
	
	@Override
	public synchronized void hideProgressDialog () {		
		if (isLoading) {
			Log.d("Hide progress dialog");
			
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
				    	// Cleared only after the fade finishes, so a show call during the fade-out
				    	// is skipped while the view is about to be made GONE.
				    	isLoading = false;
				    }
				});
				alphaAnim.start();
			}
		}
	}
	
	public void thumbsUpButtonClicked (View view) {
		Log.d("Thumbs up button clicked");
		hideAirplayOverlay();
		rateCurrentSong(1);
	}
	
	public void thumbsDownButtonClicked (View view) {
		Log.d("Thumbs down button clicked");
		AlertDialogFragment.newInstance(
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
		player.togglePlayPause();
	}
	
	public void skipButtonClicked (View view) {
		Log.d("Skip button clicked");
		
		// Disable skip button for 5 seconds
		skipButton.setEnabled(false);
		
		// Skipping is refused during a preroll or while a song request is already running, to
		// avoid overlapping requests.
		if (player.currentPlayingAudioType == AudioType.AUDIO_AIRPLAY_PREROLL
			|| player.RequestInProgress) {
			Log.d("Skip ignored. Pre-roll or request in progress");
			return;
		}
		
		hideTrackInfo();
		hideAirplayOverlay();
		
		player.skip();
		
		// Re-enable skip button in 5 seconds
		handler.postDelayed(enableSkipButtonRunnable, 5000);
	}
	
	protected void rateCurrentSong (int rating) {
		try {
			// A null currentSong passes this test and reaches the Rate call, which dereferences
			// it.
			if (session.currentSong != null && !session.currentSong.IsRatable)
				showToast(R.string.ratings_unavailable);
			else {
				showProgressDialog();
				thumbsUpButton.setEnabled(false);
				thumbsDownButton.setEnabled(false);
				// Rating is 1 for thumbs up and -1 for thumbs down. The buttons stay disabled
				// until the queued result or a dialog choice updates them.
				jangoService.Rate(
					rating, session.currentSong.Artist.Id, session.currentSong.Id, session.currentSong.IsAirplay);
			}
		} catch (RemoteException e) {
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
		if (session.currentSong != null) {
			try {
				showProgressDialog();
				jangoService.trackInformation(session.currentSong.Artist.Id, session.currentSong.Id);
			} catch (RemoteException e) {
			}
		}
	}
	
	public void loadStationInformation (Station station) {
		Log.d("loadStationInformation: " + station.Name);
		Intent intent = new Intent(this, StationInfoActivity.class);
		intent.putExtra("selectedStation", station);
		startActivity(intent);
		finish();
	}
	
	protected void showTrackInfo () {
		if (!trackInfoOpened) {
			Log.d("Show track info");
			
			// Requires currentSong to be set. The method is reached after a track-info result
			// arrives.
			headerAlbumThumb.setImageBitmap(session.currentSong.AlbumImage);
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				headerAlbumThumb.setVisibility(View.VISIBLE);
				trackInfoLayout.setVisibility(View.VISIBLE);
			} else {
				AnimatorSet animatorSet = new AnimatorSet();
				
				// Fade in header album thumbnail while sliding in track info
				ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(headerAlbumThumb, "alpha",
					0f, 1f).setDuration(400);
				ObjectAnimator translateAnim = ObjectAnimator.ofFloat(trackInfoLayout, "translationX",
					trackInfoLayout.getWidth(), 0).setDuration(400);
				
				alphaAnim.addListener(new AnimatorListenerAdapter() {
				    @Override public void onAnimationStart(Animator animation) {
				    	headerAlbumThumb.setVisibility(View.VISIBLE);
				    }
				});
				translateAnim.addListener(new AnimatorListenerAdapter() {
				    @Override public void onAnimationStart(Animator animation) {
				    	trackInfoLayout.setVisibility(View.VISIBLE);
				    }
				});
			
				animatorSet.play(translateAnim).with(alphaAnim);
				animatorSet.start();
			}
			
			// The flag is set at once, even though the panel is still sliding in.
			trackInfoOpened = true;
		}
	}
	
	protected void updateTrackInfo (Artist artist) {
		Log.d("Updating track info");
		
		trackInfoArtistName.setText(session.currentSong.Artist.Name);
		trackInfoSongName.setText(session.currentSong.Name);
		trackInfoAlbumImage.setImageBitmap(session.currentSong.AlbumImage);
		
		// Collapse trackInfoLayout
		trackInfoLayout.setPanelHeight(trackInfoSimilarStationsHeader.getHeight());
		trackInfoLayout.setFixedHeight(
			(int)getResources().getDimension(R.dimen.track_info_carousel_height));
		trackInfoSimilarStationsCarousel.setPageMargin((int)getResources().getDimension(R.dimen.track_info_carousel_margin));
		
		// A failure filling the carousel is logged and skipped, so the lyrics and bio list still
		// updates.
		try {
			trackInfoSimilarStationsAdapter.setActivity(this);
			trackInfoSimilarStationsAdapter.setStations(artist.SimilarStations);
			trackInfoSimilarStationsAdapter.notifyDataSetChanged();
			trackInfoSimilarStationsCarousel.setCurrentItem(0);
		} catch (Exception ex) {
			Log.w("Error updating similar stations carousel", ex);
		}
		
		trackInfoAdapter.clear();
		
		if (artist.LyricsFirstBit != null) {
			if (artist.LyricsUrl != null)
				trackInfoAdapter.add(new TrackInfoItem(Html.fromHtml(getString(R.string.lyrics_more, artist.LyricsUrl)).toString(), artist.LyricsFirstBit));
			else
				trackInfoAdapter.add(new TrackInfoItem(getString(R.string.lyrics), artist.LyricsFirstBit));
		}
		// The tweet row needs both TwitterUrl and TwitterUsername for the link text, but only
		// TwitterTweet is null-checked.
		if (artist.TwitterTweet != null)
			trackInfoAdapter.add(new TrackInfoItem(Html.fromHtml(getString(R.string.twitter_link, artist.TwitterUrl, artist.TwitterUsername)).toString(), artist.TwitterTweet));
		if (artist.Decades != null)
			trackInfoAdapter.add(new TrackInfoItem(getString(R.string.decades), artist.Decades));
		if (artist.Origin != null)
			trackInfoAdapter.add(new TrackInfoItem(getString(R.string.origin), artist.Origin));
		if (artist.Bio != null)
			trackInfoAdapter.add(new TrackInfoItem(getString(R.string.bio), artist.Bio));
		trackInfoAdapter.notifyDataSetChanged();
	}
	
	public void trackInfoCloseButtonClicked (View view) {
		hideTrackInfo();
	}
	
	private void hideTrackInfo () {
		if (trackInfoOpened) {
			Log.d("Hide track info");
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				trackInfoLayout.setVisibility(View.INVISIBLE);
				headerAlbumThumb.setVisibility(View.INVISIBLE);
				trackInfoOpened = false;
			} else {
				AnimatorSet animatorSet = new AnimatorSet();
				
				// Fade out header album thumbnail while sliding out track info
				ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(headerAlbumThumb, "alpha",
					1f, 0f).setDuration(400);
				ObjectAnimator translateAnim = ObjectAnimator.ofFloat(trackInfoLayout, "translationX",
					0, trackInfoLayout.getWidth()).setDuration(400);
				
				animatorSet.addListener(new AnimatorListenerAdapter() {
				    @Override
				    public void onAnimationEnd(Animator animation) {
				    	trackInfoLayout.setVisibility(View.INVISIBLE);
						headerAlbumThumb.setVisibility(View.INVISIBLE);
				    	// Cleared only when the slide-out ends, so a second hide during the
				    	// animation starts another animation.
				    	trackInfoOpened = false;
				    }
				});
				animatorSet.play(alphaAnim).with(translateAnim);
				animatorSet.start();
			}
		}
	}
	
	protected void retryResumeDownload () {}
	
	protected void playbackCompleted () {
		handler.removeCallbacks(progressBarRunnable);
	}
	
	protected void showFacebookConnect () {
		Log.d("Show facebook connect");
		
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
		
		isfacebookConnectVisible = true;
	}
	
	private void hideFacebookConnect () {
		Log.d("Hide facebook connect");
		
		// When the overlay is not marked visible it is just made INVISIBLE, with no animation and
		// no flag change.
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
				    	facebookLayout.setVisibility(View.INVISIBLE);
				    	isfacebookConnectVisible = false;
				    }
				});
				translateAnim.start();
			}
		}
	}
	
	public void facebookConnectButtonClicked (View view) {
		Log.d("Connect with facebook clicked");
		
		hideFacebookConnect();
		
		facebookLogin(true, new FacebookConnectHandler() {
			public void onSuccess() {
				Log.d("onSuccess");
			}
			public void onFailure() {
				Log.d("onFailure");
			}
		});
	}
	
	public void facebookCancelButtonClicked (View view) {
		Log.d("Connect with facebook canceled");
		
        hideFacebookConnect();
	}
	
	public void AirplayThumbsUpButtonClicked (View view) {
		Log.d("Airplay thumbs up");
		askForFeedback = true;
		thumbsUpButtonClicked(view);
	}
	
	public void AirplayThumbsDownButtonClicked (View view) {
		Log.d("Airplay thumbs down");
		thumbsDownButtonClicked(view);
	}
	
	protected void showAirplayOverlay (boolean animated) {
		Log.d("Show airplay overlay");
		
		artistName.setText(session.currentSong.Artist.Name);
		songName.setText(session.currentSong.Name);
		
		if (session.currentSong.Artist.Origin != null)
			stationName.setText(getString(R.string.airplay_location, session.currentSong.Artist.Origin));
		
		airplayAlbumImage.setImageBitmap(session.currentSong.AlbumImage);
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
		
		// Cleared here and set only by the airplay thumbs-up. That lets the thumbs-up result tell
		// an airplay rating apart from the regular thumbs-up.
		askForFeedback = false;
		
		// Force banner overlay to be hidden and banner timer to be stopped when airplay overlay is shown
		hideBannerOverlay();
		player.stopBannerTimer();
	}
	
	private void hideAirplayOverlay () {
		Log.d("Hide airplay overlay");
		
		// For non-airplay songs the overlay is hidden immediately and the banner timer is not
		// restarted.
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
			
			// Restart banner timer when airplay overlay is hidden
			player.startBannerTimer();
		}
	}
	
	protected void airplayAskForFeedback () {
		AlertDialogFragment.newInstance(
			R.string.information,
			R.string.thanks_for_giving_your_feedback,
			android.R.drawable.ic_dialog_info,
			R.string.share_your_email_address,
			R.string.no_thanks,
			this).show(getSupportFragmentManager(), "askForFeedbackDialog");
	}
	
	protected void showAskEmailDialog () {
		EditTextDialogFragment.newInstance(
			R.string.enter_your_email,
			R.string.email_address,
			true,
			0,
			session.User.Email,
			R.string.send,
			R.string.cancel,
			this).show(getSupportFragmentManager(), "askEmailDialog");
	}
	
	protected void shareEmail () {
		try {
			jangoService.shareEmail(sharedEmail, session.currentSong.Artist.Id);
		} catch (RemoteException e) {
			Log.e("Error sending email", e);
		}
	}
	
	private void updatePlayPauseButton () {
		// Both checks run in turn. When neither playing nor paused is true, the play icon is
		// shown.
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
	// BANNER
	// ************************************************************************
	
	@Override
	public void onBannerLoaded () {
		Log.d("Banner loaded. Show banner overlay");
		showBannerOverlay();
	}
	
	@Override
	public void onBannerFailed (String errorMessage) {		
		Log.d("Error loading banner: " + errorMessage);
		hideBannerOverlay();
	}
	
	// ************************************************************************
	// END BANNER
	// ************************************************************************
	
	// ************************************************************************
	// OVERLAYS
	// ************************************************************************
	
	protected void showVolumeOverlay () {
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
			
			isVolumeOverlayVisible = true;
			
			// Hide volume overlay after 4 seconds
			handler.postDelayed(hideVolumeRunnable, 4000);
		}
	}
	
	protected void hideVolumeOverlay () {
		if (isVolumeOverlayVisible) {
			Log.d("Hide volume overlay");
			
			// Cancels a pending auto-hide so it does not fire again after a manual hide.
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
	
	protected void showBannerOverlay () {
		// Guarded by the flag so a repeat load does not restart the slide or queue another hide
		// timer.
		if (!isBannerOverlayVisible) {
			// Update banner size from the banner size setting
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)bannerView.getLayoutParams();
			// Banner height in dp: 50 when BannerSize matches the small size setting, otherwise
			// 250. It is converted to pixels before being applied.
			params.height = convertDip2Pixels(session.getSettings().BannerSize.equalsIgnoreCase(Constants.MOPUB_BANNER_SIZE_SMALL) ? 50 : 250);
			bannerView.setLayoutParams(params);
			
			Log.d("Show banner overlay (height: " + bannerOverlay.getHeight() + "px)");
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				bannerOverlay.setVisibility(View.VISIBLE);
			else {
				// Slide up banner overlay
				ObjectAnimator translateAnim = ObjectAnimator.ofFloat(bannerOverlay, "translationY",
					bannerOverlay.getHeight(), 0).setDuration(250);
				translateAnim.addListener(new AnimatorListenerAdapter() {
				    @Override public void onAnimationStart(Animator animation) {
				    	bannerOverlay.setVisibility(View.VISIBLE);
				    }
				});
				translateAnim.start();
			}
			
			isBannerOverlayVisible = true;
			
			// Hide banner overlay after settings.BannerTimeout seconds
			handler.postDelayed(hideBannerRunnable, session.getSettings().BannerTimeout * 1000L);
		}
	}
	
	protected void hideBannerOverlay () {
		if (isBannerOverlayVisible) {
			Log.d("Hide banner overlay (height: " + bannerOverlay.getHeight() + "px)");
			
			handler.removeCallbacks(hideBannerRunnable);
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				bannerOverlay.setVisibility(View.INVISIBLE);
				isBannerOverlayVisible = false;
				
				// Restart banner timer when banner is hidden
				Log.d("Restart banner timer");
				player.startBannerTimer();
				
				// Continues a start or skip that was held while the banner showed. The
				// Honeycomb-and-later branch does this in onAnimationEnd, so resumption waits
				// until the slide-out finishes.
				if (resumePlayerStartCallbackForBanner)
					resumePlayerStart();
				if (resumePlayerSkipCallbackForBanner)
					resumePlayerSkip();
			} else {
				// Slide down banner overlay
				ObjectAnimator translateAnim = ObjectAnimator.ofFloat(bannerOverlay, "translationY",
					0, bannerOverlay.getHeight()).setDuration(250);
				translateAnim.addListener(new AnimatorListenerAdapter() {
				    // Visibility, the flag, the timer restart and resumption all happen only after
				    // the slide-out ends. A second hide call during the animation therefore still
				    // sees the overlay as visible and starts another animation.
				    @Override public void onAnimationEnd(Animator animation) {
				    	bannerOverlay.setVisibility(View.INVISIBLE);
				    	isBannerOverlayVisible = false;
				    	
				    	// Restart banner timer when banner is hidden
				    	Log.d("Restart banner timer");
				    	player.startBannerTimer();
				    	
				    	if (resumePlayerStartCallbackForBanner)
							resumePlayerStart();
						if (resumePlayerSkipCallbackForBanner)
							resumePlayerSkip();
				    }
				});
				translateAnim.start();
			}
		}
	}
	
	// ************************************************************************
	// END OVERLAYS
	// ************************************************************************
    
	public void closeBannerButtonClicked (View view) {
		Log.d("closeBannerButtonClicked");
		hideBannerOverlay();
	}
	
	@Override
	protected synchronized void processQueuedIntent () {
		super.processQueuedIntent();
		
		Intent intent;
		
		intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_THUMBS_UP");
		if (intent != null) {
			Log.d(intent.getAction());
			hideProgressDialog();
			
			if (intent.hasExtra("error")) {
				Log.d("Thumbs up error: " + intent.getStringExtra("error"));
				showIntentErrorMessage(intent, this);
			} else {
				// Only a thumbs-up from the airplay overlay leads to the feedback dialog. Every
				// other thumbs-up gets a toast.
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
				
				session.currentSong.IsRated = true;
			}
			
			// Each call handles at most one queued result, in the fixed order thumbs up, thumbs
			// down, track info, share email, Facebook login.
			return;
		}
		
		intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_THUMBS_DOWN");
		if (intent != null) {
			Log.d(intent.getAction());
			hideProgressDialog();
			
			if (intent.hasExtra("error")) {
				Log.d("Thumbs down error: " + intent.getStringExtra("error"));
				showIntentErrorMessage(intent, this);
			} else {
				showToast(R.string.this_song_will_not_play_again);
				
				thumbsUpButton.setEnabled(false);
				thumbsDownButton.setEnabled(false);
				
				// A thumbs-down on success skips to the next song right away.
				skipButtonClicked(null);
			}
			
			return;
		}
		
		intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_TRACK_INFO");
		if (intent != null) {
			Log.d(intent.getAction());
			hideProgressDialog();
			
			if (intent.hasExtra("error")) {
				Log.d("Track info error: " + intent.getStringExtra("error"));
				showIntentErrorMessage(intent, this);
			} else if (intent.hasExtra("results")) {
				Artist artist = intent.getParcelableExtra("results");
				updateTrackInfo(artist);
				showTrackInfo();
			}
			
			return;
		}
		
		intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_SHARE_EMAIL");
		if (intent != null) {
			Log.d(intent.getAction());
			hideProgressDialog();
			
			if (intent.hasExtra("error")) {
				Log.d("Share email error: " + intent.getStringExtra("error"));
				showIntentErrorMessage(intent, this);
			} else if (intent.hasExtra("results")) {
				showToast(R.string.thanks_for_your_support);
			}
			
			return;
		}
		
		intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_FACEBOOK_LOGIN");
		if (intent != null) {
			Log.d(intent.getAction());
			hideProgressDialog();
			
			if (intent.hasExtra("error")) {
				showIntentErrorMessage(intent, this);
			} else {
				Log.d("User logged in. Loading stations");
				
				// Load stations
				startActivity(new Intent(this, MainActivity.class));
				finish();
			}
		}
	}
	
	@Override
	public void onDialogPositiveClick (AlertDialogFragment dialog) {
		super.onDialogPositiveClick(dialog);
		
		// These tags match the action names passed to showIntentErrorMessage, so a positive click
		// on such an error dialog retries that request.
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_THUMBS_UP"))
			thumbsUpButtonClicked(null);
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_THUMBS_DOWN"))
			thumbsDownButtonClicked(null);
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_TRACK_INFO"))
			loadTrackInfo();
		// The confirmation dialog shown by thumbsDownButtonClicked. Only a positive answer sends
		// the -1 rating.
		if (dialog.getTag().equals("confirmThumbsDown"))
			rateCurrentSong(-1);
		if (dialog.getTag().equals("askForFeedbackDialog"))
			showAskEmailDialog();
		if (dialog.getTag().equals("askEmailNotValid"))
			showAskEmailDialog();
	}
	
	@Override
	public void onDialogNegativeClick (AlertDialogFragment dialog) {
		super.onDialogNegativeClick(dialog);
		
		// Declining to retry a failed rating re-enables the buttons, based on whether the song is
		// still ratable and unrated.
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_THUMBS_UP") || dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_THUMBS_DOWN")) {
			thumbsUpButton.setEnabled(session.currentSong.IsRatable && !session.currentSong.IsRated);
			thumbsDownButton.setEnabled(session.currentSong.IsRatable && !session.currentSong.IsRated);
		}
	}
	
	@Override
	public void onDialogPositiveClick (EditTextDialogFragment dialog,
		String value) {
		if (dialog.getTag().equals("askEmailDialog")) {
			// Trimmed first, so whitespace-only input fails the length check and brings up the
			// retry dialog.
			String email = value.trim();
			if (email != null && email.length() > 0 && StringHelper.isEmailValid(email)) {
				sharedEmail = email;
				shareEmail();
			} else {
				Log.d("Email not valid");
				AlertDialogFragment.newInstance(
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
	public void onDialogNegativeClick (EditTextDialogFragment dialog,
			String value) { }
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
        	Log.d(intent.getAction() + " received");
        	
        	if (intent.getAction().equals("com.evdelio.android.JangoService.API_CLIENT_REQUEST_SONG_STARTED"))
        		showProgressDialog();
        	
        	// Update currentSong and currentStation when song arrives
        	if (intent.getAction().equals("com.evdelio.android.JangoService.API_CLIENT_REQUEST_SONG_COMPLETED")) {
        		// During a preroll the skip button stays disabled, even though a new song has
        		// arrived.
        		if (player.currentPlayingAudioType != AudioType.AUDIO_AIRPLAY_PREROLL)
        			skipButton.setEnabled(true);
        		hideProgressDialog();
        		updatePlayer();
        	}
        	
        	if (intent.getAction().equals("com.evdelio.android.JangoService.PREROLL_STARTED")) {
        		// Stops a pending re-enable of the skip button from firing during the preroll.
        		handler.removeCallbacks(enableSkipButtonRunnable);
        		thumbsUpButton.setEnabled(false);
				thumbsDownButton.setEnabled(false);
				playPauseButton.setEnabled(false);
				skipButton.setEnabled(false);
        	}
        	
        	if (intent.getAction().equals("com.evdelio.android.JangoService.PREROLL_COMPLETED"))
        		showAirplayOverlay(true);

        	if (intent.getAction().equals("com.evdelio.android.JangoService.FACEBOOK_MESSAGE_STARTED"))
        		showFacebookConnect();
        	
        	if (intent.getAction().equals("com.evdelio.android.JangoService.FACEBOOK_MESSAGE_COMPLETED")) {
        		hideAirplayOverlay();
        		hideFacebookConnect();
        	}
        	
        	if (intent.getAction().equals("com.evdelio.android.JangoService.PREPARED")
        		|| intent.getAction().equals("com.evdelio.android.JangoService.PAUSED")
        		|| intent.getAction().equals("com.evdelio.android.JangoService.PLAYING")) {
        		hideProgressDialog();
        		updatePlayPauseButton();	
        		
        		// Reset tunedIn flag once audio tracks (either music or ads) are loaded
        		session.currentStation.tunedIn = false;
        	}
        	
        	if (intent.getAction().equals("com.evdelio.android.JangoService.COMPLETED"))
        		playbackCompleted();
        	
        	if (intent.getAction().equals("com.evdelio.android.JangoService.RESUME_DOWNLOAD"))
        		retryResumeDownload();
        }
    };
    
    @Override
    public void onBackPressed () {
    	if (trackInfoOpened)
    		hideTrackInfo();
    	else
    		super.onBackPressed();
    }
    
    // ************************************************************************
    // PLAYER LISTENER
    // ************************************************************************
    
    public boolean playerWillStart (AudioType audioType, Runnable callback) {
    	Log.d("playerWillStart");
    	boolean continuePlayer = true;
    	
    	if (audioType == AudioType.AUDIO_MUSIC) {
    		boolean interstitialInterrupt = session.getSettings().InterstitialInterrupt || session.getSettings().isPrerollAvailable(false);
    		boolean showedAd;
    		
    		if (session.currentStation.tunedIn) {
    			Log.d("Station tuned in");
    			
    			showedAd = showAd(AdType.INTERSTITIAL_ON_TUNEIN);
    			// On tune-in, a queued preroll also counts as a reason to interrupt, so a shown
    			// interstitial can pause playback even when InterstitialInterrupt is off.
    			continuePlayer = !(showedAd && interstitialInterrupt);
    			
    			if (!showedAd) {
    				showedAd = showAd(AdType.BANNER_ON_TUNEIN, bannerView);
    				
    				continuePlayer = !(showedAd && session.getSettings().BannerInterrupt);
    				
    				// Records that any pending start belongs to the banner. The interstitial
    				// handlers then leave it alone and hideBannerOverlay resumes it.
    				if (showedAd)
    					resumePlayerStartCallbackForBanner = true;
    			} else
    				resumePlayerStartCallbackForBanner = false;
    		} else {
    			Log.d("Song change");
    			
    			showedAd = showAd(AdType.INTERSTITIAL_ON_SONG_CHANGE);
    			// Unlike tune-in and skip, a song change interrupts for an interstitial only when
    			// InterstitialInterrupt is set. A queued preroll is not considered here.
    			continuePlayer = !(showedAd && session.getSettings().InterstitialInterrupt);
    			
    			if (!showedAd) {
    				showedAd = showAd(AdType.BANNER_ON_SONG_CHANGE, bannerView);
    			
    				continuePlayer = !(showedAd && session.getSettings().BannerInterrupt);
    				
    				if (showedAd)
    					resumePlayerStartCallbackForBanner = true;
    			} else
    				resumePlayerStartCallbackForBanner = false;
    		}
    		
    		Log.d("Continue player: " + continuePlayer);
    		// Keeps the player's continuation only when playback was held for an ad.
    		// resumePlayerStart runs it later, after the interstitial is dismissed or fails, or
    		// after the banner hides. A null value means nothing is waiting.
    		resumePlayerStartCallback = continuePlayer ? null : callback;
    	}
    	
    	return continuePlayer;
    }
    
    public void playerDidStart (AudioType audioType) {
    	Log.d("playerDidStart");
    }
    
    public void playerDidTogglePlayPause (boolean isPlaying) {
    	if (isPlaying) {
    		boolean interstitialShown = showAd(AdType.INTERSTITIAL_ON_TOGGLE_PLAY);
    		
    		if (!interstitialShown)
    			showAd(AdType.BANNER_ON_TOGGLE_PLAY, bannerView);
    	}
    }
    
    public void playerDidComplete (AudioType audioType) {    	
    	Log.d("playerDidComplete");
    }
    
    public boolean playerWillRequestSong (Runnable callback) {
    	Log.d("playerWillRequestSong");
    	boolean continuePlayer = true;
    	boolean interstitialInterrupt = session.getSettings().InterstitialInterrupt || session.getSettings().isPrerollAvailable(false);
		boolean showedAd;
    	
		showedAd = showAd(AdType.INTERSTITIAL_ON_SKIP);
		continuePlayer = !(showedAd && interstitialInterrupt);
		
		if (!showedAd) {
			showedAd = showAd(AdType.BANNER_ON_SKIP, bannerView);
		
			continuePlayer = !(showedAd && session.getSettings().BannerInterrupt);
			
			// Routes the pending skip to the banner-hide path rather than to the interstitial
			// callbacks.
			if (showedAd)
				resumePlayerSkipCallbackForBanner = true;
		} else
			resumePlayerSkipCallbackForBanner = false;
		
		Log.d("Continue player: " + continuePlayer);
		// Stores the skip continuation only when the skip was held for an ad. resumePlayerSkip
		// clears it once it has run.
		resumePlayerSkipCallback = continuePlayer ? null : callback;
    	
    	return continuePlayer;
    }
    
    public void playerDidRequestSong () {
    	Log.d("playerDidRequestSong");
    }
    
    public void playerTimerDidFire () {
    	Log.d("playerTimerDidFire");
    	showAd(AdType.BANNER_TIMED, bannerView);
    }
    
	/**
	 * Runs the held start at most once. The callback is cleared whether or not it existed, so a
	 * second dismiss or hide event does nothing.
	 */
	public void resumePlayerStart () {
		if (resumePlayerStartCallback != null) {
			Log.d("Resume start event");
			showProgressDialog();
			resumePlayerStartCallback.run();
		}
		
		resumePlayerStartCallback = null;
    }
    
	/**
	 * Runs the held skip at most once, then clears it.
	 */
	public void resumePlayerSkip () {
		if (resumePlayerSkipCallback != null) {
			Log.d("Resume skip event");
			showProgressDialog();
			resumePlayerSkipCallback.run();
		}
		
		resumePlayerSkipCallback = null;
    }
    
    @Override
    public void onInterstitialAdFailed (String errorMessage) {
    	super.onInterstitialAdFailed(errorMessage);
    	
    	// A pending start tied to a banner is left for hideBannerOverlay. Only interstitial-held
    	// actions resume here.
    	if (!resumePlayerStartCallbackForBanner)
    		resumePlayerStart();
		if (!resumePlayerSkipCallbackForBanner)
    		resumePlayerSkip();
    }
    
    @Override
    public void onInterstitialDismissed () {
    	super.onInterstitialDismissed();
    	
		// Same routing as the failure case. The interstitial path resumes only actions not tagged
		// as banner-held.
		if (!resumePlayerStartCallbackForBanner)
    		resumePlayerStart();
		if (!resumePlayerSkipCallbackForBanner)
    		resumePlayerSkip();
    }
	
	// ************************************************************************
    // END PLAYER LISTENER
    // ************************************************************************
    
    private class TrackInfoAdapter extends ArrayAdapter<TrackInfoItem> {
    	private int layoutResourceId;
    	private ArrayList<TrackInfoItem> items;
    	
    	public TrackInfoAdapter(Context context, int layoutResourceId, ArrayList<TrackInfoItem> stations) {
            super(context, layoutResourceId, stations);
            this.layoutResourceId = layoutResourceId;
            this.items = stations;
        }
    	
    	@Override
        public boolean isEnabled(int position) {
            return false;
        }
    	
    	@SuppressLint("InflateParams")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
    		View view = convertView;
    		TrackInfoViewHolder viewHolder;
    		TrackInfoItem item = null;
    		
    		try {
	            if (view == null) {
	                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                view = inflater.inflate(layoutResourceId, null);	                
	                
	                viewHolder = new TrackInfoViewHolder();
	                viewHolder.title = (TextView)view.findViewById(R.id.title);
	                viewHolder.details = (TextView)view.findViewById(R.id.details);
	                
	                view.setTag(viewHolder);
	            } else {
	            	viewHolder = (TrackInfoViewHolder)view.getTag();
	            }
	            
	            // Guards against positions beyond the backing list. Such rows keep whatever the
	            // recycled view showed before.
	            if (position < items.size())
	            	item = items.get(position);
	            
	            if (item != null) {
	            	// Make HTML text clickable
	            	viewHolder.title.setText(Html.fromHtml(item.title));
	            	// Details are wrapped so the text shows in black. The value is parsed as HTML,
	            	// so markup inside it is rendered.
	            	viewHolder.details.setText(Html.fromHtml("<font color='black'>" + item.details + "</font>"));
	            	
	            	viewHolder.title.setMovementMethod(LinkMovementMethod.getInstance());
	            	viewHolder.details.setMovementMethod(LinkMovementMethod.getInstance());
	            }
    		} catch (Exception ex) {
				Log.e("stations.size(): " + items.size() + "  position: " + position, ex);
			}
            
            return view;
        }
    	
    	class TrackInfoViewHolder {
        	TextView title;
        	TextView details;
        }
    }
    
    /**
     * One track info row: an HTML title and a details text.
     */
    private class TrackInfoItem {
    	String title;
    	String details;
    	
    	public TrackInfoItem (String title, String details) {
    		this.title = title;
    		this.details = details;
    	}
    }
}
