package com.evdelio.android.entities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.evdelio.android.entities.xml.Settings;
import com.evdelio.android.mediaplayer.BasicMediaPlayer;
import com.evdelio.android.mediaplayer.IStreamingMediaPlayer;
import com.evdelio.android.mediaplayer.IStreamingMediaPlayerListener;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoService;
import com.evdelio.android.util.Log;

import java.util.Locale;

/**
 * Single playback controller for the service. It owns the current media player, swaps in an
 * interstitial ad player, and chains audio types through onCompletion. setJangoService must be
 * called before any playback method, since most of them dereference service.
 */
public class Player implements IStreamingMediaPlayerListener {

	private static final Player INSTANCE = new Player();

	private Player() {
		if (INSTANCE != null) 
			throw new IllegalStateException("Already instantiated");
	}

	public static Player getInstance() {
		return INSTANCE;
	}

	public void setJangoService(JangoService service) {
		this.service = service;
	}

	public void setOnPlayerListener(Listener listener) {
		this.listener = listener;
	}

	public enum AudioType { 
		AUDIO_AIRPLAY_PREROLL, 
		AUDIO_INTERSTITIAL_PREROLL, 
		AUDIO_FACEBOOK_CONNECT, 
		AUDIO_MUSIC
	}

	public boolean IsBuffering;
	public boolean IsStarted;
	public volatile boolean RequestInProgress;

	public Listener listener;
	public interface Listener {
		/**
		 * Notify the main UI that the user wants to skip the current song.
		 * @return true to allow the player to continue, false to prompt the UI 
		 * @param callback if false is returned, your UI should execute this callback when appropriate to resume the player
		 */
		boolean playerWillRequestSong(final Runnable callback);
		
		/**
		 * Notify the main UI that the player will start playing a song or audio message.
		 * @return true to allow the player to continue, false to prompt the UI 
		 * @param audioType The reason why playback is starting
		 * @param callback if false is returned, your UI should execute this callback when appropriate to resume the player
		 */
		boolean playerWillStart(final AudioType audioType, final Runnable callback);

		/**
		 * Playback has started
		 * @param audioType The reason why playback is started
		 */
		void playerDidStart(final AudioType audioType);
		
		/**
		 * Notify the main UI that the user has requested to skip the current song.
		 */
		void playerDidRequestSong();
		
		/**
		 * Notify the main UI that the user has toggled play/pause.
		 * @param isPlaying reflects the new state (True=PLAYING, False=PAUSED)
		 * @note The player implicitly calls play() and pause() immediately before this callback
		 */
		void playerDidTogglePlayPause(boolean isPlaying);

		/**
		 * Notify the main UI that the banner timer elapsed
		 */
		void playerTimerDidFire();

		/**
		 * Notify the main UI that playback has completed.
		 * @param audioType The reason why playback has completed
		 */
		void playerDidComplete(final AudioType audioType);
	}
	
	public boolean showTimedBanner = false;

	public AudioType currentPlayingAudioType;
	protected JangoService service;
	protected IStreamingMediaPlayer mediaPlayer;
	protected IStreamingMediaPlayer previousMediaPlayer;
	protected Handler handler = new Handler();

	protected Runnable facebookRunnable = new Runnable() {
		@Override
		public void run() {
			requestSong();
		}
	};


	public void start() {
		try {
			Log.d("Start player");
			
			service.updateRemoteControlClient();
			
			// Sleep timer is set to stop the app: don't start playback
			if (service.session.sleepTimer.StopApp && !service.session.sleepTimer.hasStopped) {
				Log.d("Sleep Timer: App has stopped");
				return;
			}
			
			// Airplay songs with a preroll play the preroll first; onCompletion then starts the
			// song's own AudioUrl.
			if (service.session.currentSong.IsAirplay && service.session.currentSong.PrerollAudioUrl != null) {
				playUrl(service.session.currentSong.PrerollAudioUrl, AudioType.AUDIO_AIRPLAY_PREROLL);
			} else {
				playUrl(service.session.currentSong.AudioUrl);	
			}

			IsStarted = true;
			
			// Show banner every x seconds
			startBannerTimer();
			
		} catch (Exception e) {
			Log.d("Error starting player");
		}
	}

