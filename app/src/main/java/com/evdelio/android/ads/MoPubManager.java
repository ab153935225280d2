package com.evdelio.android.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.evdelio.android.Constants;
import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.entities.AppSession;
import com.evdelio.android.entities.Player;
import com.evdelio.android.entities.Preferences;
import com.evdelio.android.entities.xml.Settings;
import com.evdelio.android.util.Log;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads MoPub interstitials and banners using server settings, pauses and resumes the player
 * around them, and relays results to IAdListener.
 */
public class MoPubManager implements IAdManager, MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener
{
	protected Activity activity;

	protected IAdListener listener;

	protected MoPubView bannerView;

	protected MoPubInterstitial interstitial;

	protected boolean onLaunch;

	/**
	 * Set when an interstitial request starts, not when it finishes loading; it blocks new
	 * requests until failure, dismissal or destroy.
	 */
	protected boolean interstitialAdLoaded = false;

	/**
	 * Records that this manager paused the player, so it resumes playback only in that case.
	 */
	protected boolean playerInterrupted = false;
	
	/**
	 * Set when the device rotates while an interstitial shows; the next dismissal is then treated
	 * as a rotation artifact and ignored.
	 */
	protected boolean orientationChanged = false;
	
	protected int lastOrientation;
	
	protected Handler mainThread = new Handler(Looper.getMainLooper());

	/**
	 * Sets this activity as interstitial ad listener. Additionally, it hosting activity implementes
	 * IAdListener, asynchronous events from ad controller will be notified through this callback
	 * interface.
	 * 
	 * @param activity
	 *            The activity to set up as interstitial ad listener. The ad manager will try to load and
	 *            show interstitial ad for this activity.
	 *            
	 * @param adListener
	 * 			  Optional listener to notify interstitial ad readiness
	 */
	@Override
	public void setAdListener(Activity activity, IAdListener adListener)
	{
		this.activity = activity;
		this.listener = adListener;
	}
	
	protected void registerOrientationBroadcastReceiver()
	{	
		Log.d("registerOrientationBroadcastReceiver");
	    // Registered on the application context so it outlives the activity; paired with
	    // unregisterOrientationBroadcastReceiver.
	    JangoApplication.getInstance().getApplicationContext().registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
	}
	
