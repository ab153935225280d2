/*
 * Wraps a single public boolean, loaded, set by the constructor.
 */
package com.evdelio.android.core.events;

public class SettingsLoadedEvent
{
	public boolean loaded;

	public SettingsLoadedEvent(boolean loaded)
	{
		this.loaded = loaded;
	}
}
