package com.elnovel.choyokhe;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the app's default preferences.
 */
final class PodcastPreferences {
	/**
	 * The stored PLAYBACK_SOURCE name, STREAM when none is stored.
	 */
	static PlaybackSource getPlaybackSource(Context context) {
		return PlaybackSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
			.getString("PLAYBACK_SOURCE", PlaybackSource.STREAM.name()));
	}
}
