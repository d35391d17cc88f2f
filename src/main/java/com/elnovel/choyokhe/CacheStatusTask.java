package com.elnovel.choyokhe;

import android.os.AsyncTask;

/**
 * Looks up a track's cache status in the background; onStop cancels a running one.
 */
final class CacheStatusTask extends AsyncTask<String, Void, CacheStatus> {
	private final AudioCacheStore store;

	CacheStatusTask(AudioCacheStore store) {
		this.store = store;
	}

	@Override
	protected CacheStatus doInBackground(String... uris) {
		return store.getStatus(uris[0]);
	}
}
