/*
 * Extends WebView so that HTML5 video a page plays full screen is shown in a container beside the
 * page, and its playback is reported as numbered events. The view places itself inside a stack of
 * FrameLayouts and installs MyWebChromeClient, whose onShowCustomView takes the VideoView, hides
 * the page and attaches player listeners. When the player is prepared, a start event is sent, and
 * a Runnable on fireEventHandler polls the position to send one event at each playback stage.
 * Completion sends a final event and closes the custom view. The polling task, the listeners and
 * the accessors share the video fields, stage flags and once-only flags held on the instance.
 */
package com.miveto.sdk.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.miveto.sdk.utils.ASVConnectionUtils;
import com.miveto.sdk.utils.ASVUtils;

import java.util.HashMap;
import java.util.Map;

public class ASVCustomWebView extends WebView {
	private Context mContext;
	private FrameLayout mContentView; 
	private FrameLayout mCustomViewContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private FrameLayout mBrowserFrameLayout;
	private FrameLayout mLayout;
	private View mCustomView;
	/**
	 * Fill-parent parameters used to stretch mBrowserFrameLayout over the whole of mLayout.
	 */
	static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS =
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	private MyWebChromeClient mWebChromeClient;
	/**
	 * Set true once the player reports prepared and never cleared in this class; getVideoInfo
	 * relies on it to know that mVideoView exists.
	 */
	private boolean bVideo;
	private ProgressDialog dialog;
	
	private VideoView mVideoView;
	private int videoDuration;
	private int videoSeek;
	/**
	 * Stage flags, reset on every prepare; each is set right after its event is sent, so each
	 * stage reports once per playback.
	 */
	private boolean check25;
	private boolean check50;
	private boolean check75;
	
	/**
	 * Stops the polling Runnable when true; the last stage sets it and onPrepared clears it again.
	 */
	public boolean shutdownRequested = false;
	private String envURL;
	/**
	 * Passed unchanged to every ASVUtils.EventURLType call; stays null when the layout-inflation
	 * constructors are used.
	 */
	private String[] eventValue;
	/**
	 * Once-only flags for the start and completion events; unlike the stage flags they are never
	 * reset, so each instance sends those events at most once.
	 */
	private boolean videoStart = true;
	private boolean videoClose = true;
	
