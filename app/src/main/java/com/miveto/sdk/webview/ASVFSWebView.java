/*
 * Shows an ad's HTML full screen inside a custom web view, with a timed progress bar and an error
 * screen if loading stalls. onCreate reads the launch extras, builds the loading and error
 * layouts, reports event codes through ASVConnectionUtils, and loads either cached or raw HTML. It
 * then wires JavaScript-interface listeners for exit, action buttons, frame taps, calendar and
 * photo requests. CustomWebViewClient sends tapped URLs to system intents by scheme, and starts a
 * 4000 ms timer on each page start. If onPageFinished does not cancel that timer, the static flag
 * stays true, loadingHandler shows errorLayout, and errMsgService closes the activity 1000 ms
 * later.
 */
package com.miveto.sdk.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaScannerConnection;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.VideoView;

import com.miveto.sdk.init.ASVAdSubManager;
import com.miveto.sdk.utils.ASVConnectionUtils;
import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVScreenReceiver;
import com.miveto.sdk.utils.ASVUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementing ASVConstant puts that interface's constants in scope here without qualification.
 */
public class ASVFSWebView extends Activity implements ASVConstant {

	/**
	 * Configured with envURL and eventValue; what gets set as content is its getLayout()
	 * container, not the web view itself.
	 */
	private ASVCustomWebView mWebView;
	/**
	 * Static and built on the main thread in onCreate, so timer threads can post to it to change
	 * views; onDestroy sets it back to null.
	 */
	public static Handler loadingHandler;
    /**
     * Replaced by startService on every page start, and cancelled by onPageFinished, the timeout
     * task, loadingHandler and onDestroy.
     */
    public static Timer loadingTimer;
    private Display display;
    public String orientationValue = null;
    private String sdkFrameStyle;
    private String adResponse;
    private String envURL;
    private String[] eventValue;
    private String adsAttachedImage;
    private FrameLayout.LayoutParams myRelativeLayoutParams;
    /**
     * width is read once in onCreate to size the progress bar; orientation is refreshed only in
     * onConfigurationChanged.
     */
    private int width, orientation;
    private ProgressBar bar = null;private TextView loadingView = null;
    private RelativeLayout rl;
    private RelativeLayout.LayoutParams mrlp, rlp, rlTv1;
    private ProgressBarTask task = null;
    private String htmlAD;
    private int rotation = 0;
    /**
     * checkStatus becomes true only when cached HTML is loaded, which makes onPageStarted show the
     * loading layout. bVideo becomes true once a saved video is resumed after rotation, and it
     * gates every later use of mVideoView.
     */
    private boolean checkStatus = false, bVideo;
    /**
     * Starts true. onPageFinished sets it to false; the timeout task and onDestroy set it back to
     * true.
     */
    public static boolean flag = true; //false=ad page has finished loading. true=Error Page is shown on timeout
    /**
     * One builder serves both the photo and the calendar confirmations, so each use resets the
     * title, message and buttons before calling show().
     */
    private AlertDialog.Builder alert_box;
    private AlertDialog.Builder okDialog;
    private RelativeLayout errorLayout;
    private TextView errorView;
    private Timer errMsgTimer;
    private Bitmap bm;
    private String extStorageDirectory;
    private Uri eventsUri;
    /**
     * Filled by the add-to-calendar listener and read only when the user confirms a content: link.
     */
    private String eventTitle = null, location = null, description = null, startDate = null, endDate = null, alarms = null, hasAlarm = null, allDay = null, calendarUriBase = null;
    private Context context;
    private VideoView mVideoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = getBaseContext();
        // Must come before any setContentView call, because Android rejects window features
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        display = getWindowManager().getDefaultDisplay();
        width = display.getWidth();

        //Creating custom Alerts
        alert_box = new AlertDialog.Builder(this);
        okDialog = new AlertDialog.Builder(this);

