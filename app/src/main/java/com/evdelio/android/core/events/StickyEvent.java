/*
 * Empty base class; PlayerErrorEvent and RequestFailedEvent both extend it.
 */
package com.evdelio.android.core.events;

public class StickyEvent
{
	public StickyEvent()
	{}
}
