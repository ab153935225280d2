/*
 * Extends StickyEvent and holds a failure message, an error code, retry and cancel callbacks, and
 * an optional tag.
 */
package com.evdelio.android.core.events;

public class RequestFailedEvent extends StickyEvent
{
	public interface Listener
	{
		void onRetry();
		void onCancel();
	}

	public String message;
    public int errorCode;
	public Listener listener;
    public String tag;

	public RequestFailedEvent(String message, int errorCode, Listener listener)
	{
		super();
		this.message = message;
        this.errorCode = errorCode;
		this.listener = listener;
	}

    /**
     * Delegates to the three-argument constructor first; with that constructor, tag stays null.
     */
    public RequestFailedEvent(String tag, String message, int errorCode, Listener listener)
    {
        this(message, errorCode, listener);
        this.tag = tag;
    }
}
