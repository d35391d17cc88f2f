package com.elnovel.choyokhe;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file and its temp file in the background, then hands whether the file was
 * deleted to a CacheDeleteCallback.
 */
public final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final CacheDeleteCallback callback;

	public FileDeleteTask(CacheDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected final Boolean doInBackground(String... filenames) {
		new File(AudioCacheMap.toTempPath(filenames[0])).delete();
		return Boolean.valueOf(new File(filenames[0]).delete());
	}

	@Override
	protected final void onPostExecute(Boolean deleted) {
		callback.onResult(deleted.booleanValue());
	}
}
