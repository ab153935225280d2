/*
 * Describes the Google Play store. It always reports itself available, takes its display name from
 * a string resource, and links to this app's details page through the market scheme.
 */
package com.evdelio.android.core.appstores;

import com.evdelio.android.R;
import com.evdelio.android.core.JangoApplication;

public class GooglePlay implements IAppStore {
	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public String getName() {
		return JangoApplication.getInstance().getResources().getString(R.string.appstore_googleplay);
	}

	@Override
	public String getUrl() {
		return "market://details?id=" + JangoApplication.getInstance().getApplicationContext().getPackageName();
	}
}
