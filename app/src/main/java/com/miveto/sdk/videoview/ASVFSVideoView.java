/*
 * Full-screen Activity that plays a video ad, optionally over a background image, chooses the
 * stream URL by network type and reports playback events through HTTP requests. onCreate reads
 * every setting from the launching Intent's extras and builds a RelativeLayout holding the image,
 * video view, spinner, loading and error texts, countdown label, button bar and debug table. It
 * then starts a thread whose run only messages the UI-thread handler, which sets the video path,
 * sends start events and arms a 5-second watchdog. After the player is prepared, Handler runnables
 * that post themselves again keep the countdown and debug text current, send quartile events and
 * enable skip at the cue point. Layout helpers share display, width, height, orientation and
 * scale, which setDisplayWidthHeightOrientationScale_Values refreshes before margins are computed.
 */
package com.miveto.sdk.videoview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.miveto.sdk.cache.ASVCacheStore;
import com.miveto.sdk.init.ASVAdSubManager;
import com.miveto.sdk.sensor.ASVOrientationListener;
import com.miveto.sdk.sensor.ASVOrientationManager;
import com.miveto.sdk.utils.ASVConnectionUtils;
import com.miveto.sdk.utils.ASVScreenReceiver;
import com.miveto.sdk.utils.ASVUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Also receives device orientation callbacks, for which it registers in onStart and onResume.
 */
public class ASVFSVideoView extends Activity implements Runnable,ASVOrientationListener {
	private ImageView mImageView;
	private RelativeLayout rl;
	private ImageButton url;
	/**
	 * Factor from ASVUtils.getScale that turns the pixel values in the extras into screen pixels;
	 * several methods recompute it, so its value depends on which layout method ran last.
	 */
	private float scale;
	private int width,height;
	/**
	 * spinnerPosCenter stays 0 until getProgressBar sets 80 in a branch that has video pads; the
	 * two error offsets are used only when the error text is placed without pads.
	 */
	private int spinnerPosCenter,errorMsgPosLeft=95,errorMsgPosTop=10;
	private int loadingTextPosCenter=0;
	private TextView mTv,pTv,eTv,bufferTxt,currentTxt;
	private Display display;
	private int orientation;
	private ASVCustomVideoView mVideoView;
	private ImageButton sBtn;
	private ImageButton skip;
	private TableLayout mTl,debugTl;
	private String current;
	private RelativeLayout.LayoutParams lpVideo;
	private ProgressBar dialog;
	private RelativeLayout.LayoutParams lProgressBarLayoutParms, lProgressBarTextLayoutParms;
	private RelativeLayout.LayoutParams lErrorMsgTextLayoutParms;
	private RelativeLayout.LayoutParams lpImage,lpText,lpBtn,lpTable,debugLp;
	private String BackgroundImageUrl, VideoHeight,VideoWidth,VideoTopPad, VideoLeftPad,TapToWebUrl;
	private String VideoTopPadPortrait,VideoLeftPadPortrait;
	private String VideoStartUrl;
	private String AndroidWiFiUrl;
	private String Android3GUrl;
	private String Skippable;
	private String SkipCuePoint;
	private ImageButton max;
	/**
	 * Static, so getContext returns the most recently created instance.
	 */
	private static Context ctx;
	private String envURL;
	/**
	 * Passed unchanged to every EventURLType call when an event URL is built.
	 */
	private String[] eventValue;
	/**
	 * Width unit that spaces the button bar, derived from the display width in
	 * getDimenensionFunctionBar and onConfigurationChanged.
	 */
	private float w;
	/**
	 * timer is the 5-second playback watchdog from startService; waitTimer is the 2-second delay
	 * before finishing after a failure.
	 */
	private Timer timer;
	private Timer waitTimer;
	/**
	 * Set to null once the portrait pads are found missing and landscape is forced; null then
	 * sends spinner, loading-text and error placement to the landscape-pad branches.
	 */
	private String defaultOrientation = "both";
	/**
	 * bitmap holds the full downloaded image; croppedBmp is the orientation-specific crop that is
	 * displayed, and a non-null croppedBmp tells onConfigurationChanged that an image is present.
	 */
	private Bitmap bitmap,croppedBmp;
	/**
	 * Used in place of scale for the video height on 320-pixel-wide landscape screens and for the
	 * width on 240-pixel-wide portrait screens.
	 */
	private float videoConstantValue = 0.76f;
	private TableRow.LayoutParams maxtrlp,urltrlp;
	/**
	 * Each quartile event is sent at most once per prepare; onPrepared clears all three.
	 */
	private boolean check25,check50,check75;
	/**
	 * Set from the player in onPrepared; zero before that, and the quartile windows are computed
	 * from it.
	 */
	private int videoDuration;
	private int videoSeek;
	private String BackgroundColor;
	private String BackgroundHeight;
	private String FontSize;
	private String BackgroundOpacity;
	private String FontColor;
	private String FontPadding;
	private String Text;
	/**
	 * True only when a background image URL was supplied; tap handlers then switch the video
	 * between its inset size and the whole display, otherwise they just show or hide the controls.
	 */
	boolean isInlineVideo;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which Android otherwise rejects
		// with an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Initial screen metrics; the layout helpers called below read scale, width, height and
		// orientation from these fields.
		orientation= getResources().getConfiguration().orientation;
		display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		scale = ASVUtils.getScale(width,height,orientation);
		rl = new RelativeLayout(this);
		setContentView(rl);
		ctx=this;

		// All extras arrive as strings; missing ones leave fields null, and numeric ones go
		// through Integer.parseInt later, so a non-numeric value throws from the layout code.
		Bundle extras = getIntent().getExtras();

		if (extras != null){
			BackgroundImageUrl 		= extras.getString("BackgroundImageUrl");
			VideoHeight 			= extras.getString("VideoHeight");
			VideoWidth				= extras.getString("VideoWidth");
			VideoTopPad 			= extras.getString("VideoTopPad");
			VideoLeftPad            = extras.getString("VideoLeftPad");
			VideoTopPadPortrait 	= extras.getString("VideoTopPadPortrait");
			VideoLeftPadPortrait	= extras.getString("VideoLeftPadPortrait");
			TapToWebUrl             = extras.getString("TapToWebUrl");
			VideoStartUrl			= extras.getString("VideoStartUrl");
			AndroidWiFiUrl			= extras.getString("AndroidWiFiUrl");
			Skippable				= extras.getString("Skippable");
			SkipCuePoint			= extras.getString("SkipCuePoint");
			Android3GUrl			= extras.getString("Android3GUrl");
			Text					= extras.getString("Text");
			FontColor				= extras.getString("FontColor");
			FontPadding				= extras.getString("FontPadding");
			BackgroundHeight		= extras.getString("BackgroundHeight");
			FontSize				= extras.getString("FontSize");
			BackgroundColor			= extras.getString("BackgroundColor");
			BackgroundOpacity		= extras.getString("BackgroundOpacity");
			envURL					= extras.getString("envURL");
			eventValue				= extras.getStringArray("eventValue");
		}