	protected void unregisterOrientationBroadcastReceiver()
	{
		// Unregistering a receiver that is not registered throws; it is caught because destroy and
		// dismissal can both call this.
		try
		{
			Log.d("unregisterOrientationBroadcastReceiver");
			JangoApplication.getInstance().getApplicationContext().unregisterReceiver(broadcastReceiver);
		}
		catch(Exception ex)
		{
			Log.w("Receiver not registered");
		}
	}	
	
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{	
			if(intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED))
			{
				Log.d("ACTION_CONFIGURATION_CHANGED");
				
				if(activity!=null)
				{
					int orientation = activity.getResources().getConfiguration().orientation;
					
					// Only a real change of orientation counts; other configuration changes leave
					// the flag alone.
					if(lastOrientation != orientation)
					{
						Log.d("Orientation changed");
						orientationChanged=true;
						lastOrientation=orientation;
					}
				}
			}
		}
	};        

	/**
	 * Start fetching interstitial ad.
	 */
	@Override
	public void showInterstitialAd(final boolean onLaunch, final Activity activity, final IAdListener listener)
	{
		postInMainThread(new Runnable()
		{
	        public void run()
	        {
	    		String adUnitId;
	    		String keywords;
	    		Settings settings = AppSession.getInstance().getSettings();
				
				try
				{
					// Skips the load if one is already pending, or if the requested kind is
					// disabled: on-launch needs OnLaunchEnabled, others need InterstitialEnabled.
					if (!interstitialAdLoaded && (!onLaunch || settings.OnLaunchEnabled) && (onLaunch || settings.InterstitialEnabled))
					{
						MoPubManager.this.onLaunch = onLaunch;
						
						setAdListener(activity, listener);

						if (onLaunch)
						{
							adUnitId = settings.OnLaunchAdUnitId;
							keywords = settings.OnLaunchKeywords;
						}
						else
						{
							adUnitId = settings.InterstitialAdUnitId;
							keywords = settings.InterstitialInterrupt ? settings.InterstitialInterruptKeywords : settings.InterstitialKeywords;
						}

						// The previous interstitial is destroyed before being replaced so only one
						// stays alive.
						if (interstitial != null)
							interstitial.destroy();

						interstitial = new MoPubInterstitial(activity, adUnitId);
						interstitial.setKeywords(keywords);
						interstitial.setInterstitialAdListener(MoPubManager.this);
						
						// Each trigger counter is reset to its configured interval once an ad is
						// requested.
						settings.InterstitialOnTuneInCounter = settings.InterstitialOnTuneIn;
						settings.InterstitialOnSkipCounter = settings.InterstitialOnSkip;
						settings.InterstitialOnSongChangeCounter = settings.InterstitialOnSongChange;
						settings.InterstitialTogglePlayCounter = settings.InterstitialTogglePlay;

						Log.d("MoPubManager.showInterstitialAd(): Loading ad");
						interstitial.load();

						// Marked before the load completes so repeated triggers do not start
						// parallel requests.
						interstitialAdLoaded = true;
					}
				}
				catch (Exception ex)
				{
					Log.e("Error fetching ad", ex);

					if (listener != null)
						listener.onInterstitialAdFailed(ex.getMessage());
				}
	        }
	    });
	}
	
	@Override
	public void showBannerAd(final View view, final Activity activity, final IAdListener listener)
	{
		postInMainThread(new Runnable()
        {
            public void run()
            {
        		String adUnitId;
        		Settings settings = AppSession.getInstance().getSettings();
        		
				try
				{
					// Banner requests without a target view or with banners disabled are dropped
					// without notifying the listener.
					if (view == null || !settings.BannerEnabled)
					{
						Log.d("view==null ||\u00a0!bannerEnabled");
						return;
					}
	
					// A banner marked as interrupting pauses playback before loading; nothing here
					// resumes it.
					if(settings.BannerInterrupt)
						Player.getInstance().pause();
					
					bannerView = (MoPubView)view;
	
					setAdListener(activity, listener);

					// The timed banner is stopped and the trigger counters reset, so the next
					// banner is counted from now.
					Player.getInstance().stopBannerTimer();
					
					settings.BannerOnTuneInCounter = settings.BannerOnTuneIn;
					settings.BannerOnSkipCounter = settings.BannerOnSkip;
					settings.BannerOnSongChangeCounter = settings.BannerOnSongChange;
					settings.BannerTogglePlayCounter = settings.BannerTogglePlay;

					// Any size other than the small constant uses the large ad unit.
					boolean small = settings.BannerSize.equalsIgnoreCase(Constants.MOPUB_BANNER_SIZE_SMALL);
					adUnitId = small ? settings.BannerSmallAdUnitId : settings.BannerLargeAdUnitId;

					bannerView.setAdUnitId(adUnitId);
					bannerView.setKeywords(settings.BannerInterrupt ? settings.BannerInterruptKeywords : settings.BannerKeywords);
					bannerView.setBannerAdListener(MoPubManager.this);
					// Auto refresh is off so banners load only when the app requests them.
					bannerView.setAutorefreshEnabled(false);
	
					Log.d("Loading banner");
					bannerView.loadAd();
				}
				catch (Exception ex)
				{
					Log.e("Error fetching banner", ex);

					if (listener != null)
						listener.onBannerFailed(ex.getMessage());
				}
			}
        });
	}

	@Override
	public void destroy()
	{
		Log.d("destroy");

		unregisterOrientationBroadcastReceiver();
		
		// Cleared first so a new interstitial can be requested after destroy.
		interstitialAdLoaded = false;

		if (interstitial != null)
			interstitial.destroy();

		if (bannerView != null)
			bannerView.destroy();

		interstitial = null;
		bannerView = null;
		listener = null;
		activity = null;
	}

	/**
	 * Gets the hosting activity.
	 */
	@Override
	public Activity getActivity()
	{
		return activity;
	}

	/**
	 * @return boolean indicating whether the interstitial ad is ready to be shown
	 */
	@Override
	public boolean isInterstitialAdLoaded()
	{
		return interstitialAdLoaded;
	}

	/**
	 * Called when an interstitial ad has been loaded. Calls to interstitial.show() to actually show the dialog.
	 * 
	 * @param interstitialAd The interstitial ad that was loaded.
	 */
	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitialAd)
	{
		Settings settings = AppSession.getInstance().getSettings();
		
		Log.d("OnInterstitialLoaded");

		// An ad that loaded but is not ready is neither shown nor reported, and
		// interstitialAdLoaded stays true.
		if (interstitialAd.isReady())
		{
			Log.d("Ad is ready");
			
			// Equivalent to InterstitialInterrupt or an available interstitial preroll; either
			// case pauses the player.
			playerInterrupted = settings.InterstitialInterrupt || (!settings.InterstitialInterrupt && settings.isPrerollAvailable(false));
			
			if (playerInterrupted)
				Player.getInstance().pause();
			
			if (onLaunch)
			{
				if (settings.isPrerollAvailable(true))
				{
					Player.getInstance().playAdPreroll(settings.OnLaunchPrerollUrl);
					// The preroll and impression timestamps are saved per kind, keeping on-launch
					// and interstitial histories separate.
					Preferences.getInstance().setOnLaunchPrerollTimestamp(new Date().getTime());
				}
				else
					Log.d("Preroll disabled for on-launch ads");
				
				Preferences.getInstance().setOnLaunchImpressionTimestamp(new Date().getTime());
			}
			else
			{
				if (settings.isPrerollAvailable(false))
				{
					Player.getInstance().playAdPreroll(settings.InterstitialPrerollUrl);
					Preferences.getInstance().setInterstitialPrerollTimestamp(new Date().getTime());
				}
				else
					Log.d("Preroll disabled for interstitial ads");
				
				Preferences.getInstance().setInterstitialImpressionTimestamp(new Date().getTime());
			}

			interstitialAd.show();
			
			// Rotation is watched only while an interstitial is on screen.
			registerOrientationBroadcastReceiver();

			if (listener != null)
				listener.onInterstitialLoaded();
		}
		else
		{
			Log.d("Interstitial could not be shown");
		}
		
	}

	/**
	 * Called when an interstitial ad fails to load.
	 * 
	 * @param interstitialAd The interstitial ad that failed to load.
	 * @param errorCode An enum value corresponding to the error that resulted in a failed ad request.
	 */
	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitialAd, MoPubErrorCode errorCode)
	{
		String errorMessage = "Failed to receive ad (MoPubErrorCode=" + errorCode + ")";
		Log.d(errorMessage);

		// Clearing the pending flag allows the next request to try again.
		interstitialAdLoaded = false;

		if (playerInterrupted)
		{
			Log.d("Resume interrupted player");
			Player.getInstance().play();
			playerInterrupted = false;
		}

		if (listener != null)
			listener.onInterstitialAdFailed(errorMessage);
	}

	/**
	 * Dismisses the current interstitial ad
	 */
	@Override
	public void dismissInterstitialAd()
	{
		// Goes through the same delayed path as a dismissal from MoPub.
		onInterstitialDismissed(interstitial);
	}
	
	/**
	 * Called when an interstitial ad is dismissed.
	 * 
	 * @param interstitialAd The interstitial ad that was dismissed.
	 */
	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitialAd)
	{
		Log.d("onInterstitialDismissed");

		// Delayed by 1000 ms so a configuration change caused by rotation can set
		// orientationChanged before this runs.
		postInMainThread(new Runnable()
	    {
	        public void run()
	        {
	        	unregisterOrientationBroadcastReceiver();
        		
        		// A rotation counts as one dismissal; the flag is cleared so the next real
        		// dismissal is handled.
        		if(orientationChanged)
        		{
        			Log.d("Orientation changed. Ignore event");
        			orientationChanged=false;
        		}
        		else
        		{
		    		interstitialAdLoaded = false;
		
		    		if (playerInterrupted)
		    		{
		    			Log.d("Resume interrupted player");
		    			Player.getInstance().play();
		    			playerInterrupted = false;
		    		}
		
		    		if (listener != null)
		    			listener.onInterstitialDismissed();
        		}
	        }
	    }, 1000);
	}

	/**
	 * Called when an interstitial ad is shown.
	 * 
	 * @param interstitialAd The interstitial ad that was shown.
	 */
	@Override
	public void onInterstitialShown(MoPubInterstitial interstitialAd)
	{
		Log.d("onInterstitialShown");
	}

	/**
	 * Called when an interstitial ad was clicked.
	 * 
	 * @param interstitialAd The interstitial ad that was clicked.
	 */
	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitialAd)
	{
		Log.d("onInterstitialClicked");
	}

	/**
	 * Called when a banner ad was loaded.
	 * 
	 * @param banner The banner view that was loaded.
	 */
	@Override
	public void onBannerLoaded(MoPubView banner)
	{
		Log.d("onBannerLoaded");

		if (listener != null)
			listener.onBannerLoaded();
	}

	/**
	 * Called when a banner ad failed to load.
	 * 
	 * @param banner The banner view that failed to load.
	 * @param errorCode An enum value corresponding to the error that resulted in a failed ad request.
	 */
	@Override
	public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode)
	{
		String errorMessage = "Failed to receive banner (MoPubErrorCode=" + errorCode + ")";
		Log.d(errorMessage);

		if (listener != null)
			listener.onBannerFailed(errorMessage);
	}

	/**
	 * Called when a banner ad is clicked.
	 * 
	 * @param banner The banner view that was loaded.
	 */
	@Override
	public void onBannerClicked(MoPubView banner)
	{
		Log.d("onBannerClicked");
	}

	/**
	 * Called when a banner ad is expanded to the full screen.
	 * 
	 * @param banner The banner view that was loaded.
	 */
	@Override
	public void onBannerExpanded(MoPubView banner)
	{
		Log.d("onBannerExpanded");
	}

	/**
	 * Called when a banner ad is collapsed.
	 * 
	 * @param banner The banner view that was loaded.
	 */
	@Override
	public void onBannerCollapsed(MoPubView banner)
	{
		Log.d("onBannerCollapsed");
	}

	/**
	 * Executes a task on the main thread
	 * @param runnable
	 */
	protected void postInMainThread(Runnable runnable)
    {
        // A delay of 0 still hands the task to a pool thread and then to the main looper, so it
        // never runs on the caller's stack.
        postInMainThread(runnable, 0);
    }

	/**
	 * Executes a task on the main thread with delay
	 * @param runnable
	 * @param delay
	 */
    protected void postInMainThread(final Runnable runnable, long delay)
    {
    	// A new pool is created for each call; the scheduled task only waits out the delay and
    	// then posts to the main looper.
    	ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);
    	
    	executor.schedule(new Runnable()
    	{
    		public void run()
    		{
    			// Pool threads are never the main looper, so in practice the runnable is always
    			// posted to the main thread.
    			if (Looper.myLooper() == Looper.getMainLooper())
    				runnable.run();
    			else
    		        mainThread.post(runnable);
    		}
    	}, delay, TimeUnit.MILLISECONDS);

    	// The scheduled task still runs; the pool's threads end afterwards
    	executor.shutdown();
    }
}
