package com.evdelio.android;

import android.app.Application;

public class JangoApplication extends Application {

	private static JangoApplication INSTANCE;

	@Override
	public void onCreate() {
		super.onCreate();

		// The instance is set only in onCreate, so getInstance returns null before that.
		INSTANCE = this;
	}

	public static JangoApplication getInstance() {
		return INSTANCE;
	}

}
