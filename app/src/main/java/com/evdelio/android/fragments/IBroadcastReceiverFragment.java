/*
 * Contract for fragments that handle options items, service start and queued replies.
 */
package com.evdelio.android.fragments;

import android.view.MenuItem;

public interface IBroadcastReceiverFragment 
{
    boolean onOptionsItemSelected(MenuItem item);

	void onServiceStarted();
	
	void processQueuedIntent();
}