	/**
	 * Also drops a pending delayed song request queued after a Facebook message.
	 */
	public void Quit() {
		handler.removeCallbacks(facebookRunnable);
		stop();		
		IsStarted = false;
	}

	public void stop() {		
		if (mediaPlayer != null)
			mediaPlayer.stop();
		service.releasePowerManagerLocks();
	}

	public boolean isPlaying() {
		return (mediaPlayer != null) ? mediaPlayer.isPlaying() : false;
	}

	public boolean isPaused() {
		return (mediaPlayer != null) ? mediaPlayer.isPaused() : false;
	}

	public void togglePlayPause() {	
		if (isPlaying()) {		
			pause();
		} else if (isPaused()) {
			play();
		} else if (service.session.sleepTimer.hasStopped) {
			playUrl(service.session.currentSong.AudioUrl);
		}
	}


	protected Runnable bannerRunnable = new Runnable() {
		@Override
		public void run() {
			bannerTimerDidFire();
		}
	};

	public void startBannerTimer() {
		Settings settings = AppSession.getInstance().getSettings();
		// A frequency of zero or less disables the timer. Otherwise it fires once, for example
		// after 60 seconds for a value of 60, and is not rescheduled here.
		if (settings.BannerFrequency <= 0) {
			Log.d("Banner ads timer disabled");
			return;
		}
		Log.d("Init banner ads timer (" + settings.BannerFrequency + " seconds)");
		showTimedBanner = false;
		// Removes any pending run first so restarts never stack two timers.
		handler.removeCallbacks(bannerRunnable);
		handler.postDelayed(bannerRunnable, settings.BannerFrequency * 1000L);
	}
	
	public void stopBannerTimer() {
		Log.d("Banner timer stopped");
		showTimedBanner = false;
		handler.removeCallbacks(bannerRunnable);
	}
	
	public void bannerTimerDidFire() {
		Log.d("Banner timer fired");
		showTimedBanner = true;
		if (listener != null) {
			listener.playerTimerDidFire();
		}
		service.sendBroadcast(new Intent("com.evdelio.android.JangoService.BANNER_TIMER_DID_FIRE"));
	}

	
	
	public void pause() {
		if (isPlaying()) {
			Log.d("Pausing");
			mediaPlayer.pause();
			service.sendBroadcast(new Intent("com.evdelio.android.JangoService.PAUSED"));
			service.updateWidget();
			service.releasePowerManagerLocks();

			if (listener != null)
				listener.playerDidTogglePlayPause(false);
		}
	}

	public void play() {
		if (isPaused()) {
			Log.d("Playing");
			mediaPlayer.play();
			service.sendBroadcast(new Intent("com.evdelio.android.JangoService.PLAYING"));
			service.updateWidget();
			service.setPowerManagerLocks();
			
			if (listener != null)
				listener.playerDidTogglePlayPause(true);
			}
	}

