/*
 * Holds one shared instance of each app store, created when the class loads.
 */
package com.evdelio.android.core.appstores;

public final class AppStores {
	public static final IAppStore GOOGLE_PLAY = new GooglePlay();
	public static final IAppStore AMAZON = new Amazon();
}
