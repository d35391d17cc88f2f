package com.elnovel.choyokhe;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application's context for the calls that are handed none:
 * NetworkUtil.isOnline() and Audio62994.refreshPlaybackState().
 */
public class AudioApplication extends Application {
	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}
}
