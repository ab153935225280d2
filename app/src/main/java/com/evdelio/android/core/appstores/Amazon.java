/*
 * Describes the Amazon app store. It always reports itself available, takes its display name from
 * a string resource, and links to this app's listing through the amzn scheme.
 */
package com.evdelio.android.core.appstores;

import com.evdelio.android.R;
import com.evdelio.android.core.JangoApplication;

public class Amazon implements IAppStore {
	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public String getName() {
		return JangoApplication.getInstance().getResources().getString(R.string.appstore_amazon);
	}

	@Override
	public String getUrl() {
		return "amzn://apps/android?p=" + JangoApplication.getInstance().getApplicationContext().getPackageName();
	}
}
