/*
 * Bridges page script to native code: once the object is registered with the WebView, its
 * @JavascriptInterface methods can be called from JavaScript, and each forwards its string
 * arguments to one listener. Listeners are installed through the setters beforehand, and a call
 * that arrives while its listener is null throws NullPointerException. WebView delivers these
 * calls on a background thread, so the listeners run off the UI thread. nativeToggle works the
 * other way, running a page function through a javascript: URL and carrying no annotation, so
 * script cannot call it.
 */
package com.miveto.sdk.webview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class ASVJSInterface {
	
	// The members needed to handle WebView and communicate with JavaScript
    private WebView webView;
    /**
     * Each listener stays null until its setter is called.
     */
    private ASVOnExitAppListener exitListener;
    private ASVOnActionButtonListener actionListener;
    private ASVOnFrameTappedListener frameTappedListener;
    private ASVOnAddToCalendarListener addToCalendarListener;
    private ASVOnAddToPhotoListener addToPhotoListener;
    
    // Constructor
     
    /**
     * Initializes the interface.
     * 
     * @param webView The webView from the parent.
     */
    public ASVJSInterface(WebView webView) {
        this.webView = webView;
    }
     
    // JavaScript Interface Methods
    
    /**
     * Forces the JavaScript to toggle the animation.
     */
    public void nativeToggle() {
        // Toggle on the WebView with JavaScript
        webView.loadUrl("javascript:jsToggle()");
    }
     
    /**
     * Called by the JavaScript interface to exit the application.
     */
    @JavascriptInterface
    public void exitApp() {
    	exitListener.onAppExit();
    }

    @JavascriptInterface
    public void actionButton(String adLabel) {
    	actionListener.onActionButtonClicked(adLabel);
    }
    
    @JavascriptInterface
    public void frameTapped(String frameTappedUrl) {
    	frameTappedListener.onFrameTapped(frameTappedUrl);
    }
    
    @JavascriptInterface
    public void addToCalendar(String eventTitle, String eventStartDate, String eventEndDate, String eventLocation, String eventNotes, String eventAlarm, String eventHasAlarm, String eventAllDay) {
    	// All eight values, dates and flags included, arrive as strings and are forwarded
    	// unparsed; any parsing is left to the listener.
    	addToCalendarListener.onAddToCalendar(eventTitle, eventStartDate, eventEndDate, eventLocation, eventNotes, eventAlarm, eventHasAlarm, eventAllDay);
    }

    @JavascriptInterface
    public void addToPhoto(String photoURL) {
    	addToPhotoListener.onAddToPhoto(photoURL);
    }
    /**
     * Set the listener that the interface will use to notify exit application events.
     *  
     * @param listener The listener that the interface will use.
     */
    public void setOnExitAppListener(ASVOnExitAppListener listener) {
        this.exitListener = listener;
    }
    
    public void setOnActionButtonListener(ASVOnActionButtonListener listener){
    	this.actionListener = listener;
    }

    public void setOnFrameTappedListener(ASVOnFrameTappedListener listener){
    	this.frameTappedListener = listener;
    }
    
    public void setOnAddToCalendarListener(ASVOnAddToCalendarListener listener){
    	this.addToCalendarListener = listener;
    }
    
    public void setOnAddToPhotoListener(ASVOnAddToPhotoListener listener){
    	this.addToPhotoListener = listener;
    }
}