        // With no extras, every field stays null, so htmlAD ends up null and the load step below
        // fails into its catch block.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sdkFrameStyle = extras.getString("sdkFrameStyle");
            adResponse = extras.getString("adResponse");
            envURL = extras.getString("envURL");
            eventValue = extras.getStringArray("eventValue");
            orientationValue = extras.getString("screenOrientation");
        }

        // Orientation is applied before any layout is built.
        ASVUtils.setOrientation(orientationValue, this);

        float[] outerCornerRadius = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
        rl = new RelativeLayout(this);
        // The horizontal bar draws a blue rounded rectangle with 5 px corners, clipped from the
        // left so it fills left to right. With a max of 100, the task's 20 steps of 5 fill it
        // exactly.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(
                outerCornerRadius, null, null));
        pgDrawable.getPaint().setColor(Color.BLUE);
        ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        bar.setProgressDrawable(progress);
        bar.setMax(100);
        // The id lets getloadingTV place the text ABOVE the bar, so it must be set before that
        // call.
        bar.setId(1);
        loadingView = new TextView(this);

        rl.addView(loadingView, getloadingTV());
        rl.addView(bar, getPBar(width));

        // After a configuration change, the previous instance's task comes back here. It is
        // reattached and its progress is shown again. If it had already reached 100, the loading
        // layout is hidden at once.
        task = (ProgressBarTask) getLastNonConfigurationInstance();
        if (task == null) {
            task = new ProgressBarTask(this);
            task.execute();
        } else {
            task.attach(this);
            updateProgress(task.getProgress());
            if (task.getProgress() >= 100) {
                rl.setVisibility(View.GONE);
            }
        }

        errorLayout = new RelativeLayout(this);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setBackgroundColor(Color.WHITE);
        errorView = new TextView(this);
        errorView.setText("Error Loading Advertisement...");
        errorView.setTextColor(Color.BLACK);
        errorLayout.addView(errorView);
        
        mWebView = new ASVCustomWebView(this,envURL,eventValue);
        // The transparent background is overridden by the white one set a few lines below.
        mWebView.setBackgroundColor(0x00000000);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.clearCache(true);
        mWebView.setBackgroundColor(Color.WHITE);

        mWebView.setWebViewClient(new CustomWebViewClient());
        
        // Page script reaches the listeners registered further down through this object, exposed
        // under the name "jsinterface".
        ASVJSInterface jsInterface = new ASVJSInterface(mWebView);
        
        mWebView.addJavascriptInterface(jsInterface,"jsinterface");
        
        try {
        	
        	// ASVUtils.adListenerStatus receives 107 here, 108 on an http click and 109 in
        	// onDestroy.
        	ASVUtils.adListenerStatus(107);
        	
        	ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("6", envURL, getBaseContext(), eventValue));
        	// With a frame style, ASVUtils.placeAdResponseValue merges the response into it;
        	// otherwise the response is loaded as is.
        	if (sdkFrameStyle != null) {
				htmlAD = ASVUtils.placeAdResponseValue(sdkFrameStyle,
						adResponse);
			} else {
				htmlAD = adResponse;
			}
            ASVUtils.checkcache(getApplicationContext());
            
            // cacheToggle is read right after checkcache runs.
            if (ASVUtils.cacheToggle) {

                ASVAdSubManager.mySQLiteAdapter.openToRead();
                // The lookup key is the URL that findURLFromHTML extracts. On a hit, the HTML is
                // rewritten by replaceUrl and checkStatus is set. On a miss, the original HTML is
                // loaded and then stored through loadInCache after the adapter is reopened for
                // writing.
                if (ASVAdSubManager.mySQLiteAdapter.isExist(ASVUtils.findURLFromHTML(htmlAD))) {
                    checkStatus = true;
                    webViewLoadData(mWebView, ASVUtils.replaceUrl(getApplicationContext(), htmlAD));
                } 
                else {
                    webViewLoadData(mWebView, htmlAD);
                    ASVAdSubManager.mySQLiteAdapter.openToWrite();
                    ASVUtils.loadInCache(getApplicationContext(), htmlAD);
                }
                // Closes the adapter on both branches of the cache check.
                if (ASVAdSubManager.mySQLiteAdapter != null) {
                    ASVAdSubManager.mySQLiteAdapter.close();
                }
            }
            else{
            	ASVUtils.checkcache(getApplicationContext());
            	webViewLoadData(mWebView,htmlAD);
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        
        setContentView(mWebView.getLayout());

        // Restores web view state from a saved bundle; onSaveInstanceState itself only calls
        // super.
        if (savedInstanceState != null)
		{
			mWebView.restoreState(savedInstanceState);
		}

        // Reports code "14", sets result 1 and finishes, the same report the back key makes.
        jsInterface.setOnExitAppListener(new ASVOnExitAppListener() {
			
			@Override
			public void onAppExit() {
				try {
                	
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("14", envURL, getBaseContext(), eventValue));
                	setResult(1);
                    finish();
                        
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
		});
        
        // Reports the label itself as the event code, but does not close the activity.
        jsInterface.setOnActionButtonListener(new ASVOnActionButtonListener() {
			
			@Override
			public void onActionButtonClicked(String adLabel) {
				try {
					
					if(adLabel!=null){
						ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(adLabel, envURL, getBaseContext(), eventValue));
                	}
					setResult(1);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
		});
        
        // Opens the tapped URL with a VIEW intent. If no app can handle it, the exception is
        // caught and only logged.
        jsInterface.setOnFrameTappedListener(new ASVOnFrameTappedListener() {
        	
			@Override
			public void onFrameTapped(String frameTappedUrl) {
				try {
                	
					if(frameTappedUrl!=null){
						Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(frameTappedUrl));
						startActivity(viewIntent);
					}
					setResult(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
		});
        
        // Only stores the values. The insert happens later, when a content: link is confirmed.
        // Empty or null inputs default to alarm "15", hasAlarm "1" and allDay "0".
        jsInterface.setOnAddToCalendarListener(new ASVOnAddToCalendarListener() {
			
			@Override
			public void onAddToCalendar(String eTitle, String eStartDate,
					String eEndDate, String eLocation, String eNotes,
					String eAlarm, String eHasAlarm, String eAllDay) {
				
				try{
					
					eventTitle = eTitle;
    				// getDate output is later parsed with the pattern "yyyy-MM-dd HH:mm:ss", so it
    				// must match that format.
    				startDate = ASVUtils.getDate(eStartDate) ;
    				endDate =ASVUtils.getDate(eEndDate);
    				location = eLocation;
    				description = eNotes;
    				
    				if (eAlarm == null || eAlarm.length() == 0) {
						alarms = "15";
					} else {
						alarms = eAlarm;
					}
    				if (eHasAlarm == null || eHasAlarm.length() == 0) {
						hasAlarm = "1";
					} else {
						hasAlarm = eHasAlarm;
					}
    				if (eAllDay == null || eAllDay.length() == 0) {
						allDay = "0";
					} else {
						allDay = eAllDay;
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
				
			}
		});
        // Keeps the URL and asks for confirmation. Code "34" is reported as soon as the dialog
        // opens, whatever the answer.
        jsInterface.setOnAddToPhotoListener(new ASVOnAddToPhotoListener() {

			@Override
			public void onAddToPhoto(String photoURL) {
				
				adsAttachedImage = photoURL;
            	alert_box
						.setTitle("Add Image Confirmation");
				alert_box
						.setMessage("The advertisement is attempting to add an photo  to your gallery. Would you like to add this photo?");
				alert_box.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								BitmapFactory.Options bmOptions = new BitmapFactory.Options();
								// A sample size of 1 decodes the image at full resolution.
								bmOptions.inSampleSize = 1;
								bm = null;
								if (!ASVUtils.isNullOrEmpty(adsAttachedImage)) {
									bm = loadAdsImage(adsAttachedImage,
											bmOptions);
								}
								// bm is null if the URL is empty or the download or decode failed;
								// the click then ends without any confirmation.
								if (bm == null) {
									return;
								}
								extStorageDirectory = Environment
										.getExternalStorageDirectory()
										.toString();
								OutputStream outStream = null;
								// Saves under DCIM on external storage, with a file name built
								// from ASVUtils.getGaussian() plus ".PNG".
								File file = new File(extStorageDirectory
										+ "/DCIM", ASVUtils.getGaussian()
										+ ".PNG");
								try {

									outStream = new FileOutputStream(file);
									// PNG is lossless, so Android ignores the quality value of
									// 100.
									bm.compress(
											Bitmap.CompressFormat.PNG, 100,
											outStream);
									outStream.flush();
									outStream.close();

									String path = file.toString();
									String[] paths = new String[1];
									String[] mimeTypes = new String[1];
									String mime = "image/png";
									paths[0] = path;
									mimeTypes[0] = mime;
									// Scanning the new file makes it appear in the media store,
									// and so in gallery apps.
									MediaScannerConnection.scanFile(
											getBaseContext(), paths,
											mimeTypes, null);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

								// Runs after the try block, so it is shown whether or not the
								// write succeeded.
								okDialog.setMessage("Ads image/attachment has been added to your gallery");
								
								okDialog.setPositiveButton(
										android.R.string.ok, null)
										.create();
								okDialog.show();
								

							}
						});

				alert_box.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				// show() does not wait for an answer, so the report below fires right away.
				alert_box.show();
				try{
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("34", envURL, context, eventValue));
				} catch (Exception e) {
                    e.printStackTrace();
                }

				
				
			}
		});
		

        

        // Handles the timeout message on the main thread. If flag is still true, the page never
        // finished: the loading layout is hidden, the error text is shown, and a close is
        // scheduled. Otherwise the web view layout is restored.
        loadingHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                if (flag) {
                    rl.setVisibility(View.GONE);
                    setContentView(errorLayout);
                    errMsgService();
                } else {
                    setContentView(mWebView.getLayout());
                }

                loadingTimer.cancel();
            }
        };

    }

    /**
     * Opens the URL through ASVConnectionUtils and decodes the stream. An IOException leaves the
     * result null.
     */
    private Bitmap loadAdsImage(String URL, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = ASVConnectionUtils.OpenHttpConnection(URL);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (IOException e1) {
        }
        return bitmap;
    }

    /**
     * Besides returning full-size params, it paints the loading layout white.
     */
    public LayoutParams getmRL() {

        mrlp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        rl.setBackgroundColor(Color.WHITE);
        return mrlp;
    }

    /**
     * Centers the text above the bar, so it reads bar.getId() and needs the bar created first.
     */
    public LayoutParams getloadingTV() {

        rlTv1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlTv1.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlTv1.addRule(RelativeLayout.ABOVE, bar.getId());
        loadingView.setText("Loading Advertisement...");
        loadingView.setTextColor(Color.BLACK);
        loadingView.setVisibility(View.VISIBLE);
        return rlTv1;
    }

    /**
     * Known screen widths get a bar 20 px narrower, for example 320 gives 300. Any other nonzero
     * width gets 600. Only a nonzero width assigns rlp.
     */
    public LayoutParams getPBar(int wid) {

        if (wid != 0) {
            switch (wid) {
                case 240:
                    rlp = new LayoutParams(220, LayoutParams.WRAP_CONTENT);
                    break;
                case 320:
                    rlp = new LayoutParams(300, LayoutParams.WRAP_CONTENT);
                    break;
                case 400:
                    rlp = new LayoutParams(380, LayoutParams.WRAP_CONTENT);
                    break;
                case 480:
                    rlp = new LayoutParams(460, LayoutParams.WRAP_CONTENT);
                    break;
                default:
                    rlp = new LayoutParams(600, LayoutParams.WRAP_CONTENT);
                    break;
            }
        }
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        return rlp;

    }

    /**
     * Detaches the task so it stops updating this instance, then hands it to the next instance's
     * onCreate.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	task.detach();
    	return task;
    }
    /**
     * Called from the task's onProgressUpdate on the main thread, and once from onCreate when a
     * task is reattached.
     */
    void updateProgress(int progress) {
    	bar.setProgress(progress);
	 }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reads the current display size and gets a scale from ASVUtils.getScale, which is used to
		// size the landscape frame.
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		orientation = getResources().getConfiguration().orientation;
		float scale = ASVUtils.getScale(width, height,orientation);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)//1=portrait
		{ 
			// Only screens larger than 320x480 get a centered wrap-content frame; the page is told
			// about the new angle in either case.
			if (width > 320 && height > 480) {

				myRelativeLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				myRelativeLayoutParams.gravity = Gravity.CENTER;
				setContentView(mWebView.getLayout(),myRelativeLayoutParams);
			}
			mWebView.loadUrl("javascript:updateOrientation(0);");
			
			// getVideoInfo holds the playing VideoView under "vView". It is restarted, then moved
			// to the position from getSeekValue.
			if (mWebView.getVideoInfo().containsKey("vView")) {
				// resume the existing video at its saved position
				mVideoView = (VideoView) mWebView.getVideoInfo().get("vView");

				// setting a global variable for onResume to understand the video is running
				bVideo = true;
				mVideoView.start();
				mVideoView.seekTo(mWebView.getSeekValue());
			}

		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			if (width > 480 && height > 320) {
				
				// The frame is 480 scaled units wide and full height. For example, a scale of 1.5
				// gives 720 px.
				myRelativeLayoutParams = new FrameLayout.LayoutParams((int) (480.0F * scale),height);
				myRelativeLayoutParams.gravity = Gravity.CENTER;
				setContentView(mWebView.getLayout(),myRelativeLayoutParams);
			}
			mWebView.loadUrl("javascript:updateOrientation(90);");
			if (mWebView.getVideoInfo().containsKey("vView")) {
				// resume the existing video at its saved position
				mVideoView = (VideoView) mWebView.getVideoInfo().get("vView");

				// setting a global variable for onResume to understand the video is running
				bVideo = true;
				mVideoView.start();
				mVideoView.seekTo(mWebView.getSeekValue());

			}

		}
	}

    @Override
    protected void onStart() {
        super.onStart();
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Video gets focus back only if a video was resumed and ASVScreenReceiver reports the
        // screen as on.
        if(ASVScreenReceiver.wasScreenOn && bVideo) {
			mVideoView.requestFocus();
        }
        mWebView.requestFocus();
        mWebView.invalidate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the resumed video only while the screen is flagged as on.
        if(ASVScreenReceiver.wasScreenOn){
        if(bVideo) {
            mVideoView.pause();
        }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the shared adapter, reports 109 and cancels both timers. It then clears the
        // static handler and resets flag to true, so the next instance starts in the timeout
        // state.
        super.onDestroy();

        if (ASVAdSubManager.mySQLiteAdapter != null) {
            ASVAdSubManager.mySQLiteAdapter.close();
        }
        ASVUtils.adListenerStatus(109);
        if (loadingTimer != null) {
            loadingTimer.cancel();
        }
        if (errMsgTimer != null) {
            errMsgTimer.cancel();
        }
        loadingHandler = null;
        errMsgHandler = null;
        flag = true;

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any page load still running when the activity leaves the screen.
        mWebView.stopLoading();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first closes a custom view, such as full-screen video, and consumes the key.
        // Otherwise it reports "14" and finishes, then still passes the key to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (mWebView.inCustomView()) {
				mWebView.hideCustomView();
				return true;
			}
            try {

                ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("14", envURL, getBaseContext(), eventValue));
                finish();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);
        
    }
    
    /**
     * With a null base URL, relative links in the ad HTML have no origin to resolve against.
     */
    private final void webViewLoadData(WebView web,String html){
    	web.loadDataWithBaseURL(null, html, "text/html","utf-8", null);
    }

    //Class for WebView
    private class CustomWebViewClient extends WebViewClient {

        /**
         * Refreshes rotation from the display on every resource load, using getOrientation up to
         * ECLAIR_MR1 and getRotation from FROYO on.
         */
        @Override
        public void onLoadResource(WebView view, String url) {

        	display = getWindowManager().getDefaultDisplay();
        	
        	if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ECLAIR_MR1) {

            	rotation = display.getOrientation();	
            }
            else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {

            	rotation = display.getRotation();
            }


        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

        	// Returning true keeps the web view from loading the URL. Only schemes not listed
        	// below return false.
        	boolean status =  true;

            // Web links open in an external viewer and report status 108 and code "7"; every other
            // scheme handled below also reports "7".
            if (url.startsWith("http://") || url.startsWith("https://")) {

                try {
                	ASVUtils.adListenerStatus(108);
                	ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("7", envURL, context, eventValue));
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }

                view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            }
            
            else if (url.startsWith("mailto:")) 
            {      
            	// Copies the parsed recipient, subject, cc and body into a send intent, then
            	// reloads the page so the ad stays shown.
            	MailTo mt = MailTo.parse(url);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
                i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                i.putExtra(Intent.EXTRA_CC, mt.getCc());
                i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                ASVFSWebView.this.startActivity(i);
                try{
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("7", envURL, context, eventValue));
				} catch (Exception e) {
                    e.printStackTrace();
                }
                view.reload();
                
                
            }
            
            else if(url.startsWith("tel:"))
            {
            	Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                ASVFSWebView.this.startActivity(i);
                try{
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("7", envURL, context, eventValue));
				} catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            
           
            else if(url.startsWith("sms:"))
            {
            	Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                // Asks the messaging app to open in compose mode.
                i.putExtra("compose_mode", true);
            	ASVFSWebView.this.startActivity(i);
                try{
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("7", envURL, context, eventValue));
				} catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(url.startsWith("market://")){
            	
            	 Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            	 ASVFSWebView.this.startActivity(i);
            	 try{
 					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("7", envURL, context, eventValue));
 				} catch (Exception e) {
                     e.printStackTrace();
                 }
            }
            
			else if (url.startsWith("geo:")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				ASVFSWebView.this.startActivity(i);
				try {
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils
							.EventURLType("7", envURL, context, eventValue));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
            else if (url.startsWith("vnd.youtube:")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				ASVFSWebView.this.startActivity(i);
				try {
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils
							.EventURLType("7", envURL, context, eventValue));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			else if (url.startsWith("content:")) {

				// Any content: link triggers the calendar prompt. The URL itself is not read; the
				// fields stored earlier by the add-to-calendar listener are used.
				alert_box
						.setTitle("Add Calendar Event Confirmation");
				alert_box
						.setMessage("The advertisement is attempting to add an event  to your calendar. Would you like to add this event?");
				alert_box.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// FROYO and newer use the com.android.calendar provider; older
								// versions use the calendar authority.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
									eventsUri = Uri.parse("content://com.android.calendar/events");
									calendarUriBase = "content://com.android.calendar/";
									//create an event in android 2.2 version and following 
								} else {
									eventsUri = Uri.parse("content://calendar/events");
									calendarUriBase = "content://calendar/";
								}

								ContentValues values = new ContentValues();
								// The event always goes into calendar id 1.
								values.put("calendar_id", 1); 
								
								
								// Add Title, Location, Description etc to database 
									values.put("title", eventTitle);
									values.put("description", description);
									values.put("eventLocation", location);
									
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									try {
										Date ds = null,de=null;
										if(startDate!=null){
										ds = sdf.parse(startDate);
										}
										if(endDate!=null){
										de = sdf.parse(endDate);
										}
										// If either date is missing, the click returns with no
										// insert and no confirmation. A parse error is only
										// logged, and the insert goes ahead without start and end
										// times.
										if (ds == null || de == null) {
											return;
										}
										values.put("dtstart", ds.getTime());
										values.put("dtend", de.getTime());
									} catch (ParseException e) {

										e.printStackTrace();
									}

								values.put("allDay", allDay);
								values.put("hasAlarm", hasAlarm);
						

								Uri eventURI = getContentResolver()
									.insert(eventsUri, values);

								// The new event's id is the last path segment of the returned URI.
								// A reminder with method 1 is attached, using the stored minutes,
								// for example "15" by default.
								if (eventURI != null){
									Uri REMINDERS_URI = Uri.parse(calendarUriBase + "reminders");
									ContentValues values1 = new ContentValues();
									values1.put("event_id",Long.parseLong(eventURI.getLastPathSegment()));
									values1.put("method", 1);
									values1.put("minutes", alarms);
									getContentResolver().insert(REMINDERS_URI, values1);
								}

								// Shown after the insert attempt, whether or not a row was
								// created.
								okDialog.setMessage(eventTitle +" has been added to your calendar");
								okDialog.setPositiveButton(android.R.string.ok, null).create();
								okDialog.show();

							}
						});

				alert_box.setNegativeButton("No",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				alert_box.show();
				// Code "33" is reported when the prompt opens, not when the event is saved.
				try {
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils
							.EventURLType("33", envURL, context, eventValue));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
            else {
            	// unknown schemes are left to the WebView
            	status = false;
            }
            
            return status;
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            // Hides the page and starts the timeout. When cached HTML was loaded, it shows the
            // loading layout.
            view.setVisibility(View.INVISIBLE);
            startService();

            Log.e("checkStatus:", (new Boolean(checkStatus)).toString());

            if (checkStatus == true) {
                setContentView(rl,getmRL());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            
            // Hides the loading layout, shows the page, cancels the timeout and clears flag so a
            // late timeout message shows the page instead of the error.
            rl.setVisibility(View.GONE);
            setContentView(mWebView.getLayout());
            loadingTimer.cancel();
            view.setVisibility(View.VISIBLE);
            flag = false;
        }

        /**
         * Cancels any earlier timer and arms a new one for 4000 ms. For example, a page started at
         * 0 ms that finishes at 2500 ms cancels it. One still loading at 4000 ms sets flag and
         * posts to loadingHandler, which shows the error and then closes about 1000 ms later.
         */
        public void startService() {

            final int TIMEOUT = 4000;
           
            final TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    // Forces flag back to true, even if an earlier page had set it false.
                    flag = true;
                    loadingHandler.sendEmptyMessage(0);
                    loadingTimer.cancel();

                }
            };
            if (loadingTimer != null) {
                loadingTimer.cancel();
            }
            loadingTimer = new Timer();
            loadingTimer.schedule(task, TIMEOUT);
        }
    }
    
    /**
     * Created with the instance, before onCreate, on the main thread; one message closes the
     * activity.
     */
    Handler errMsgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            finish();
            errMsgTimer.cancel();
        }
    };

    /**
     * A single-shot 1000 ms delay before the error screen closes the activity.
     */
    private void errMsgService() {

        final int TIMEOUT = 1000;

        final TimerTask task = new TimerTask() {

            @Override
            public void run() {
                errMsgHandler.sendEmptyMessage(0);
                errMsgTimer.cancel();


            }
        };
        errMsgTimer = new Timer();
        errMsgTimer.schedule(task, TIMEOUT);

    }
    

    /**
     * Static, so it holds the activity only through the field that attach and detach swap across
     * configuration changes.
     */
    static class ProgressBarTask extends AsyncTask<Void, Void, Void> {
    	 ASVFSWebView activity = null;
    	 int progress = 0;
    	 
    	 ProgressBarTask(ASVFSWebView activity) {
	   	     attach(activity);
	   	 }
    	 
    	 protected Void doInBackground(Void... unused) {
	   	 // 20 steps of 200 ms take 4000 ms, the same as the load timeout.
	   	 for (int i=0; i<20; i++) {
	   	       SystemClock.sleep(200);
	   	        publishProgress();
	   	    }
	   	      
	   	    return(null);
	   	 }
    	 /**
    	  * Runs on the main thread. Steps that arrive while detached are dropped, so the final
    	  * progress can stay below 100.
    	  */
    	 protected void onProgressUpdate(Void... unused) {
	   	      if (activity!=null) {
	   	        progress += 5;
	   	        activity.updateProgress(progress);
	   	      }
	   	      
	   	    }
    	 /**
    	  * Does nothing; the loading layout is hidden by onPageFinished or by the timeout handler.
    	  */
    	 protected void onPostExecute(Void unused) {
	    	}
    	 void detach() {
	   	      activity = null;
	   	    }
	   	    
	   	 void attach(ASVFSWebView activity) {
	   	      this.activity = activity;
	   	    }
	   	    
	   	 int getProgress() {
	   	      return(progress);
	   	    }
	    }
	    
}