		// Without both portrait pads the video cannot be placed in portrait, so the screen is
		// locked to landscape.
		if(noVideoPortrait()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			defaultOrientation = null;
		}

		// The thread only sends a message to handler, which runs on the UI thread after onCreate
		// returns, so every view built below already exists when the video path is set.
		Thread t=new Thread(this);
		t.start();

		mImageView 		= new ImageView(this);
		mTv 			= new TextView(this);
		mVideoView 		= new ASVCustomVideoView(this);
		mTl				= new TableLayout(this);
		dialog 			= new ProgressBar(this);
		pTv 			= new TextView(this);
		eTv 			= new TextView(this);
		debugTl			= new TableLayout(this);

		// The ad database must be open before isUrlExist is queried below.
		ASVAdSubManager.mySQLiteAdapter.openToWrite();

		// With caching on, a URL already recorded in the database is shown from its cached file;
		// otherwise the image is loaded from the network and a copy is cached.
		if(BackgroundImageUrl!=null){

			ASVUtils.checkcache(getApplicationContext());
			if (ASVUtils.cacheToggle){

				if(ASVAdSubManager.mySQLiteAdapter.isUrlExist(BackgroundImageUrl)){

					String cacheUrl = ASVCacheStore.getCacheFile(getApplicationContext(),BackgroundImageUrl);
					rl.addView(mImageView,getImageView(ASVUtils.stripLeadingAndTrailingQuotes(cacheUrl)));
				}
				else{
					rl.addView(mImageView,getImageView(BackgroundImageUrl));
					ASVUtils.checkcache(getApplicationContext());
					// The copy for the cache is fetched off the UI thread, which may not wait on the
					// network; a failed fetch caches nothing.
					new Thread(new Runnable(){
						public void run() {
							Bitmap bmp = ASVUtils.getImageFromWeb(BackgroundImageUrl);
							if (bmp != null)
								ASVCacheStore.saveCacheFile(getApplicationContext(), BackgroundImageUrl, bmp);
						}
					}).start();

				}
			}
			else {

				rl.addView(mImageView,getImageView(BackgroundImageUrl));	
			}
			// Only a background image enables the inset/full-screen toggling in the tap handlers.
			isInlineVideo 		= true;	
		}

		// Children are drawn in the order added, so the controls and debug table sit above the
		// video. getVideoPlayer gives the video id 3 before getDurationView aligns to it, and
		// getFunctionbarView and getVideoDebugFrame create skip, url, max and sBtn, which the
		// listeners below need to exist.
		rl.addView(mVideoView,getVideoPlayer());
		rl.addView(dialog,getProgressBar());
		rl.addView(pTv,getProgressBarText());
		rl.addView(eTv,getErrorText());
		rl.addView(mTv,getDurationView());
		rl.addView(mTl,getFunctionbarView());
		rl.addView(debugTl,getVideoDebugFrame());

		// The error text becomes visible only through mHandler when the watchdog sees no playback.
		eTv.setVisibility(View.INVISIBLE);
		mTv.setVisibility(View.INVISIBLE);
		debugTl.setVisibility(View.INVISIBLE);

		if(ASVUtils.videoDebugToggle){
			debugTl.setVisibility(View.VISIBLE);
		}

		// Prepared: the spinner and loading text go away, the countdown starts 100 ms later and
		// quartile polling 2 s later.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer arg0) {

				dialog.setVisibility(View.INVISIBLE);
				pTv.setVisibility(View.INVISIBLE);
				videoDuration = mVideoView.getDuration();

				// The cue point is in seconds, e.g. "5" enables skip after 5000 ms; without one,
				// skip stays disabled unless the failure path in mHandler enables it.
				if(SkipCuePoint!=null){
					skipHanlder.postDelayed(skipTimeTask, (Integer.parseInt(SkipCuePoint))*1000);
				}

				if(ASVUtils.videoDebugToggle){
				}

