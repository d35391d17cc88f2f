package com.elnovel.choyokhe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks that need no Context from the caller.
 */
final class NetworkUtil {

	/**
	 * True when the active network is connected. The context is the application's, as
	 * AudioApplication keeps it; without an active network this is false.
	 */
	static boolean isOnline() {
		ConnectivityManager manager =
			(ConnectivityManager) AudioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
