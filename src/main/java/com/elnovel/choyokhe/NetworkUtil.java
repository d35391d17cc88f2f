package com.elnovel.choyokhe;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks that need no Context from the caller.
 */
final class NetworkUtil {

	private NetworkUtil() {
	}

	/**
	 * True when the active network is connected. The application comes from
	 * ActivityThread.currentApplication(); without one, or without an active network, this is
	 * false.
	 */
	static boolean isOnline() {
		Application application = ActivityThread.currentApplication();
		if (application == null) {
			return false;
		}
		ConnectivityManager manager =
			(ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
