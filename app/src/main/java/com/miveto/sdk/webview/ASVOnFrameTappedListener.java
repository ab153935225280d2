/*
 * Single-method callback that receives the URL reported for the tapped frame.
 */
package com.miveto.sdk.webview;

/**
 * Callback notified when a frame is tapped.
 */
public interface ASVOnFrameTappedListener {
     
	public void onFrameTapped(String frameTappedUrl);
    
}
