/*
 * Common contract for an app store: whether it is available, its display name and its link.
 */
package com.evdelio.android.core.appstores;

public interface IAppStore {
	public boolean isAvailable();

	public String getName();

	public String getUrl();
}
