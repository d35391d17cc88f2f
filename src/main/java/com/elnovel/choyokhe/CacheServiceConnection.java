/*
 * Binds the activity to its audio cache service. On connect it stores the service, sets
 * serviceBound and requests the cache file through the stored reference. On disconnect it clears
 * the flag and notifies the activity.
 */
package com.elnovel.choyokhe;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
	final Audio62994 audioActivity;

	CacheServiceConnection(Audio62994 audio) {
		this.audioActivity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name,
			IBinder service) {
		// The binder must be a ServiceBinder; any other type fails this cast.
		audioActivity.audioCacheService =
			(AudioCacheService)((ServiceBinder)service).getService();
		audioActivity.serviceBound = true;
		audioActivity.audioCacheService.requestCacheFile("Audio62994_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audioActivity.serviceBound = false;
		Audio62994.onCacheDisconnected(audioActivity);
	}
}
