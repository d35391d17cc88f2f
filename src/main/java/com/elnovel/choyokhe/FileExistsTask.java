package com.elnovel.choyokhe;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file and its temp file in the background, then hands whether the file was
 * deleted to a PlaybackCallback.
 */
public final class FileExistsTask extends AsyncTask<String, Void, Boolean> {
	private final PlaybackCallback callback;

	public FileExistsTask(PlaybackCallback callback) {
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