	Handler fireEventHandler = new Handler(); 
	/**
	 * Polling task that tests only the first stage whose flag is still false, so stages report in
	 * order. Windows for a 60000 ms video, all exclusive: (int)(60000/4.1)=14634 to 15000,
	 * (int)(60000/2.1)=28571 to 30000, and 45000 to 54000. If the position passes a window without
	 * a poll landing inside it, the later stages keep waiting.
	 */
	private Runnable fireEventTask = new Runnable()
	{
	      public void run()
	      {
	    	  if(!shutdownRequested)
	          {	  
	        	try {
	        		if (!check25){
	        			if ((int)(videoDuration / 4.1) < mVideoView.getCurrentPosition() && mVideoView.getCurrentPosition() < (videoDuration / 4))
	        			{
	        				ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("18", envURL, mContext, eventValue));
	        				check25 = true;
	        			}
	        		}else if (!check50){
	        			if ((int)(videoDuration / 2.1) < mVideoView.getCurrentPosition() && mVideoView.getCurrentPosition() < (videoDuration / 2))
	        			{
	        				ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("19", envURL, mContext, eventValue));
	        				check50 = true;
	        			}
	        		}else if (!check75){
	        			if ((int)(videoDuration * 0.75) < mVideoView.getCurrentPosition() && mVideoView.getCurrentPosition() < (int)(videoDuration * 0.9))
	        			{
	        				ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("20", envURL, mContext, eventValue));
	        				check75 = true;
	        				// The last stage ends polling: this run still reposts below, but the
	        				// next run sees the flag and stops.
	        				shutdownRequested = true;
	        			}
	        		}
	        	} catch (Exception e) {
	                // Not much to do here, just keep trying. 
	                e.printStackTrace();
	            }
	            // Reposts itself with no delay, so the checks repeat for as long as
	            // shutdownRequested stays false.
	            fireEventHandler.post(this);
	          }
	      }
	};

	/**
	 * Layout-inflation constructor; envURL and eventValue are left null here.
	 */
	public ASVCustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ASVCustomWebView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init(context);
	}
	
	/**
	 * Programmatic constructor; the URL and data are stored after init and are used by every event
	 * report.
	 */
	public ASVCustomWebView(Context context, String URL, String[] data){
		super(context);
		init(context);
		envURL = URL;
		eventValue = data;
	}
	
	/**
     * Initializes the view.
     * 
     * @param context The context hosting the view.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
	private void init(Context context) {
        mContext = context;
        
        // Builds mLayout holding mBrowserFrameLayout, which holds mContentView for the page and,
        // added second and so drawn on top, mCustomViewContainer for the full-screen video view.
        mLayout = new FrameLayout(context);
        
        FrameLayout.LayoutParams myRelativeLayoutParams = new FrameLayout.LayoutParams(
         		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         myRelativeLayoutParams.gravity = Gravity.CENTER;
        
        mContentView = new FrameLayout(mContext);
        mContentView.setVisibility(View.VISIBLE);
        mContentView.setLayoutParams(myRelativeLayoutParams);

        mCustomViewContainer = new FrameLayout(mContext);
        mCustomViewContainer.setVisibility(View.VISIBLE);
        mCustomViewContainer.setLayoutParams(myRelativeLayoutParams);
        
        mBrowserFrameLayout = new FrameLayout(mContext);

        mBrowserFrameLayout.addView(mContentView);
        mBrowserFrameLayout.addView(mCustomViewContainer);
        
        mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);

        mWebChromeClient = new MyWebChromeClient();
        setWebChromeClient(mWebChromeClient);
        
        // Configure the webview
        WebSettings settings = this.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setDomStorageEnabled(false);
	 	settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        // Adds this WebView to mContentView, so it already has a parent and is shown by placing
        // getLayout() in a view hierarchy.
        mContentView.addView(this);      
    }
    
    /**
     * Pauses the playing video, if any, and returns it.
     */
    public Map<String, Object> getVideoInfo() {
    	Map<String, Object> videoInfo = new HashMap<String, Object>();
    	// Returns an empty map until a video has been prepared; after that it pauses the player
    	// and puts the VideoView under the key vView.
    	if (bVideo){
	        mVideoView.pause();
	        videoInfo.put("vView", mVideoView);
    	}
    	return videoInfo;
    }
    
    public int getSeekValue() {
    	return videoSeek;
    }
    
    /**
     * Gets the layout that contains the webview.
     * 
     * @return The FrameLayout widget containing the webview.
     */
    public FrameLayout getLayout() {
        return mLayout;
    }
    
    public boolean inCustomView() {
    	return (mCustomView != null);
    }
    
    public void hideCustomView() {
    	mWebChromeClient.onHideCustomView();
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back steps through page history only while no custom view is shown; during video, or
    	// with no history, the key falls through to WebView's default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK){
	    	if (mCustomView == null && canGoBack()) {    		
	    		goBack();    		
	    		return true;
	    	}
    	}
    	return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Chrome client that moves HTML5 video into mCustomViewContainer and back, supplies a poster
	 * and a loading dialog, and answers title and location prompts.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;
		
		@SuppressWarnings("deprecation")
		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			// The page is hidden first; if a custom view is already shown, the new one is refused
			// through its callback.
			setVisibility(View.GONE);
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			
		/*
		 * This is where you get the media player since this is Video View,  
		 * This will get a view on top of WebView component.  
		*/
		if (view instanceof FrameLayout) {
			FrameLayout fView = (FrameLayout) view;
			// Only a FrameLayout whose focused child is a VideoView gets listeners; any other view
			// is still shown below but produces no events.
			if (fView.getFocusedChild() instanceof VideoView){
				mVideoView = (VideoView) fView.getFocusedChild();
				
				mVideoView.setOnCompletionListener(new OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Sends the completion event once per instance, then stops the player and
						// closes the custom view, which restores the page.
						if (videoClose){
							try{
								ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("21", envURL, mContext, eventValue));
							}catch (Exception e) {
								e.printStackTrace();
							}
							videoClose = false;
						}
						mp.stop();
						hideCustomView();
					}
				});
				
				mVideoView.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						//Stops progress dialog
						if (dialog != null) dialog.dismiss();
						// Playback starts here, and the duration is read only after prepare, when
						// it is valid for the stage windows.
						mVideoView.start();
						bVideo = true;

						//Get video duration only after player is prepared
						videoDuration = mVideoView.getDuration();
						
						// Report the video start only once
						if (videoStart){
							try {
								ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("17", envURL, mContext, eventValue));
							} catch (Exception e) {
								e.printStackTrace();
							}
							videoStart = false;
						}

						// Reset the quarter checks and start polling the playback position
						shutdownRequested = false;
						check25 = false;
						check50 = false;
						check75 = false;
						// The first poll runs one second after prepare; preparing again resets the
						// stages, so a replay reports them again.
						fireEventHandler.postDelayed(fireEventTask,1000);
					}
				});
				
				mVideoView.setOnErrorListener(new OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning false leaves the error to VideoView's own handling.
						return false;
					}
				});
			}
		}
		
		// The container is made visible again even if onHideCustomView had set it GONE.
		mCustomViewContainer.addView(view);
		mCustomView = view;
		mCustomViewCallback = callback;
		mCustomViewContainer.setVisibility(View.VISIBLE);
	}

		@Override
		public void onHideCustomView() {
			// Ignores calls when nothing is shown, so both hideCustomView and the dialog cancel
			// can call it.
			if (mCustomView == null) return;
			    
			mCustomView.setVisibility(View.GONE);
			mCustomViewContainer.removeView(mCustomView);
			mCustomView = null;
			mCustomViewContainer.setVisibility(View.GONE);
			// Tells WebView the custom view is gone, then restores the page that onShowCustomView
			// hid.
			mCustomViewCallback.onCustomViewHidden();
			setVisibility(View.VISIBLE);
		}
		
		@Override
		public Bitmap getDefaultVideoPoster() {
			// Decodes the poster once, looking the drawable up by name through
			// ASVUtils.getResourceID, and reuses the cached Bitmap afterwards.
			if (mDefaultVideoPoster == null) {
				mDefaultVideoPoster = BitmapFactory.decodeResource(
						getResources(), ASVUtils.getResourceID(mContext, "default_video_poster") 
						);
			}
			return mDefaultVideoPoster;
		}

		@Override
		public View getVideoLoadingProgressView() {
			if (mVideoProgressView == null) {
				// Shows a spinner dialog that onPrepared dismisses; cancelling it closes the
				// custom view.
				dialog = new ProgressDialog(mContext);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage("Loading Video ...");
				dialog.getWindow().setGravity(Gravity.CENTER);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog){
						onHideCustomView();
					}
				});
				
				dialog.show();
			}
			return mVideoProgressView;
		}
		
		/**
		 * Requires mContext to be an Activity; any other Context makes the cast throw.
		 */
		@Override
		public void onReceivedTitle(WebView view, String title) {
			((Activity) mContext).setTitle(title);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Asks the user for each request: Allow grants, Deny or cancel refuses, and the false
			// third argument means the choice is not retained.
			new AlertDialog.Builder(mContext)
				.setMessage(origin + " would like to use your location.")
				.setCancelable(true)
				.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						callback.invoke(origin, true, false);
					}
				})
				.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						callback.invoke(origin, false, false);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						callback.invoke(origin, false, false);
					}
				})
				.show();
        }
	}
}