				// Disabled here regardless of Skippable; only skipTimeTask enables it again.
				skip .setEnabled(false);
				mTv.setVisibility(View.VISIBLE);
				dHandler.postDelayed(mUpdateTimeTask, 100);
				check25=false;
				check50=false;
				check75=false;
				fireEventHandler.postDelayed(fireEventTask,2000);

			}

		});

		// Both events are requested before finish, so a request that throws leaves the activity
		// open and the stack trace printed.
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				try{

					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("21",envURL,getBaseContext(),eventValue));
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("14",envURL,getBaseContext(),eventValue));
					finish();
				}catch(Exception error){
					error.printStackTrace();
				}	   
			}
		});

		// Returning false marks the error as not handled, so VideoView's own error handling
		// follows.
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){

			public boolean onError(MediaPlayer mp, int what, int extra) {

				return false;
			}

		});

		// Button in the debug table; it finishes without sending any event.
		sBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				try{
					finish();

				}catch(Exception error){error.printStackTrace();}
			}

		});

		// Works only after skipTimeTask enabled it. The database is closed before the two events
		// are sent and the activity finishes.
		skip.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try{
					if(ASVAdSubManager.mySQLiteAdapter != null)
						ASVAdSubManager.mySQLiteAdapter.close();
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("31",envURL,getBaseContext(),eventValue));
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("14",envURL,getBaseContext(),eventValue));
					finish();
				}catch(Exception error){error.printStackTrace();}
			}

		});

		// Pauses the video before the browser Intent opens TapToWebUrl; a missing URL makes
		// Uri.parse throw, which the catch absorbs before any status or event is sent.
		url.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try{
					mVideoView.pause();
					Uri uri =Uri.parse(TapToWebUrl);
					Intent intent =new Intent(Intent.ACTION_VIEW,uri);
					startActivity(intent);
					ASVUtils.adListenerStatus(108);
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("7",envURL,getBaseContext(),eventValue));
				}catch(Exception error){
					error.printStackTrace();
				}
			}
		});


		// Same toggle as the video tap handler, but tapping maximize in a non-inline layout only
		// hides the controls.
		max.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if(isInlineVideo){

					if(orientation==Configuration.ORIENTATION_LANDSCAPE){

						setDisplayWidthHeightOrientationScale_Values();

						// The video counts as full screen when its size equals the display; then
						// the inset size and margins are restored and the controls shown,
						// otherwise margins go to zero and the video fills the display.
						if( mVideoView.getWidth() == display.getWidth() &&
								mVideoView.getHeight() == display.getHeight() ){

							getDimensionVideoPlayer();
							getLandscapeVideoPlayer();
							mTv.setVisibility(View.VISIBLE);
							mTl.setVisibility(View.VISIBLE);
							checkVersionForVideoResume();
							try{
								ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("26",envURL,getBaseContext(),eventValue));
							}catch(Exception error){error.printStackTrace();}
						}
						else{
							mTv.setVisibility(View.INVISIBLE);
							mTl.setVisibility(View.INVISIBLE);
							lpVideo.setMargins(0, 0, 0, 0);
							mVideoView.setDimensions(display.getWidth(),display.getHeight());
							checkVersionForVideoResume();

							try{
								ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("26",envURL,getBaseContext(),eventValue));
							}catch(Exception error){error.printStackTrace();}
						}
					}
					else{
						setDisplayWidthHeightOrientationScale_Values();
						if( mVideoView.getWidth() == display.getWidth() && mVideoView.getHeight() == display.getHeight() ){
							getDimensionVideoPlayer();
							getPortraitVideoPlayer();
							mTv.setVisibility(View.VISIBLE);
							mTl.setVisibility(View.VISIBLE);
							checkVersionForVideoResume();

							try{
								ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("32",envURL,getBaseContext(),eventValue));
							}catch(Exception error){error.printStackTrace();}
						}
						else{
							mTv.setVisibility(View.INVISIBLE);
							mTl.setVisibility(View.INVISIBLE);
							getVideoPlayerAspectRatio();
							mVideoView.setDimensions(display.getWidth(),display.getHeight());
							checkVersionForVideoResume();
						}
					}
				}
				else{
					if(mTv.getVisibility() == View.VISIBLE && mTl.getVisibility() == View.VISIBLE){
						mTv.setVisibility(View.INVISIBLE);
						mTl.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		// Toggles between inset and full-screen video, sending a different event for each
		// direction in landscape. Without a background image, it only flips the visibility of the
		// countdown and button bar.
		mVideoView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// The handler does not check the MotionEvent action, so every touch event
				// delivered here toggles the layout.
				if(isInlineVideo){

					if(orientation==Configuration.ORIENTATION_LANDSCAPE){

						setDisplayWidthHeightOrientationScale_Values();

						if( mVideoView.getWidth() == display.getWidth() && mVideoView.getHeight() == display.getHeight() ){

							getDimensionVideoPlayer();
							getLandscapeVideoPlayer();
							mTv.setVisibility(View.VISIBLE);
							mTl.setVisibility(View.VISIBLE);
							checkVersionForVideoResume();

							try{
								ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("27",envURL,getBaseContext(),eventValue));
							}catch(Exception error){error.printStackTrace();}
						}
						else{

							try{
								ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("28",envURL,getBaseContext(),eventValue));
							}catch(Exception error){error.printStackTrace();}

							mTv.setVisibility(View.INVISIBLE);
							mTl.setVisibility(View.INVISIBLE);
							getVideoPlayerAspectRatio();
							mVideoView.setDimensions(display.getWidth(),display.getHeight());

							checkVersionForVideoResume();
						}
					}
					else{
						setDisplayWidthHeightOrientationScale_Values();
						if(mVideoView.getWidth()==display.getWidth()&&mVideoView.getHeight()==display.getHeight()){
							getDimensionVideoPlayer();
							getPortraitVideoPlayer();
							mTv.setVisibility(View.VISIBLE);
							mTl.setVisibility(View.VISIBLE);
							checkVersionForVideoResume();


							try{
								ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("32",envURL,getBaseContext(),eventValue));
							}catch(Exception error){error.printStackTrace();}
						}
						else{
							mTv.setVisibility(View.INVISIBLE);
							mTl.setVisibility(View.INVISIBLE);
							getVideoPlayerAspectRatio();
							mVideoView.setDimensions(display.getWidth(),display.getHeight());
							checkVersionForVideoResume();
						}
					}           
				}
				else{
					if(mTv.getVisibility() == View.VISIBLE && mTl.getVisibility() == View.VISIBLE){
						mTv.setVisibility(View.INVISIBLE);
						mTl.setVisibility(View.INVISIBLE);
					}
					else{
						mTv.setVisibility(View.VISIBLE);
						mTl.setVisibility(View.VISIBLE);
					}
				}
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// runs as well.
				return false;
			}

		});

		// Touches on the background image follow the same toggle rules as touches on the video.
		mImageView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if(isInlineVideo){

					if(orientation==Configuration.ORIENTATION_LANDSCAPE){

						setDisplayWidthHeightOrientationScale_Values();
						if( mVideoView.getWidth() == display.getWidth() && mVideoView.getHeight() == display.getHeight() ){

							getDimensionVideoPlayer();
							getLandscapeVideoPlayer();
							mTv.setVisibility(View.VISIBLE);
							mTl.setVisibility(View.VISIBLE);
							checkVersionForVideoResume();

							try{
								ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("32",envURL,getBaseContext(),eventValue));
							}catch(Exception error){error.printStackTrace();}
						}
						else{
							mTv.setVisibility(View.INVISIBLE);
							mTl.setVisibility(View.INVISIBLE);
							getVideoPlayerAspectRatio();
							mVideoView.setDimensions(display.getWidth(),display.getHeight());

							checkVersionForVideoResume();
						}
					}
					else{
						setDisplayWidthHeightOrientationScale_Values();
						if( mVideoView.getWidth() == display.getWidth() && mVideoView.getHeight() == display.getHeight() ){
							getDimensionVideoPlayer();
							getPortraitVideoPlayer();
							mTv.setVisibility(View.VISIBLE);
							mTl.setVisibility(View.VISIBLE);
							checkVersionForVideoResume();

							try{
								ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("32",envURL,getBaseContext(),eventValue));
							}catch(Exception error){error.printStackTrace();}
						}
						else{
							mTv.setVisibility(View.INVISIBLE);
							mTl.setVisibility(View.INVISIBLE);
							getVideoPlayerAspectRatio();
							mVideoView.setDimensions(display.getWidth(),display.getHeight());
							checkVersionForVideoResume();
						}
					}
				}
				else{

					if(mTv.getVisibility() == View.VISIBLE && mTl.getVisibility() == View.VISIBLE){
						mTv.setVisibility(View.INVISIBLE);
						mTl.setVisibility(View.INVISIBLE);
					}
					else{
						mTv.setVisibility(View.VISIBLE);
						mTl.setVisibility(View.VISIBLE);
					}
				}
				return false;
			}
		});
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Back does nothing, so the ad ends only through skip, completion, the debug button or the
	 * finish calls on failure paths.
	 */
	public void onBackPressed(){
	}

	/**
	 * Repeats the landscape lock from onCreate each time the activity becomes visible, then starts
	 * orientation listening and reports status 107.
	 */
	protected void onStart() {
		super.onStart();

		if(noVideoPortrait()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			defaultOrientation = null;
		}
		if(ASVOrientationManager.isSupported()){
			ASVOrientationManager.startListening(this);
		}
		ASVUtils.adListenerStatus(107);
	}

	/**
	 * Restarts playback on every resume; seekTo and start follow requestFocus so the video gets
	 * focus before it plays.
	 */
	protected void onResume() {	
		super.onResume();
		if(ASVScreenReceiver.wasScreenOn){
			checkVersionForVideoResume();
		}

		if(ASVOrientationManager.isSupported()){
			ASVOrientationManager.startListening(this);
		}

		if(videoSeek<0){
			finish();
		}
		mVideoView.requestFocus();
		checkVersionForVideoResume();
		mVideoView.seekTo(videoSeek);
		mVideoView.start();
	}

	/**
	 * The second pause runs whatever the screen state was, so the video is always paused when the
	 * activity leaves the foreground.
	 */
	protected void onPause(){
		if(ASVScreenReceiver.wasScreenOn){
			mVideoView.pause();
		}
		super.onPause();
		mVideoView.pause();
	}

	/**
	 * Closes the database and drops queued what-0 messages on each handler before reporting status
	 * 109 and stopping orientation listening.
	 */
	protected void onDestroy(){
		super.onDestroy();
		if(ASVAdSubManager.mySQLiteAdapter != null)
			ASVAdSubManager.mySQLiteAdapter.close();
		skipHanlder.removeMessages(0);
		handler.removeMessages(0);
		dHandler.removeMessages(0);
		fireEventHandler.removeMessages(0);
		ASVUtils.adListenerStatus(109);
		if(ASVOrientationManager.isSupported()){
			ASVOrientationManager.stopListening();
		}
	}

	/**
	 * Recomputes scale and button spacing for the new orientation, re-crops the background image
	 * and re-applies the video margins, size and button margins.
	 */
	public void onConfigurationChanged(Configuration newConfig){

		super.onConfigurationChanged(newConfig);

		// Uses the stored orientation field, which is not refreshed before this call.
		scale = ASVUtils.getScale(display.getWidth(),display.getHeight(),orientation);
		w = display.getWidth();
		// Pads the debug table so its content starts 150 px before the right edge, e.g. at 650 on
		// an 800-wide display.
		debugTl.setPadding((int)w - 150, 10, 0, 0);
		
		// Landscape spacing is width/4.8, e.g. 800 gives 166.67; in portrait 240 or 320 are
		// divided by 6 (40 or 53.3), 480 by 8 (60), and any other width is kept whole.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			w= w/4.8f;
			getLandscapeVideoPlayer();
			if(BackgroundHeight!=null) mTv.setHeight((int)(Integer.parseInt(BackgroundHeight)*scale));
			if(croppedBmp!=null){
				// Landscape crop keeps the top of the bitmap minus 480 px of height; a bitmap 480
				// px tall or less is used whole, as onPostExecute does.
				croppedBmp = Bitmap.createBitmap(bitmap,0, 0, bitmap.getWidth(),bitmap.getHeight()<=480?bitmap.getHeight():bitmap.getHeight()-480);
			}
		}
		else {
			if(w==240||w==320){
				w = w/6;
			}
			else if(w==480){
				w = w/8;
			}
			getPortraitVideoPlayer();
			// Portrait label height is BackgroundHeight plus 10*scale, e.g. 30 at scale 1.5 gives
			// 45; landscape uses BackgroundHeight*scale, also 45 in that case.
			if(BackgroundHeight!=null)mTv.setHeight((int)(Integer.parseInt(BackgroundHeight)+10*scale));
			if(croppedBmp!=null){
				// Portrait crop starts 320 px down and drops 160 px of width; a bitmap not taller
				// than 320 px or not wider than 160 px is used whole, as onPostExecute does.
				if(bitmap.getHeight()<=320||bitmap.getWidth()<=160)
					croppedBmp = Bitmap.createBitmap(bitmap,0, 0, bitmap.getWidth(),bitmap.getHeight());
				else
					croppedBmp = Bitmap.createBitmap(bitmap,0, 320, bitmap.getWidth()-160,bitmap.getHeight()-320);
			}
		}

		// getImageViewScaleType runs right after and sets the scale type again from the display
		// width, so its choice is the one that stays.
		if(w >= 480){
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		else{
			mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		mImageView.setImageBitmap(croppedBmp);
		getImageViewScaleType();
		getDimensionVideoPlayer();

		// With w = 166.67 the learn-more button gets a 146 px left margin and maximize 83 px.
		urltrlp.setMargins((int)w - 20, 0, 0, 0);
		maxtrlp.setMargins((int)w/2, 0, 0, 0);
		
	}

	public static Context getContext() {
		return ctx;
	}

	public RelativeLayout.LayoutParams getSkipToggleBtn(){
		lpBtn = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpBtn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		return lpBtn;
	}

	/**
	 * Starts the image download in the background; the bitmap is set later by
	 * DownloadImageTask.onPostExecute, so the view is empty until then.
	 */
	private RelativeLayout.LayoutParams getImageView(String path){

		lpImage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT); 
		mImageView.setAdjustViewBounds(true);
		new DownloadImageTask().execute(path);
		getImageViewScaleType();
		return lpImage;
	}

	/**
	 * Displays at least 480 px wide keep the image's aspect ratio; narrower ones stretch it to
	 * fill the view.
	 */
	private void getImageViewScaleType(){
		if(display.getWidth()>=480){
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		else {
			mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	} 

	/**
	 * lpVideo is created here and then mutated in place by the orientation helpers and tap
	 * handlers, so this must run before any of them.
	 */
	private RelativeLayout.LayoutParams getVideoPlayer(){

		lpVideo = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if(orientation==Configuration.ORIENTATION_LANDSCAPE){
			getLandscapeVideoPlayer();
		}
		else{ 
			getPortraitVideoPlayer();
		}

		getDimensionVideoPlayer();
		lpVideo.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		return lpVideo; 
	}

	/**
	 * Refreshes metrics first so margins match the current screen.
	 */
	private void getLandscapeVideoPlayer(){
		setDisplayWidthHeightOrientationScale_Values();

		// If either landscape pad is missing, the video sits at the top-left corner.
		if(VideoTopPad!=null && VideoLeftPad!=null){
			if(display.getWidth() == 320){
				// On a 320-wide screen the top pad is multiplied by 0.76 instead of scale; widths
				// under 320 leave the margins unchanged.
				lpVideo.setMargins((int)(Integer.parseInt(VideoLeftPad)*scale), (int)(Integer.parseInt(VideoTopPad)*videoConstantValue),0, 0);
			}
			else if(display.getWidth() > 320){
				// Centres a 480-unit design horizontally, e.g. width 800, scale 1.5, left pad 10:
				// 15 + (800 - 720)/2 = 55 px.
				lpVideo.setMargins((int)(Integer.parseInt(VideoLeftPad)*scale)+(display.getWidth()-(int)(480f*scale))/2, (int)(Integer.parseInt(VideoTopPad)*scale),0, 0);
			}
		}
		else{
			lpVideo.setMargins(0, 0,0, 0);
		}
	}

	/**
	 * The noVideoPortrait check guards the parseInt calls on the portrait pads against null or
	 * empty strings.
	 */
	private void getPortraitVideoPlayer(){
		setDisplayWidthHeightOrientationScale_Values();
		if(!noVideoPortrait()){
			if(display.getHeight()>=480 && display.getWidth()>=320){
				// Centres vertically the same way, e.g. height 800, scale 1.5, top pad 20: 30 +
				// (800 - 720)/2 = 70 px.
				lpVideo.setMargins((int)(Integer.parseInt(VideoLeftPadPortrait)*scale), (int)(Integer.parseInt(VideoTopPadPortrait)*scale)+(display.getHeight()-(int)(480f*scale))/2,0, 0);
			}
			else{
				lpVideo.setMargins((int)(Integer.parseInt(VideoLeftPadPortrait)*scale), (int)(Integer.parseInt(VideoTopPadPortrait)*scale),0, 0);
			}
		}
		else{
			lpVideo.setMargins(0, 0,0, 0);
		}
	}

	/**
	 * Size is set only when width, height and background image are all given; otherwise the view
	 * keeps its wrap-content size.
	 */
	private void getDimensionVideoPlayer(){
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			// E.g. 320x240 at scale 1.5 becomes 480x360; on a 320-wide landscape screen the height
			// is 240*0.76 = 182.
			if(VideoWidth!=null && VideoHeight!=null && BackgroundImageUrl!=null){
				if(display.getWidth() == 320){
					mVideoView.setDimensions((int)(Integer.parseInt(VideoWidth)* scale), (int)(Integer.parseInt(VideoHeight)* videoConstantValue));
				}
				else if(display.getWidth() > 320){
					mVideoView.setDimensions((int)(Integer.parseInt(VideoWidth)* scale), (int)(Integer.parseInt(VideoHeight)* scale));
				}
			}
		}
		else if(orientation == Configuration.ORIENTATION_PORTRAIT){
			if(VideoWidth!=null && VideoHeight!=null && BackgroundImageUrl!=null){
				if(display.getWidth() == 240){
					mVideoView.setDimensions((int)(Integer.parseInt(VideoWidth)* videoConstantValue), (int)(Integer.parseInt(VideoHeight)* scale)+1);
				}
				else if(display.getWidth() > 240){
					mVideoView.setDimensions((int)(Integer.parseInt(VideoWidth)* scale), (int)(Integer.parseInt(VideoHeight)* scale));
				}
			}
		}
		else{

			// Reached only when orientation is neither landscape nor portrait; the holder then
			// ends up fixed at display size.
			mVideoView.getHolder().setFixedSize((int)(Integer.parseInt(VideoWidth)* scale), (int)(Integer.parseInt(VideoHeight)* scale));
			mVideoView.setDimensions(display.getWidth(),display.getHeight());
			mVideoView.getHolder().setFixedSize(display.getWidth(),display.getHeight());
		}

		mVideoView.requestFocus();
		// Id 3 is what getDurationView's ALIGN_TOP and ALIGN_LEFT rules refer to.
		mVideoView.setId(3);
	}

	/**
	 * Both branches clear the margins so the full-screen video starts at the top-left corner.
	 */
	private void getVideoPlayerAspectRatio(){
		setDisplayWidthHeightOrientationScale_Values();
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			lpVideo.setMargins(0, 0,0, 0);
		}
		else{
			lpVideo.setMargins(0, 0,0, 0);
		}
	}

	/**
	 * Places a 40x40 spinner near the video centre, using the portrait or landscape pads that
	 * apply.
	 */
	private RelativeLayout.LayoutParams getProgressBar(){
		lProgressBarLayoutParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		if(VideoTopPad != null && VideoLeftPad != null && VideoWidth!= null && VideoHeight!=null){
			if(orientation==Configuration.ORIENTATION_LANDSCAPE){
				// E.g. left pad 10, width 320, scale 1.5: centre 15 + 240 = 255, so the left
				// margin is 175.
				int m = (int)(Integer.parseInt(VideoLeftPad) * scale) + (int)(Integer.parseInt(VideoWidth) * scale)/2;
				int n = (int)(Integer.parseInt(VideoTopPad) * scale) + (int)(Integer.parseInt(VideoHeight) * scale)/2;

				spinnerPosCenter = 80;
				lProgressBarLayoutParms.setMargins(m-spinnerPosCenter,n, 0, 0);
			}
			else{
				if(orientation == Configuration.ORIENTATION_PORTRAIT && defaultOrientation != null && !noVideoPortrait()){
					int o = (int)(Integer.parseInt(VideoLeftPadPortrait) * scale) + (int)(Integer.parseInt(VideoWidth) * scale)/2;
					int p = (int)(Integer.parseInt(VideoTopPadPortrait) * scale) + (int)(Integer.parseInt(VideoHeight) * scale)/2;

					spinnerPosCenter = 80;
					lProgressBarLayoutParms.setMargins(o-spinnerPosCenter,p,0, 0);
				}
				else if(defaultOrientation == null){
					// Swapped dimensions give a landscape scale while the forced landscape
					// rotation is pending; this overwrites the shared scale field, which later
					// layout calls in onCreate then read.
					scale = ASVUtils.getScale(display.getHeight(),display.getWidth(),orientation);
					int m = (int)(Integer.parseInt(VideoLeftPad) * scale) + (int)(Integer.parseInt(VideoWidth) * scale)/2;
					int n = (int)(Integer.parseInt(VideoTopPad) * scale) + (int)(Integer.parseInt(VideoHeight) * scale)/2;

					spinnerPosCenter = 80;
					lProgressBarLayoutParms.setMargins(m-spinnerPosCenter,n,0, 0);
				}
			}
		}
		else{
			// Without pads the spinner goes to the screen centre; on the first call
			// spinnerPosCenter is still 0.
			lProgressBarLayoutParms.setMargins((display.getWidth()/2)-spinnerPosCenter,(display.getHeight()/2), 0, 0);
		}
		lProgressBarLayoutParms.height = 40;
		lProgressBarLayoutParms.width = 40;
		dialog.setVisibility(View.VISIBLE);
		return lProgressBarLayoutParms; 
	}

	/**
	 * Starts the loading label at the same centre point the spinner is measured from, with the
	 * same scale rules.
	 */
	private RelativeLayout.LayoutParams getProgressBarText(){

		lProgressBarTextLayoutParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if(VideoTopPad != null && VideoLeftPad != null && VideoWidth!= null && VideoHeight!=null){
			if(orientation==Configuration.ORIENTATION_LANDSCAPE){
				int m = (int)(Integer.parseInt(VideoLeftPad)*scale)+(int)(Integer.parseInt(VideoWidth)*scale)/2;
				int n = (int)(Integer.parseInt(VideoTopPad)*scale)+(int)(Integer.parseInt(VideoHeight)*scale)/2;
				lProgressBarTextLayoutParms.setMargins(m, n, -loadingTextPosCenter, 0);

			}
			else{
				if(orientation==Configuration.ORIENTATION_PORTRAIT && defaultOrientation!= null && !noVideoPortrait()){

					int o = (int)(Integer.parseInt(VideoLeftPadPortrait)*scale)+(int)(Integer.parseInt(VideoWidth)*scale)/2;
					int p = (int)(Integer.parseInt(VideoTopPadPortrait)*scale)+(int)(Integer.parseInt(VideoHeight)*scale)/2;
					lProgressBarTextLayoutParms.setMargins(o, p, -loadingTextPosCenter, 0);
				}
				else if(defaultOrientation == null){
					scale = ASVUtils.getScale(display.getHeight(),display.getWidth(),orientation);	
					int m = (int)(Integer.parseInt(VideoLeftPad)*scale)+(int)(Integer.parseInt(VideoWidth)*scale)/2;
					int n = (int)(Integer.parseInt(VideoTopPad)*scale)+(int)(Integer.parseInt(VideoHeight)*scale)/2;
					lProgressBarTextLayoutParms.setMargins(m, n, -loadingTextPosCenter, 0);
				}
			}
		}
		else{
			lProgressBarTextLayoutParms.setMargins((display.getWidth()/2),(display.getHeight()/2), -loadingTextPosCenter, 0);
		}
		pTv.setText("Loading Video ...");
		return lProgressBarTextLayoutParms; 
	}

	/**
	 * In landscape the message is centred across the video width; in portrait it starts at the
	 * video's left edge.
	 */
	private RelativeLayout.LayoutParams getErrorText(){

		lErrorMsgTextLayoutParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if(VideoTopPad != null && VideoLeftPad != null && VideoWidth!= null && VideoHeight!=null){

			// Estimated with getStringWidth, so it differs from the TextView's rendered width when
			// text sizes differ.
			int errorTextWidth = getStringWidth("There was a problem loading the video");
			int errorTextCenter = errorTextWidth/2;
			int vViewWidth = (int)(Integer.parseInt(VideoWidth)*scale);						
			int vViewCenter = vViewWidth/2;
			if(orientation==Configuration.ORIENTATION_LANDSCAPE){
				// E.g. video 480 px wide and text 200 px: k = 240 - 100 = 140, added to the left
				// pad.
				int k = vViewCenter-errorTextCenter;
				int l = (int)(Integer.parseInt(VideoLeftPad)*scale);
				int n = (int)(Integer.parseInt(VideoTopPad)*scale)+(int)(Integer.parseInt(VideoHeight)*scale)/2;
				lErrorMsgTextLayoutParms.setMargins(l+k, n, 0, 0);
			}
			else{
				if(orientation==Configuration.ORIENTATION_PORTRAIT && defaultOrientation != null && !noVideoPortrait()){
					int o = (int)(Integer.parseInt(VideoLeftPadPortrait)*scale);
					int p = (int)(Integer.parseInt(VideoTopPadPortrait)*scale)+(int)(Integer.parseInt(VideoHeight)*scale)/2;
					lErrorMsgTextLayoutParms.setMargins(o, p, 0, 0);
				}
				else if(defaultOrientation == null){
					scale = ASVUtils.getScale(display.getHeight(),display.getWidth(),orientation);	

					int k = vViewCenter-errorTextCenter;
					int l = (int)(Integer.parseInt(VideoLeftPad)*scale);
					int n = (int)(Integer.parseInt(VideoTopPad)*scale)+(int)(Integer.parseInt(VideoHeight)*scale)/2;
					lErrorMsgTextLayoutParms.setMargins(l+k, n, 0, 0);
				}
			}
		}
		else{
			// Without pads: one third of the width less 95 px, and half the height less 10 px.
			lErrorMsgTextLayoutParms.setMargins((display.getWidth()/3)-errorMsgPosLeft,(display.getHeight()/2)-errorMsgPosTop, 0, 0);
		}
		eTv.setText("There was a problem loading the video");
		return lErrorMsgTextLayoutParms; 
	}

	/*
	 * get length of string
	 */
	private int getStringWidth(String text){

		// Text size is 20 on screens wider than 480 px and 11 otherwise; the fractional width is
		// truncated by the int cast.
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(5);
		mPaint.setStrokeCap(Paint.Cap.ROUND);

		if(getResources().getDisplayMetrics().widthPixels > 480)
			mPaint.setTextSize(20);
		else
			mPaint.setTextSize(11);

		float w =  mPaint.measureText(text, 0, text.length());
		return (int) w;
	}

	/**
	 * Countdown label pinned to the video's top-left corner through id 3; each style extra applies
	 * only when present.
	 */
	private RelativeLayout.LayoutParams getDurationView(){
		lpText = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpText. addRule(RelativeLayout. ALIGN_TOP , mVideoView.getId());
		lpText. addRule(RelativeLayout. ALIGN_LEFT, mVideoView.getId());
		// Color.parseColor throws IllegalArgumentException on a string it cannot read, which would
		// abort onCreate.
		if(FontSize!=null) mTv.setTextSize(Integer.parseInt(FontSize));
		if(BackgroundColor!=null) mTv.setBackgroundColor(Color.parseColor(BackgroundColor));
		if(BackgroundHeight!=null)mTv.setHeight((int)(Integer.parseInt(BackgroundHeight)*scale));
		if(FontPadding!=null)mTv.setPadding(Integer.parseInt(FontPadding), 0, 0, 0);
		if(FontColor!=null)mTv.setTextColor(Color.parseColor(FontColor));
		// The opacity value goes straight to setAlpha, so it is expected in the range 0–255.
		// getBackground is non-null only when BackgroundColor was set first; without it the
		// opacity has nothing to apply to.
		if(BackgroundOpacity!=null && mTv.getBackground()!=null)mTv.getBackground().setAlpha(Integer.parseInt(BackgroundOpacity));

		return lpText;
	}

	/**
	 * Debug overlay with current position, buffer percentage and a finish button; this builds
	 * sBtn, which onCreate's listener needs.
	 */
	private RelativeLayout.LayoutParams getVideoDebugFrame(){
		int w = display.getWidth();
		debugLp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		debugTl.setGravity(Gravity.TOP|Gravity.RIGHT);
		// The local w shadows the field; this padding matches what onConfigurationChanged resets.
		debugTl.setPadding((int)w - 150, 10, 0, 0);

		TableRow tr1 = new TableRow(this);
		tr1.setBackgroundColor(Color.TRANSPARENT);
		currentTxt = new TextView(this);
		currentTxt.setTextColor(Color.BLACK);
		currentTxt.setText("current: ");
		tr1.addView(currentTxt);

		TableRow tr2 = new TableRow(this);
		tr2.setBackgroundColor(Color.TRANSPARENT);
		bufferTxt = new TextView(this);
		bufferTxt.setTextColor(Color.BLACK);
		bufferTxt.setText("buffer: ");
		tr2.addView(bufferTxt);

		TableRow tr3 = new TableRow(this);
		tr3.setBackgroundColor(Color.TRANSPARENT);
		sBtn = new ImageButton(this);
		sBtn.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(),"skip"));
		tr3.addView(sBtn);

		debugTl.addView(tr1, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		debugTl.addView(tr2, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		debugTl.addView(tr3, new TableLayout.LayoutParams( TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

		return debugLp;
	}

	/**
	 * Fill-parent params with the table's bottom-centre gravity put the bar at the bottom of the
	 * screen.
	 */
	private RelativeLayout.LayoutParams getFunctionbarView(){
		lpTable = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		getDimenensionFunctionBar();

		return lpTable;
	}

	/*
	 * Builds the video function bar (skip, learn more, maximize),
	 * spacing the buttons according to screen width and orientation.
	 */ 
	private void getDimenensionFunctionBar(){
		// Each call adds a new row of buttons to mTl, so it runs once, from onCreate through
		// getFunctionbarView.
		w = display.getWidth();

		if(orientation==Configuration.ORIENTATION_LANDSCAPE){
			w = w/4.8f;
		}
		else{
			if(w==240||w==320){
				w = w/6;
			}
			else if(w==480){
				w = w/8;
			}
		}

		mTl.setWeightSum(1.0f);
		mTl.setGravity(Gravity.BOTTOM|Gravity.CENTER); 
		mTl.setOrientation(TableLayout.HORIZONTAL);

		TableRow tr = new TableRow(this);
		tr.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(),"toolbarlandscape"));

		TableRow.LayoutParams trlp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		trlp.gravity = Gravity.CENTER_HORIZONTAL;

		tr.setLayoutParams(trlp);

		skip = new ImageButton(this);

		TableRow.LayoutParams skiptrlp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		skiptrlp.gravity = Gravity.CENTER_VERTICAL;
		skip.setLayoutParams(skiptrlp);

		// A null or non-"true" Skippable shows the enabled image; the button itself is still
		// disabled in onPrepared until the cue point.
		if(Boolean.parseBoolean(Skippable)){
			skip.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(),"skipdisabled"));
		}
		else{
			skip.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(),"skipenabled"));
		}
		tr.addView(skip);

		url = new ImageButton(this);
		// urltrlp and maxtrlp are kept as fields so onConfigurationChanged can change their
		// margins later.
		urltrlp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		urltrlp.setMargins((int)w - 20, 0, 0, 0);
		url.setLayoutParams(urltrlp);
		urltrlp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
		url.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(),"learnmore"));
		tr.addView(url);

		max = new ImageButton(this);
		maxtrlp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		maxtrlp.setMargins((int)w/2, 0, 0, 0);
		max.setLayoutParams(maxtrlp);
		maxtrlp.gravity = Gravity.RIGHT;
		max.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(),"max"));
		tr.addView(max);

		mTl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

	}

	/**
	 * Runs on the worker thread from onCreate and only hands control to handler on the UI thread.
	 */
	public void run(){
		handler.sendEmptyMessage(0);
	}

	/**
	 * Chooses the stream, starts it, arms the watchdog and reports the start events.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){

			String videoPath="";
			
			// The 3G URL is used when the network check matches "mobile"; any other result uses
			// the WiFi URL.
			if(ASVUtils.getNetWorkInfo(getBaseContext()) == "mobile"){
				videoPath = Android3GUrl;
			}
			else{
				videoPath = AndroidWiFiUrl;
			}

			try{

				if(videoPath!=null && videoPath.length()!=0){
					// The same path as last time only restarts and refocuses, so start events are
					// not sent again.
					if(videoPath.equals(current)&&mVideoView!=null){

						mVideoView.start();
						mVideoView.requestFocus();
						return;
					}

					// current is set before playback starts so a repeat message finds the same
					// path.
					current=videoPath;
					mVideoView.setVideoPath(videoPath);
					mVideoView.start();
					startService();

					// Event 6 is sent before each VideoStartUrl entry; VideoStartUrl must be a
					// JSON array of URL strings, and a parse failure lands in the catch below.
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("6",envURL,getBaseContext(),eventValue));
					JSONArray arr = new JSONArray(VideoStartUrl);

					for(int i=0;i< arr.length();i++){
						ASVConnectionUtils.doHttpUrlConnectionAction(arr.getString(i));
					}
					mVideoView.requestFocus();
				}else{
					// A missing or empty path for the current network ends the activity at once.
					finish();
				}
			}catch(Exception error){
				// Any failure after setVideoPath stops the player and finishes, even though the
				// watchdog may already be armed.
				if(mVideoView!=null){
					mVideoView.stopPlayback();
					finish();
				}
			}
		}
	};

	/**
	 * Continues the video where it stands. VideoView.resume would open the stream again and start
	 * it over; the outer check is redundant with the inner one.
	 */
	public void checkVersionForVideoResume(){
		if (Build.VERSION.SDK_INT > 7) {
			if (Build.VERSION.SDK_INT >= 8) {
				mVideoView.start();
			}
		}
	}

	/**
	 * One-shot check 5 s after start: playback running means success, anything else starts the
	 * failure path.
	 */
	private void startService(){

		TimerTask timerTask = new TimerTask(){ 
			// TimerTask runs on the Timer's own thread, so view updates go through vHandler and
			// mHandler on the UI thread.
			public void run() {
				if(mVideoView.isPlaying()){
					timer.cancel();
					vHandler.sendEmptyMessage(0);
				}
				else{
					// The 2 s finish is scheduled before the error text is shown, giving the
					// message that long on screen.
					waitService();
					mHandler.sendEmptyMessage(0);
					mVideoView.stopPlayback();
					mVideoView.suspend();
				}
			}
		};

		timer = new Timer(); 
		timer.schedule(timerTask, 5000);
	}

	/**
	 * Finishes the activity 2 s after the failed playback check.
	 */
	private void waitService(){

		TimerTask timerTask = new TimerTask(){ 
			public void run() {
				waitTimer.cancel();
				finish();
			}
		};
		waitTimer = new Timer(); 
		waitTimer.schedule(timerTask, 2000);
	}

	/**
	 * Handler for skipTimeTask, posted at the cue point or immediately on failure.
	 */
	Handler skipHanlder = new Handler();

	/**
	 * Switches the skip image to its enabled look and makes the button clickable.
	 */
	private Runnable skipTimeTask = new Runnable(){
		public void run() {
			skip.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(),"skipenabled"));
			skip.setEnabled(true);
		}
	};

	Handler dHandler = new Handler();

	/**
	 * Countdown and debug refresher started from onPrepared.
	 */
	private Runnable mUpdateTimeTask = new Runnable(){

		public void run() {

			// Remaining whole seconds, e.g. duration 30000 and position 12500 leave 17500 ms,
			// shown as 17.
			int duration = mVideoView.getDuration()-mVideoView.getCurrentPosition();
			Map<String,String> m = ASVUtils.getDurationString(Text);
			mTv.setText(m.get("beforeTime")+duration/1000+m.get("afterTime"));
			currentTxt.setText("current: "+new DecimalFormat("#.#").format(mVideoView.getCurrentPosition()/1000f)+" s");
			bufferTxt.setText("buffer: "+ mVideoView.getBufferPercentage());
			// Re-posts itself with no delay, so it runs again on every pass of the UI message
			// queue.
			dHandler.post(this);
		}
	};

	/**
	 * Refreshes the shared metrics that the layout helpers read; call before any margin or size
	 * computation.
	 */
	private void setDisplayWidthHeightOrientationScale_Values(){
		display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		orientation =getResources().getConfiguration().orientation;
		scale = ASVUtils.getScale(width,height,orientation);
	}

	/**
	 * Downloads the background image in the background and shows an orientation-specific crop of
	 * it on the UI thread.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... urls) {

			try {
				if(urls[0]!=null){
					// A stream that does not decode gives null, which onPostExecute skips.
					bitmap = BitmapFactory.decodeStream((InputStream)new URL(urls[0]).getContent());
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			// Returns the shared bitmap field, so a failed download returns whatever that field
			// held before.
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result){
			// The full bitmap is kept so onConfigurationChanged can crop it again for the other
			// orientation.
			bitmap = result;
			if(result!=null){

				// The view's max sizes are set here, on the UI thread, as views require.
				mImageView.setMaxWidth((int)(result.getWidth()*scale));
				mImageView.setMaxHeight((int)(result.getHeight()*scale));
				orientation =getResources().getConfiguration().orientation;
				// Max sizes above use the scale from before this refresh.
				scale = ASVUtils.getScale(display.getWidth(),display.getHeight(),orientation); 
				w = display.getWidth();
				if(orientation==Configuration.ORIENTATION_LANDSCAPE){
					
					// Landscape images 480 px tall or less are used whole; taller ones lose 480 px
					// of height.
					if(result.getHeight()<=480)
						croppedBmp = Bitmap.createBitmap(result, 0, 0, result.getWidth(),result.getHeight());

					else
						croppedBmp = Bitmap.createBitmap(result, 0, 0, result.getWidth(),result.getHeight()-480);
				}
				else if(result.getHeight()<=320||result.getWidth()<=160){
					// Too small to lose the top 320 px and 160 px of width: used whole.
					croppedBmp = Bitmap.createBitmap(result, 0, 0, result.getWidth(),result.getHeight());
				}
				else {

					croppedBmp = Bitmap.createBitmap(result, 0, 320, result.getWidth()-160,result.getHeight()-320);
				}
				

				mImageView.setImageBitmap(croppedBmp);
			}
		}
	}

	Handler fireEventHandler = new Handler();

	/**
	 * Quartile reporter started 2 s after prepare; each stage is checked only after the one before
	 * has fired.
	 */
	private Runnable fireEventTask = new Runnable(){
		public void run() {

			try{
				if(!check25){    	   
					// The first window runs from duration/4.1 to duration/4, e.g. 14634 to 15000
					// ms for a 60000 ms video.
					if((int)(videoDuration/4.1)<mVideoView.getCurrentPosition() && mVideoView.getCurrentPosition()<videoDuration/4){
						ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("18",envURL,getBaseContext(),eventValue));
						check25=true;     		   
					}
				}
				else if(!check50){

					// The second window runs from duration/2.1 to duration/2, e.g. 28571 to 30000
					// ms for 60000 ms.
					if((int)(videoDuration/2.1)<mVideoView.getCurrentPosition()&& mVideoView.getCurrentPosition()<videoDuration/2){
						ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("19",envURL,getBaseContext(),eventValue));
						check50=true;
					}
				}
				else{ 

					if(!check75){    
						// The third event fires anywhere between 75% and 90% of the duration, e.g.
						// 45 000–54 000 ms, once the first two have fired.
						if((int)(videoDuration*0.75)<mVideoView.getCurrentPosition()&& mVideoView.getCurrentPosition()<(int)(videoDuration*0.9)){
							ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("20",envURL,getBaseContext(),eventValue));
							check75=true;
						}
					}
				}
			}catch(Exception error){
				error.printStackTrace();
			}
			// Re-posts itself immediately, so polling continues after all three events have been
			// sent.
			fireEventHandler.post(this);
		}
	};

	/**
	 * UI part of the failure path: shows the bar, enables skip at once, hides the loading state
	 * and shows the error text.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			mTl.setVisibility(View.VISIBLE);
			skipHanlder.postDelayed(skipTimeTask, 0);
			dialog.setVisibility(View.INVISIBLE);
			pTv.setVisibility(View.INVISIBLE);
			eTv.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Sends the playback-confirmed event once the watchdog sees the video playing.
	 */
	Handler vHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){

			try{
				ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("17",envURL,getBaseContext(),eventValue));
			}catch(Exception error){error.printStackTrace();}
		}

	};

	/**
	 * Orientation callbacks from the listener registration are received but none changes the
	 * layout.
	 */
	public void onOrientationChanged(float azimuth, float pitch, float roll) {
	}

	public void onBottomUp() {	
	}

	public void onLeftUp() {	
	}

	public void onRightUp() {
	}

	public void onTopUp() {
	}

	/**
	 * True when either portrait pad is missing or empty; that forces landscape and selects the
	 * landscape-pad placement.
	 */
	private boolean noVideoPortrait(){
		return  VideoLeftPadPortrait==null||VideoTopPadPortrait==null
			    ||VideoLeftPadPortrait.length()==0||VideoTopPadPortrait.length()==0;
	}
}
