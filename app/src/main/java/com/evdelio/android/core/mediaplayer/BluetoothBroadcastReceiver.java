/*
 * Receives Bluetooth adapter, ACL link and headset broadcasts, logs each one, and pauses playback
 * when headset audio or the headset connection goes down. Pausing reaches the playback service
 * through peekService, which returns a binder only if the service is already bound, so this
 * receiver never starts the service itself.
 */
package com.evdelio.android.core.mediaplayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.evdelio.android.service.JangoService;
import com.evdelio.android.service.ServiceBinder;
import com.evdelio.android.util.Log;

public class BluetoothBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Does nothing when no binder comes back; otherwise casts it to ServiceBinder to reach the
	 * service's player and pauses only if that player reports playing. Any failure is logged, not
	 * thrown.
	 */
	private void pausePlayer(Context context)
	{
		// Check if Jango music is playing. If so, pause it
		IBinder binder = peekService(context, new Intent(context, JangoService.class));
		if(binder != null)
		{
			JangoService service = ((ServiceBinder)binder).getService();
			try
			{
				if(service.player.isPlaying())
				{
					Log.debug("Pause player");
					service.player.pausePlayback();
				}
			}
			catch(Exception e)
			{
				Log.errorWithThrowable("Unable to pause", e);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		Log.debug("Bluetooth action [" + action + "] received");

		// Actions not listed pass through without effect; the adapter-state and ACL cases only
		// log.
		switch (action)
		{
			case BluetoothAdapter.ACTION_STATE_CHANGED:
				int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if(bluetoothState == BluetoothAdapter.STATE_OFF)
				{
					Log.debug("Bluetooth is off");
				}
				else if(bluetoothState == BluetoothAdapter.STATE_TURNING_OFF)
				{
					Log.debug("Bluetooth is turning off");
				}
				else if(bluetoothState == BluetoothAdapter.STATE_ON)
				{
					Log.debug("Bluetooth is on");
				}
				break;

			case BluetoothDevice.ACTION_ACL_DISCONNECTED:
				BluetoothDevice disconnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.debug("Disconnected from " + disconnectedDevice.getName());
				break;

			case BluetoothDevice.ACTION_ACL_CONNECTED:
				// A bluetooth device connected
				BluetoothDevice connectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.debug("Connected to " + connectedDevice.getName());
				break;

			case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED:
				// A missing state extra defaults to audio disconnected, so such an intent also
				// pauses playback.
				int audioState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
				Log.debug("Action = [" + action + "] State = [" + audioState + "]");
				if(audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED)
					Log.debug("Headset audio connected");
				else if(audioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED)
				{
					Log.debug("Headset audio disconnected");
					pausePlayer(context);
				}
				break;

			case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
				// A missing state extra defaults to disconnected here too, which likewise leads to
				// a pause.
				int connectionState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
				Log.debug("Action = [" + action + "] State = [" + connectionState + "]");
				if(connectionState == BluetoothProfile.STATE_CONNECTED)
					Log.debug("Headset connected");
				else if(connectionState == BluetoothProfile.STATE_DISCONNECTED)
				{
					Log.debug("Headset disconnected");
					pausePlayer(context);
				}
				break;
		}
	}
}
