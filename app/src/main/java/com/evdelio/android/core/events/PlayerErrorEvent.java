/*
 * Extends StickyEvent; the constructor turns a string resource id into message text through the
 * application instance and keeps retry and cancel callbacks.
 */
package com.evdelio.android.core.events;

import com.evdelio.android.core.JangoApplication;

public class PlayerErrorEvent extends StickyEvent
{
	public interface Listener
	{
		void onRetry();
		void onCancel();
	}

	public String message;
	public Listener listener;

	public PlayerErrorEvent(int error, Listener listener)
	{
		super();
		this.message = JangoApplication.getInstance().getString(error);
		this.listener = listener;
	}
}
