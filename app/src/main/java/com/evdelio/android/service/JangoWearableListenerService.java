/*
 * Receives Wear OS events through WearableListenerService. It logs capability, data and message
 * callbacks, and after the default handling passes each received message on to the instance
 * returned by WearContext.getInstance().
 */
package com.evdelio.android.service;

import androidx.annotation.NonNull;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.evdelio.android.core.entities.WearContext;
import com.evdelio.android.util.Log;

public class JangoWearableListenerService extends WearableListenerService {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
		Log.debug("onCapabilityChanged(): " + capabilityInfo);
		super.onCapabilityChanged(capabilityInfo);
	}

	@Override
	public void onDataChanged(@NonNull DataEventBuffer dataEventBuffer) {
		Log.debug("onDataChanged");
		super.onDataChanged(dataEventBuffer);
	}

	@Override
	public void onMessageReceived(@NonNull MessageEvent messageEvent) {
		Log.debug("onMessageReceived");
		super.onMessageReceived(messageEvent);
		// Every message reaches WearContext, while capability and data changes are only logged.
		WearContext.getInstance().onMessageReceived(messageEvent);
	}
}
