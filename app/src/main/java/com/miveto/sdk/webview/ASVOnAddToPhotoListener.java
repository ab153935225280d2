/*
 * Single-method callback that receives the URL of the photo to add.
 */
package com.miveto.sdk.webview;

/**
 * Callback notified when a photo should be added to the device.
 */
public interface ASVOnAddToPhotoListener {
     
	public void onAddToPhoto(String photoURL);
    
}
