/*
 * Single-method callback that receives the ad label string passed from page script.
 */
package com.miveto.sdk.webview;

/**
 * Callback notified when the ad's action button is clicked.
 */
public interface ASVOnActionButtonListener {
     
	public void onActionButtonClicked(String adLabel);
    
}