	public void setVolume(int v) {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.setVolume(v);
				service.preferences.setVolume(v);
			}
		} catch (Exception ex) {
			Log.e("Error setting volume", ex);
		}
	}


	/** Implicit skip user tapped the Next button */
	public void skip() {
		skip(false);
	}
	
	/**
	 * @param callbackResume if you use a callback on playerWillRequestSong(), you should set this to True when calling Player.skip()
	 */
	public void skip(boolean callbackResume) {
		// The UI runs this callback later to finish a skip it deferred. Passing true bypasses the
		// listener so it is not asked again.
		final Runnable resumePlayerSkipCallback = new Runnable() {
			public void run() {
				skip(true);
			}
		};

		if (callbackResume || listener == null || listener.playerWillRequestSong(resumePlayerSkipCallback)) {
			requestSong();

			if (listener != null)
				listener.playerDidRequestSong();
		}
	}

	/**
	 * Requests the next song. Ignored while another request is in progress.
	 */
	public void requestSong() {
		if (RequestInProgress) {
			Log.d("Request in progress. Ignoring");
			return;
		}
		RequestInProgress = true;

		service.requestSong (null, null, null, new ApiClient.HttpResponseListener(){
			@Override
			public void onSuccess(Object response, int id) {
				Log.d("Request completed");
				RequestInProgress = false;
			}

			@Override
			public void onError(String errorMessage, boolean allowRetry, int id) {
				Log.d("Request failed (errorMessage='" + errorMessage + "'  status=" + id + "  allowRetry=" + allowRetry);
				RequestInProgress = false;
			}
		});
	}


	public int getDuration() {
		return (mediaPlayer != null) ? mediaPlayer.getDuration() : 0;
	}
	public int getCurrentPosition() {
		return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
	}

	public void playUrl(String url) {
		playUrl(url, AudioType.AUDIO_MUSIC);
	}
	public void playUrl(final String url, final AudioType audioType) {
		playUrl(url, audioType, false);
	}
	
	/**
	 * Starts playback for the supplied audioUrl
	 * @param audioType The background reason why playback is starting
	 */
	public void playUrl(final String url, final AudioType audioType, final boolean callbackResume) {
		// Set before the listener check, so even a deferred start changes the type that
		// onCompletion acts on.
		currentPlayingAudioType = audioType; 
		service.session.sleepTimer.hasStopped = false;
		if (mediaPlayer != null) {
			// The old player is stopped even when the listener defers the start, so playback stays
			// silent until the callback runs.
			mediaPlayer.stop();
		}

		final Runnable resumePlayerStartCallback = new Runnable() {
			public void run() {
				playUrl(url, audioType, true);
			}
		};

		if (callbackResume || listener == null || listener.playerWillStart(audioType, resumePlayerStartCallback)) {
			mediaPlayer = new BasicMediaPlayer(this);
			service.setPowerManagerLocks();
			Log.d("Creating mediaplayer with url (" + audioType + ")");

			mediaPlayer.startStreaming(url, false, Preferences.getInstance().getVolume());

			if (listener != null)
				listener.playerDidStart(audioType);

			if (audioType == AudioType.AUDIO_AIRPLAY_PREROLL) {
				service.sendBroadcast(new Intent("com.evdelio.android.JangoService.PREROLL_STARTED"));	
			}
		}
	}

	public void playAdPreroll(String audioUrl) {
		Log.d("Creating mediaplayer with ad preroll url");
		// Keeps the music player so onCompletion can swap it back after the ad. A second ad before
		// completion overwrites the saved player.
		previousMediaPlayer = mediaPlayer;	

		playUrl(audioUrl, AudioType.AUDIO_INTERSTITIAL_PREROLL);	
	}



	/** Media */

	public static boolean hasStorage(boolean requireWriteAccess) {    
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || 
				(!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}

	/**
	 * Get the available space on external storage.
	 */
	public static long storageAvailableSpace() {
		long availableSpace = 0;		
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Widened to long before multiplying so large volumes do not overflow int.
			availableSpace = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
		} catch (Exception ex) {
			Log.e("Error getting available space", ex);
		}
		return availableSpace;
	}

	/** IStreamingMediaPlayerListener */

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {				
		Log.e("what=" + what + "  extra=" + extra);
		try {
			if (mediaPlayer != null) {
				Log.d(String.format(Locale.US, "%1$s (%2$s). %3$02d:%4$02d / %5$02d:%6$02d", 
						service.session.currentSong.Name, 
						service.session.currentSong.Artist.Name, 
						(mediaPlayer.getCurrentPosition()/1000)/60, 
						(mediaPlayer.getCurrentPosition()/1000)%60, 
						(mediaPlayer.getDuration()/1000)/60, 
						(mediaPlayer.getDuration()/1000)%60));
			}
		} catch (Exception ex) {
			Log.e("Error getting mediaPlayer info", ex);
		}
		Log.d("Sending BROADCAST_RESUME_DOWNLOAD");
		// False lets MediaPlayer go on to report completion as well.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d("what=" + what + "  extra=" + extra);
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Session
		AppSession session = AppSession.getInstance();
		try {
			Log.d(String.format(Locale.US, "%1$s (%2$s). %3$02d:%4$02d / %5$02d:%6$02d (%7$s)", 
					session.currentSong.Name, 
					session.currentSong.Artist.Name, 
					(mediaPlayer.getCurrentPosition()/1000)/60, 
					(mediaPlayer.getCurrentPosition()/1000)%60, 
					(mediaPlayer.getDuration()/1000)/60, 
					(mediaPlayer.getDuration()/1000)%60, 
					currentPlayingAudioType));
		} catch (Exception ex) {
			Log.e("Error getting mediaPlayer info", ex);
		}
		service.sendBroadcast(new Intent("com.evdelio.android.JangoService.COMPLETED"));
		service.releasePowerManagerLocks();

		// Checked first, so with this sleep timer setting every audio type leads only to a song
		// request, and no preroll swap or Facebook handling happens.
		if (session.sleepTimer.Enabled && session.sleepTimer.StopApp && session.sleepTimer.PlayLastSongToEnd) {
			Log.d("Sleep timer - request next song before stop");
			requestSong();
		} 
		else if (currentPlayingAudioType == AudioType.AUDIO_INTERSTITIAL_PREROLL) {
			if (previousMediaPlayer != null) {
				// Stops the ad player before the saved music player is restored into mediaPlayer.
				stop();
				mediaPlayer = previousMediaPlayer;
				previousMediaPlayer = null;
				currentPlayingAudioType = AudioType.AUDIO_MUSIC;
				Log.d("Preroll completed");
			}
		} 
		else if (currentPlayingAudioType == AudioType.AUDIO_FACEBOOK_CONNECT) {
			// A pause of 5 delays the next song request by 5000 ms. The notification is cleared on
			// both branches so it plays only once.
			if (session.Notification != null && session.Notification.pauseDuration > 0) {
				Log.d("Facebook audio completed. Waiting " + session.Notification.pauseDuration + " seconds");
				handler.postDelayed(facebookRunnable, session.Notification.pauseDuration * 1000L);
			} else {
				Log.d("Facebook audio completed. Loading next song");
				requestSong();
			}
			session.Notification = null;
		}
		else if (currentPlayingAudioType == AudioType.AUDIO_AIRPLAY_PREROLL) {
			playUrl(service.session.currentSong.AudioUrl);
			service.sendBroadcast(new Intent("com.evdelio.android.JangoService.PREROLL_COMPLETED"));
		} 
		else {

			// Facebook message completed
			service.sendBroadcast(new Intent("com.evdelio.android.JangoService.FACEBOOK_MESSAGE_COMPLETED"));

			// Plain music completion either plays the CONNECT notification audio or requests the
			// next song. The listener is told only in the second case.
			if (session.Notification != null && session.Notification.Screen.equals("CONNECT")) {
				Log.d("Loading facebook overlay");

				// Play the audio message for this notification
				if (session.Notification.audioUrl != null) {
					playUrl(session.Notification.audioUrl, AudioType.AUDIO_FACEBOOK_CONNECT);		
				}

				// Display the facebook overlay message
				service.sendBroadcast(new Intent("com.evdelio.android.JangoService.FACEBOOK_MESSAGE_STARTED"));

			} else {
				Log.d("No facebook notification. Next song");

				if (listener != null)
					listener.playerDidComplete(currentPlayingAudioType);

				requestSong();
			}
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		try {
			if (service.session.currentSong != null)
				service.session.currentSong.BufferPercent = percent;

			// Logs only at multiples of ten to limit noise, for example 0, 10 and 20.
			if (percent % 10 == 0)
				Log.d("percent=" + percent + "  isBuffering=" + IsBuffering + "  mediaPlayer.isBuffering()=" + mediaPlayer.isBuffering());

			// Broadcasts only on transitions, so repeated updates with the same state send
			// nothing.
			if (!IsBuffering && mediaPlayer.isBuffering()) {
				IsBuffering = mediaPlayer.isBuffering();
				service.sendBroadcast(new Intent("com.evdelio.android.JangoService.BUFFERING_START"));
			} else if (IsBuffering && !mediaPlayer.isBuffering()) {
				IsBuffering = mediaPlayer.isBuffering();
				service.sendBroadcast(new Intent("com.evdelio.android.JangoService.BUFFERING_STOP"));
			}

		} catch (Exception ex) {
			Log.e("Error updating buffering state", ex);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d("onPrepared");
		// Update UI
		if (service.session.User != null && service.session.currentSong != null) {
			service.session.currentSong.TotalTime = mediaPlayer.getDuration();
			service.updateWidget();
			service.updateNotification();
			service.updateRemoteControlClient();
		}

		service.sendBroadcast(new Intent("com.evdelio.android.JangoService.PREPARED"));
	}
}
